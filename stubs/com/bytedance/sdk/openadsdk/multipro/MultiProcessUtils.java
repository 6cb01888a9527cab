/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Whether the SDK runs in several processes.
 */
package com.bytedance.sdk.openadsdk.multipro;

public class MultiProcessUtils {

    public static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
