/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Keeps the result of the last response check.
 */
package com.bytedance.sdk.openadsdk.core.reporting;

public class SettingsVerifier {

    public static int lastResult;

    public static void onResult(int result) {
        lastResult = result;
    }
}
