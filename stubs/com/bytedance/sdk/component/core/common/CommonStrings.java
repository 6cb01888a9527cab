/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Key strings of the SDK.
 */
package com.bytedance.sdk.component.core.common;

public class CommonStrings {

    /**
     * Hands its argument back unchanged: no decoder.
     */
    public static String decode(String s) {
        return s;
    }
}
