/*
 * Base class that resets the static state the app keeps across tests, since Robolectric runs every
 * test in the same JVM. Its @Before runs ahead of any subclass's @Before. startMain creates
 * OpenVPNService and registers its binder for that component, so the activity's bindService call
 * receives it. It then opens MainActivity and keeps both controllers in static fields, where tests
 * can pause, resume or recreate them.
 */
package com.belmera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appodeal.ads.Appodeal;
import com.belmera.android.ui.MainActivity;
import com.facebook.soloader.SoLoader;

import app.tunnel.ConnectionCounter;
import app.tunnel.ProfileLoader;
import app.tunnel.ProfileState;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Fresh process-wide state for each test, and the main screen as a user opens it, with the VPN
 * service bound as the system would bind it.
 */
public abstract class TestSupport {

    /**
     * SoLoader finds no native library folder in the host; its test mode is made for that.
     */
    @BeforeClass
    public static void soLoader() {
        SoLoader.setInTestMode();
    }

    @Before
    public void resetState() {
        // Subclass @Before methods run after this one, so they always see reset state.
        reset();
    }

    /**
     * Set by each startMain call and left in place until the next one.
     */
    public static ServiceController<OpenVPNService> service;
    public static ActivityController<MainActivity> controller;

    /**
     * Clears singletons, VpnStatus listeners, log and last state, and the ad callback. Without
     * this, a test would inherit the previous test's connection count, listeners or connected
     * state.
     */
    public static void reset() {
        ProfileLoader.stopLocalSide();
        ProfileState.instance = null;
        ConnectionCounter.instance = null;
        VpnStatus.stateListeners.clear();
        VpnStatus.logListeners.clear();
        VpnStatus.logbuffer.clear();
        // Not connected, so a new main screen shows Disconnected unless a test reports another
        // state.
        VpnStatus.lastState = "NOPROCESS";
        VpnStatus.lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        // Cleared so that a test reads the callback the ads screen registers, not one left over
        // from an earlier test.
        Appodeal.rewardedVideoCallbacks = null;
    }

    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create is run on the service; onBind(null) yields the binder that bindService will
        // hand to the activity.
        service = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.get().onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted during startup, such as the service connection callback.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so pending fragment transactions commit; returns null if nothing is in
     * fragmentLayout.
     */
    public static Fragment shown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }
}
