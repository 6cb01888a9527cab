/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * One ad, as the SDK loaded it.
 */
package com.bytedance.sdk.openadsdk.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdModel {

    public String id;
    public String adId;
    public String creativeId;
    public String createTime;
    public String requestId;
    public String bidPrice;
    public Map<String, Object> extraMap;
    public List<String> clickTrackUrls = new ArrayList<>();
    public List<String> showTrackUrls = new ArrayList<>();
    public NativeAd nativeAd;

    public String getId() {
        return id;
    }

    public String getAdId() {
        return adId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Seconds since the epoch, as text.
     */
    public String getCreateTime() {
        return createTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public List<String> getClickTrackUrls() {
        return clickTrackUrls;
    }

    public List<String> getShowTrackUrls() {
        return showTrackUrls;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public static class NativeAd {

        public int nativeAdType;

        public int getNativeAdType() {
            return nativeAdType;
        }
    }
}
