/*
 * Robolectric tests follow the main menu and other entry points into settings, the log and
 * licences screens and exit, and check the notification built from a push message. setUp starts
 * MainActivity and keeps its shown fragment. Menu items start other screens through intents, which
 * open takes from the shadow activity and builds into a running activity. Setting values are
 * checked both in the on-screen summaries and in the config loaded through ConfigManager.
 */
package com.belmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belmera.android.services.FirebaseCloudMessagingService;
import com.belmera.android.ui.AboutActivity;
import com.belmera.android.ui.LogActivity;
import com.belmera.android.ui.MainActivity;
import com.belmera.android.ui.SettingsActivity;
import com.google.firebase.messaging.RemoteMessage;

import app.server.ui.MainFragment;
import app.tunnel.ConfigManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, log and licences screens, exit, and the push notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {

    public MainActivity activity;
    public MainFragment main;

    @Before
    public void setUp() {
        activity = TestSupport.startMain();
        main = (MainFragment) TestSupport.shown(activity);
    }

    /**
     * Takes the next intent the main activity started, checks that it targets the given class, and
     * builds that activity from the same intent. Each call uses up one started intent, so it must
     * follow the click that caused it.
     */
    public <T extends android.app.Activity> T open(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The summaries show the stored port and timeout. The change listener is called by hand, and
     * setText runs only if the listener accepts, after which both the summary and the persisted
     * localPort read 4444.
     */
    @Test
    public void settingsKeepSummariesAndTheNextConnectUsesTheLocalPort() throws Exception {
        main.onMenuItemClick(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = open(SettingsActivity.class);
        EditTextPreference port = (EditTextPreference) settings.findPreference(settings.getString(R.string.key_local_port));
        assertEquals("2323", port.getSummary().toString());
        assertEquals("60", settings.findPreference(settings.getString(R.string.key_timeout)).getSummary().toString());

        // what the preference's dialog does on OK
        if (port.getOnPreferenceChangeListener().onPreferenceChange(port, "4444")) {
            port.setText("4444");
        }
        assertEquals("4444", port.getSummary().toString());
        assertEquals("4444", new ConfigManager(activity).loadConfig().localSettings.localPort);
    }

    @Test
    public void settingsOpenTheLogAndLicencesScreens() {
        main.onMenuItemClick(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = open(SettingsActivity.class);
        int count = settings.getPreferenceScreen().getPreferenceCount();
        // The log and licences entries are found by counting back from the end of the screen, so a
        // preference added after them would break these lookups.
        Preference log = settings.getPreferenceScreen().getPreference(count - 2);
        Preference licences = settings.getPreferenceScreen().getPreference(count - 1);
        assertEquals(LogActivity.class.getName(), log.getIntent().getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), licences.getIntent().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, licences.getIntent()).setup().get();
        assertEquals("Open source licences", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.licensesView)).getText().toString().contains("Apache License, Version 2.0"));
    }

    /**
     * An entry logged before the screen opens is listed at once, and a later entry reaches the
     * open screen after the looper is idled.
     */
    @Test
    public void logScreenListsCopiesAndClearsTheVpnLog() {
        VpnStatus.logInfo("first entry");
        ActivityController<LogActivity> screen = Robolectric.buildActivity(LogActivity.class).setup();
        LogActivity log = screen.get();
        ListView list = log.getListView();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        VpnStatus.logInfo("second entry");
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row).getText().toString().endsWith("second entry"));

        // A long click copies that row's text to the clipboard and shows a toast.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(((TextView) row).getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log entry copied", ShadowToast.getTextOfLatestToast());

        log.findViewById(R.id.clearLog).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing leaves one row, the Log cleared entry, rather than an empty list.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().endsWith("Log cleared"));

        // a screen that was left hears no more entries
        screen.pause().stop().destroy();
        VpnStatus.logInfo("after leaving");
        ShadowLooper.idleMainLooper();
        // allLogs still holds only the cleared entry, so the destroyed screen received no further
        // entries.
        assertEquals(1, log.logAdapter.allLogs.size());
    }

    @Test
    public void exitFinishesTheActivity() {
        main.onMenuItemClick(new RoboMenuItem(R.id.exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheApp() {
        // The Bundle carries a title and body under notification keys. The service must post a
        // notification on the default channel whose tap intent opens MainActivity.
        FirebaseCloudMessagingService service = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Maintenance");
        data.putString("gcm.n.body", "Servers restart at noon");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Maintenance", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Servers restart at noon", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.default_notification_channel_id), notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
