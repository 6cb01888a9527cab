/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * The settings the uploader reloads or updates.
 */
package com.bytedance.sdk.openadsdk.core.reporting;

import org.json.JSONObject;

public interface ReportSettings {

    void reload();

    void update(JSONObject settings);
}
