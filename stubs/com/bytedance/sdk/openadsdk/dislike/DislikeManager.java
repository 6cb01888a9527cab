/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Keeps the ads a user disliked, with the reasons.
 */
package com.bytedance.sdk.openadsdk.dislike;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.core.model.AdModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DislikeManager {

    public static final DislikeManager instance = new DislikeManager();

    public final Map<AdModel, List<FilterWord>> disliked = new HashMap<>();

    public static DislikeManager getInstance() {
        return instance;
    }

    public synchronized void apply(AdModel model, List<FilterWord> filterWords) {
        disliked.put(model, filterWords);
    }
}
