/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * A POST request to the ad server. Sends nothing off this machine.
 */
package com.bytedance.sdk.component.net.executor;

import com.bytedance.sdk.component.net.callback.NetCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PostRequest {

    /**
     * The callback of the last enqueued request, kept for a caller to hand a response.
     */
    public static NetCallback lastCallback;
    public static PostRequest lastRequest;

    public String url;
    public final Map<String, String> headers = new HashMap<>();
    public String json;

    public void setUrl(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Sends nothing: the ad server is not had, so the request fails at once.
     */
    public void enqueue(NetCallback callback) {
        lastRequest = this;
        lastCallback = callback;
        callback.onFailure(new RequestCall(url), new IOException("The ad server is not reachable from here"));
    }
}
