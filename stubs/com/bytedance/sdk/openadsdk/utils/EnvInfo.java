/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * The device environment sent with reports.
 */
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvInfo {

    public static JSONObject info;

    public static JSONObject getInfo() {
        if (info == null) {
            info = new JSONObject();
            try {
                info.put("model", Build.MODEL);
                info.put("os", Build.VERSION.RELEASE);
            } catch (JSONException ignored) {
            }
        }
        return info;
    }

    public static JSONObject getInfo(Context context) {
        return getInfo();
    }

    public static String getDetail() {
        return getInfo().toString();
    }

    public static void release() {
        info = null;
    }
}
