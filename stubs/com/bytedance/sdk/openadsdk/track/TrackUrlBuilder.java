/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 */
package com.bytedance.sdk.openadsdk.track;

import java.util.ArrayList;
import java.util.List;

public class TrackUrlBuilder {

    /**
     * The URLs with their time placeholder filled in when asked.
     */
    public static List<String> build(List<String> urls, boolean fillTime) {
        List<String> built = new ArrayList<>();
        if (urls != null) {
            String now = String.valueOf(System.currentTimeMillis());
            for (String url : urls) {
                built.add(fillTime ? url.replace("{TS}", now) : url);
            }
        }
        return built;
    }
}
