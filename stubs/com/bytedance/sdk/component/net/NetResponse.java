/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * A response of the ad server.
 */
package com.bytedance.sdk.component.net;

import java.util.Map;

public class NetResponse {

    public final boolean success;
    public final String body;
    public final Map<String, String> headers;

    public NetResponse(boolean success, String body, Map<String, String> headers) {
        this.success = success;
        this.body = body;
        this.headers = headers;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
