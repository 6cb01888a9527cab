/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * The SDK's state; the rest of the SDK sets it.
 */
package com.bytedance.sdk.openadsdk.core;

public class AdSdkState {

    public static final AdSdkState instance = new AdSdkState();

    public String token;
    public int appId;
    public String data;
    public String extraData;

    public static AdSdkState getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public int getAppId() {
        return appId;
    }

    public String getData() {
        return data;
    }

    public String getExtraData() {
        return extraData;
    }
}
