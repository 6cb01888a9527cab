/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Keeps the last settings it was given and counts reloads.
 */
package com.bytedance.sdk.openadsdk.core.reporting;

import org.json.JSONObject;

public class ReportConfig implements ReportSettings {

    public static final String STRING_PREF_KEY = "report_string";

    public int reloads;
    public JSONObject settings = new JSONObject();
    public boolean enabled = true;

    public String getVersion() {
        return settings.optString("version");
    }

    public boolean isAllowed(String key) {
        return settings.optBoolean(key, true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void reload() {
        reloads++;
    }

    @Override
    public void update(JSONObject settings) {
        this.settings = settings;
    }
}
