/*
 * Robolectric tests of the ad SDK and mediation helpers, with shared static state reset before
 * each test. They cover event reporting, the report uploader's token and throttle rules, its
 * offline and response paths, the AdError factories, the idle counter and the show runnable.
 * Uploads finish on another thread, so awaitReloads polls the config's reload count instead of
 * checking at once.
 */
package com.belmera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.executor.PostRequest;
import com.bytedance.sdk.component.net.executor.RequestCall;
import com.bytedance.sdk.openadsdk.core.AdSdkState;
import com.bytedance.sdk.openadsdk.core.AppContextHolder;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.reporting.ReportConfig;
import com.bytedance.sdk.openadsdk.core.reporting.ReportUploader;
import com.bytedance.sdk.openadsdk.core.reporting.SettingsVerifier;
import com.bytedance.sdk.openadsdk.event.AdEvent;
import com.bytedance.sdk.openadsdk.event.AdEventReporter;

import java.util.Collections;

import ads.mediation.core.AdAdapter;
import ads.mediation.core.AdError;
import ads.mediation.core.AdErrorCategory;
import ads.mediation.core.AdListener;
import ads.mediation.core.IdleCallbackCounter;
import ads.mediation.core.RewardedAdListener;
import ads.mediation.core.ShowAdRunnable;
import ads.mediation.request.AdRequest;
import ads.mediation.request.QueryInfoMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad SDK pieces, driven as the rest of the SDK drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest extends TestSupport {

    public Application app;
    public ReportConfig config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static holders outlive a test, so each one is set or cleared here; otherwise an earlier
        // test's token, report time or captured request would leak into the next.
        AppContextHolder.context = app;
        config = new ReportConfig();
        AppContextHolder.reportConfig = config;
        AppContextHolder.eventManager.events.clear();
        AdSdkState.getInstance().token = null;
        ReportUploader.lastReportTime.set(0);
        ReportUploader.setEnabled(false);
        PostRequest.lastRequest = null;
    }

    @Test
    public void reportedEventReachesTheEventManager() {
        AdModel model = new AdModel();
        model.id = "ad-7";
        model.requestId = "request-1";
        AdEventReporter.reportAdEvent(app, model, "rewarded", "show");
        // Only one event is expected, since the manager's list was cleared in setUp and a single
        // report was made.
        AdEvent event = AppContextHolder.eventManager.events.get(0);
        assertEquals("rewarded", event.tag);
        assertEquals("show", event.label);
        assertEquals("ad-7", event.value);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // deviceId carries the active network's type number as text, and the extras hold the
        // request id under an empty key.
        assertEquals(String.valueOf(cm.getActiveNetworkInfo().getType()), event.deviceId);
        assertEquals("request-1", event.extras.optString(""));
    }

    @Test
    public void reportNeedsATokenAndSendsAtMostOnceInTenMinutesUnlessTold() throws Exception {
        ReportUploader uploader = new ReportUploader(config);
        // Without a token the report does nothing, so the last report time stays zero.
        uploader.report(false);
        assertEquals(0, ReportUploader.getLastReportTime().get());

        AdSdkState.getInstance().token = "token";
        uploader.report(false);
        long first = ReportUploader.getLastReportTime().get();
        assertTrue(first > 0);
        // The upload completes on another thread; waiting for the first reload shows it has
        // finished before the request URL is checked.
        awaitReloads(1);
        // the request went to the network stand-in, which reached no server
        assertEquals("https://ads.example/", PostRequest.lastRequest.url);

        // A second unforced report inside the ten minutes leaves the time unchanged, while
        // report(true) sends anyway and brings a second reload.
        uploader.report(false);
        assertEquals(first, ReportUploader.getLastReportTime().get());
        uploader.report(true);
        awaitReloads(2);
    }

    @Test
    public void runWithoutNetworkReloadsTheSettings() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the uploader sees no connection; it reloads the settings
        // once and sends no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdSdkState.getInstance().token = "token";
        new ReportUploader(config).run();
        assertEquals(1, config.reloads);
        assertNull(PostRequest.lastRequest);
    }

    @Test
    public void encryptedResponseUpdatesTheSettingsAndEnables() {
        AdSdkState.getInstance().token = "token";
        new ReportUploader(config).run();
        // The captured callback is driven by hand with a successful response whose body sets the
        // empty key to 3 and whose headers carry a value under the empty key.
        PostRequest.lastCallback.onResponse(new RequestCall(PostRequest.lastRequest.url),
                new NetResponse(true, "{\"\": 3}", Collections.singletonMap("", "5")));
        assertEquals(3, config.settings.optInt(""));
        // A successful response turns uploading on.
        assertTrue(ReportUploader.isEnabled());
        // the signature in the headers does not match the data, so the code is not passed on
        assertEquals(1, SettingsVerifier.lastResult);
    }

    @Test
    public void adErrorFactoriesCarryTheirArguments() {
        QueryInfoMetadata meta = new QueryInfoMetadata("rewarded_main", "unit-1", "query", "REWARDED", null);
        AdError load = AdError.forMissingMetadata(meta);
        assertEquals(AdErrorCategory.INTERNAL_LOAD_ERROR, load.getErrorCategory());
        assertEquals("Missing queryInfoMetadata for ad rewarded_main", load.getDescription());
        // The arguments are the placement name, the ad unit id and the description, in that order;
        // the load error also has a fixed domain and code -1.
        assertArrayEquals(new Object[]{"rewarded_main", "unit-1", load.getDescription()}, load.getErrorArguments());
        assertEquals("GMA", load.getDomain());
        assertEquals(-1, load.getCode());

        AdError show = AdError.forNotLoaded(meta);
        assertEquals(AdErrorCategory.INTERNAL_SHOW_ERROR, show.getErrorCategory());
        assertEquals("Cannot show ad that is not loaded for placement rewarded_main", show.getDescription());
        assertArrayEquals(new Object[]{"rewarded_main", "unit-1", show.getDescription()}, show.getErrorArguments());
    }

    @Test
    public void idleCounterRunsOnEachDecrementAtOrBelowZero() {
        // An array holds the count so the lambda can change it.
        int[] idle = {0};
        IdleCallbackCounter counter = new IdleCallbackCounter();
        counter.onIdle = () -> idle[0]++;
        counter.increment();
        counter.increment();
        counter.decrement();
        assertEquals(0, idle[0]);
        // Two increments and then three decrements bring the count to 1, 0 and -1. The callback
        // fires on each decrement that lands at or below zero, so twice, and not on the first,
        // which leaves 1.
        counter.decrement();
        counter.decrement();
        assertEquals(2, idle[0]);
    }

    @Test
    public void showRunnableShowsTheAdaptersCurrentRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An adapter with empty load methods; only its currentRequest matters to the runnable.
        AdAdapter adapter = new AdAdapter(null) {
            @Override
            public void loadAd(Context context, QueryInfoMetadata queryInfoMetadata, AdListener adCallback) {
            }

            @Override
            public void loadRewardedAd(Context context, QueryInfoMetadata queryInfoMetadata, RewardedAdListener listener) {
            }
        };
        ShowAdRunnable show = new ShowAdRunnable(adapter, activity);
        // currentRequest is set after the runnable is built, so run must read the adapter's
        // request when it runs, not when it is constructed.
        adapter.currentRequest = new AdRequest();
        show.run();
        assertSame(activity, adapter.currentRequest.shownOn);
    }

    public void awaitReloads(int reloads) throws InterruptedException {
        // Polls every 50 ms for about five seconds, then asserts the exact count, so too many
        // reloads fail as well as too few.
        for (int i = 0; i < 100 && config.reloads < reloads; i++) {
            Thread.sleep(50);
        }
        assertEquals(reloads, config.reloads);
    }
}
