/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.component.utils;

import android.util.Log;

public class Logger {

    public static boolean isDebug() {
        return false;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logError(String message) {
        Log.e("AdSdk", message);
    }
}
