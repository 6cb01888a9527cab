/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * What a request reports.
 */
package com.bytedance.sdk.component.net.callback;

import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.executor.RequestCall;

import java.io.IOException;

public interface NetCallback {

    void onFailure(RequestCall call, IOException e);

    void onResponse(RequestCall call, NetResponse response);
}
