/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Key strings of the SDK.
 */
package com.bytedance.sdk.component.net.data;

public class FileNames {

    /**
     * Hands its argument back unchanged: no decoder.
     */
    public static String decode(String s) {
        return s;
    }
}
