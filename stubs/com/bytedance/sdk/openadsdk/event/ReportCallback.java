/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * What a caller adds to a report.
 */
package com.bytedance.sdk.openadsdk.event;

import org.json.JSONObject;

public interface ReportCallback {

    void appendParams(JSONObject params);

    boolean shouldReport();

    JSONObject getPayload();
}
