/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.os.Build;

import com.bytedance.sdk.openadsdk.core.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class CommonUtils {

    /**
     * Hands its argument back unchanged: no decoder.
     */
    public static String decode(String s) {
        return s;
    }

    public static void addCommonParams(JSONObject json, boolean withTime) {
        try {
            json.put("package", getPackageName());
            if (withTime) {
                json.put("ts", System.currentTimeMillis());
            }
        } catch (JSONException ignored) {
        }
    }

    public static String getOsInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getPackageName() {
        Context context = AppContextHolder.getContext();
        return context == null ? "" : context.getPackageName();
    }

    public static boolean checkPackage(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getVersionName() {
        try {
            Context context = AppContextHolder.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String buildUrl(String path) {
        return "https://ads.example/" + path;
    }

    public static String getHeaderValue() {
        return "application/json";
    }

    /**
     * Seconds since the epoch from text; 0 when it is not a number.
     */
    public static long parseTime(String time) {
        try {
            return Long.parseLong(time);
        } catch (Exception e) {
            return 0;
        }
    }
}
