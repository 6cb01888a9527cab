/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * The SDK's request and response cipher.
 */
package com.bytedance.sdk.component.utils;

import org.json.JSONObject;

public class CryptoUtils {

    /**
     * Hands its argument back unchanged: no cipher of the ad server is had.
     */
    public static JSONObject encrypt(JSONObject obj) {
        return obj;
    }

    /**
     * Hands its argument back unchanged: no decoder.
     */
    public static String decrypt(String s) {
        return s;
    }
}
