/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.openadsdk.utils;

import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.core.DeviceInfo;

public class DeviceIds {

    public static String getId() {
        return DeviceInfo.getDeviceId(AppContextHolder.getContext());
    }
}
