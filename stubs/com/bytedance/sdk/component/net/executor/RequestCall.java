/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * One request that was made.
 */
package com.bytedance.sdk.component.net.executor;

public class RequestCall {

    public final String url;

    public RequestCall(String url) {
        this.url = url;
    }
}
