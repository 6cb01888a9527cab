/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * The SDK's network client.
 */
package com.bytedance.sdk.openadsdk.net;

import com.bytedance.sdk.component.net.executor.PostRequest;

public class NetClient {

    public static final NetClient instance = new NetClient();

    public static NetClient getInstance() {
        return instance;
    }

    public NetClient getClient() {
        return this;
    }

    public PostRequest newPostRequest() {
        return new PostRequest();
    }
}
