/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.openadsdk.core;

public class AdSessionHelper {

    public static long refreshedAt;

    public static void refresh() {
        refreshedAt = System.currentTimeMillis();
    }
}
