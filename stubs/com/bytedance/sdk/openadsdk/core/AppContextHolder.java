/*
 * Stand-in for a part of the ad SDK around ReportUploader and AdEventReporter (not served).
 * Where the SDK's context, settings and managers are found; the rest of the SDK sets them.
 */
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

import com.bytedance.sdk.openadsdk.core.reporting.ReportConfig;
import com.bytedance.sdk.openadsdk.event.AdEvent;

import java.util.ArrayList;
import java.util.List;

public class AppContextHolder {

    public static Context context;
    public static ReportConfig reportConfig = new ReportConfig();
    public static final EventManager eventManager = new EventManager();
    public static final TrackManager trackManager = new TrackManager();

    public static Context getContext() {
        return context;
    }

    public static ReportConfig getReportConfig() {
        return reportConfig;
    }

    public static ReportConfig getConfig() {
        return reportConfig;
    }

    public static EventManager getEventManager() {
        return eventManager;
    }

    public static TrackManager getTrackManager() {
        return trackManager;
    }

    /**
     * Keeps the events it is handed.
     */
    public static class EventManager {

        public final List<AdEvent> events = new ArrayList<>();

        public synchronized void enqueue(AdEvent event) {
            events.add(event);
        }
    }

    /**
     * Keeps the tracking URLs it is handed.
     */
    public static class TrackManager {

        public final List<String> urls = new ArrayList<>();

        public synchronized void track(List<String> trackUrls) {
            urls.addAll(trackUrls);
        }
    }
}
