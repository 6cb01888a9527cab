/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Extra values of an ad's display.
 */
package com.bytedance.sdk.openadsdk.core.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AdExtras {

    public final Map<String, Object> values = new HashMap<>();

    public JSONObject toJson() {
        return new JSONObject(values);
    }
}
