/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.component.utils;

import lib.security.HashUtils;

public class DigestUtils {

    public static String digest(String text) {
        return HashUtils.hash(text);
    }
}
