/*
 * Tests ConnectionCounter.connectCount, the seconds of VPN time left. VpnStatus.updateStateString
 * feeds connection states to the main screen, and ShadowLooper.idleMainLooper with a duration
 * advances the paused main clock, running every task due in that span. That drives the countdown,
 * the time text's periodic refresh and the poller that stops a VPN with no time left. The ads test
 * follows the ads screen from its intent to the reward callback. formatDuration is checked
 * directly for its seconds, hours and days formats.
 */
package com.belmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.belmera.android.ui.AdsActivity;
import com.belmera.android.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import app.server.ui.MainFragment;
import app.tunnel.ConnectionCounter;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The countdown while connected, the ads screen and its reward, the poller that stops a VPN
 * whose time is out, and the consent form at start.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTest extends TestSupport {

    @Test
    public void countdownRunsWhileConnectedAndItsTextFollows() {
        ConnectionCounter.getInstance().connectCount = 100;
        MainActivity activity = TestSupport.startMain();
        TextView time = activity.findViewById(R.id.currentTime);
        // 100 s is 1 minute 40 s.
        assertEquals("00:01:40", time.getText().toString());

        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        // a state reported again in the same session keeps one tick a second
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        // the text, refreshed every 5 s, shows the count before that second's tick
        assertEquals("00:01:35", time.getText().toString());
        // The count fell by six in the 5 s idled. A second timer from the repeated CONNECTED would
        // have removed roughly twice that.
        assertEquals(94, ConnectionCounter.getInstance().connectCount);

        VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // After NOPROCESS, 3 more seconds pass with the count unchanged, so the countdown stopped.
        assertEquals(94, ConnectionCounter.getInstance().connectCount);
    }

    @Test
    public void timeTextRestsWhileTheScreenIsPausedAndFollowsAgainOnResume() {
        ConnectionCounter.getInstance().connectCount = 100;
        MainActivity activity = TestSupport.startMain();
        TextView time = activity.findViewById(R.id.currentTime);
        TestSupport.controller.pause();
        // Changed while paused; the text must keep showing 100 s through 10 s of idling.
        ConnectionCounter.getInstance().connectCount = 50;
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("00:01:40", time.getText().toString());

        TestSupport.controller.resume();
        ShadowLooper.idleMainLooper();
        // Resume refreshes the text at once: 50 s is 00:00:50.
        assertEquals("00:00:50", time.getText().toString());
    }

    @Test
    public void adsButtonOpensTheAdsScreenAndTheRewardAddsTime() {
        MainActivity activity = TestSupport.startMain();
        // startMain already showed the consent form.
        assertTrue(activity.consentForm.shown);
        activity.findViewById(R.id.adsTimerButton).performClick();
        // The shadow records the started intent instead of launching anything; the ads screen is
        // then built from that same intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdsActivity.class.getName(), intent.getComponent().getClassName());

        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, intent).setup().get();
        // The ads screen finishes at once and leaves only the toast. The count stays at the 0 it
        // has after the reset.
        assertTrue(ads.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A popup ad is being loaded"));
        assertEquals(0, ConnectionCounter.getInstance().connectCount);

        // Calls the callback the ads screen registered, as the ad SDK would after a watched video;
        // true gives the reward.
        Appodeal.rewardedVideoCallbacks.onRewardedVideoClosed(true);
        // The reward adds 2700 s, 45 minutes.
        assertEquals(2700, ConnectionCounter.getInstance().connectCount);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thanks for supporting"));
    }

    @Test
    public void pollerStopsAConnectedVpnWhoseTimeIsOut() {
        // After the reset the count is 0, so this connection starts with no time.
        MainActivity activity = TestSupport.startMain();
        TextView status = activity.findViewById(R.id.vpnStatus);
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        // Two minutes of idling let the poller run and stop the VPN.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertEquals("Disconnected", status.getText().toString());
        assertTrue(!VpnStatus.isVPNActive());
    }

    @Test
    public void pollerLeavesAVpnThatHasTime() {
        // 1000 s leaves 870 s after the 130 s idled, so the poller keeps the connection.
        ConnectionCounter.getInstance().connectCount = 1000;
        MainActivity activity = TestSupport.startMain();
        TextView status = activity.findViewById(R.id.vpnStatus);
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);
        assertEquals("Connected", status.getText().toString());
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void formatDurationOfSecondsHoursAndDays() {
        MainFragment fragment = new MainFragment();
        assertEquals("00:00:59", fragment.formatDuration(59));
        // 3725 s is 1 h, 2 min, 5 s.
        assertEquals("01:02:05", fragment.formatDuration(3725));
        // 90061 s is 86400 s (one day) plus 3661 s (1 h 1 min 1 s). The day count then comes
        // first, written "days" even for one.
        assertEquals("1 days 01:01:01", fragment.formatDuration(90061));
    }
}
