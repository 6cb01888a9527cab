/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Keeps the ads whose events and bids were recorded.
 */
package com.bytedance.sdk.openadsdk.core;

import com.bytedance.sdk.openadsdk.core.model.AdModel;

import java.util.ArrayList;
import java.util.List;

public class AdRecorder {

    public static final List<AdModel> events = new ArrayList<>();
    public static final List<AdModel> bids = new ArrayList<>();

    public static synchronized void recordEvent(AdModel model) {
        events.add(model);
    }

    public static synchronized void recordBid(AdModel model) {
        bids.add(model);
    }
}
