/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * One event to report.
 */
package com.bytedance.sdk.openadsdk.event;

import android.content.Context;

import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.event.callback.AdCallback;

import org.json.JSONObject;

public class AdEvent {

    public String deviceId;
    public String category;
    public String tag;
    public String label;
    public String value;
    public String extra;
    public String createTime;
    public JSONObject extras;

    public static AdEvent create(Context context, String tag, String label, String value, JSONObject extras) {
        return new Builder().setTag(tag).setLabel(label).setValue(value).setExtras(extras).event;
    }

    public static class Builder {

        public final AdEvent event = new AdEvent();

        public Builder setDeviceId(String deviceId) {
            event.deviceId = deviceId;
            return this;
        }

        public Builder setCategory(String category) {
            event.category = category;
            return this;
        }

        public Builder setTag(String tag) {
            event.tag = tag;
            return this;
        }

        public Builder setLabel(String label) {
            event.label = label;
            return this;
        }

        public Builder setValue(String value) {
            event.value = value;
            return this;
        }

        public Builder setExtra(String extra) {
            event.extra = extra;
            return this;
        }

        public Builder setCreateTime(String createTime) {
            event.createTime = createTime;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            event.extras = extras;
            return this;
        }

        /**
         * Hands the event to the event manager, then tells the callback.
         */
        public void send(AdCallback callback) {
            AppContextHolder.getEventManager().enqueue(event);
            if (callback != null) {
                callback.onSent(event);
            }
        }
    }
}
