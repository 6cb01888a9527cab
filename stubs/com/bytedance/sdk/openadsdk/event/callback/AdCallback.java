/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Told when an event was handed on.
 */
package com.bytedance.sdk.openadsdk.event.callback;

import com.bytedance.sdk.openadsdk.event.AdEvent;

public interface AdCallback {

    void onSent(AdEvent event);
}
