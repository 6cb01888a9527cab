/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Stores how long an ad took to cache, under its label.
 */
package com.bytedance.sdk.openadsdk.core.stats;

import android.content.Context;

public class AdStatsStore {

    public static void saveCacheTime(Context context, String label, long elapsed) {
        context.getSharedPreferences("ad_stats", Context.MODE_PRIVATE).edit().putLong(label, elapsed).apply();
    }
}
