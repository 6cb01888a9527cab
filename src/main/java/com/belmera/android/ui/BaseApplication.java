/*
 * Runs process-wide setup when the app starts: the multidex install, SoLoader native library
 * setup, the PRNG fixes, per-process WebView data folders, three OpenVPN notification channels,
 * the VPN status listener and the managed restriction check. Every process of the app runs this,
 * which is why the WebView step tells the main process apart from the others.
 */
package com.belmera.android.ui;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.soloader.SoLoader;
import com.belmera.android.R;

import de.blinkt.openvpn.api.AppRestrictions;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;

public class BaseApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This has to happen in attachBaseContext, before any class from a secondary dex file is
        // loaded.
        MultiDex.install(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        PRNGFixes.apply();

        // From API 28, WebView cannot share one data directory between processes. Giving each
        // non-main process its name as a suffix keeps their WebView data apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            if (!"com.belmera.android".equals(processName)) { //check if the process name differs from the app's package
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Creates channels openvpn_bg, openvpn_newstat and openvpn_userreq. Their importance rises
        // from MIN for background notices, through LOW for status, to HIGH with vibration for user
        // requests, and any notification posted to these ids takes these settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String name = getString(R.string.channel_name_background);
            String description = getString(R.string.channel_description_background);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel("openvpn_bg", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.DKGRAY);

            mNotificationManager.createNotificationChannel(mChannel);

            name = getString(R.string.channel_name_status);
            description = getString(R.string.channel_description_status);
            importance = NotificationManager.IMPORTANCE_LOW;

            mChannel = new NotificationChannel("openvpn_newstat", name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(mChannel);

            name = getString(R.string.channel_name_userreq);
            description = getString(R.string.channel_description_userreq);
            importance = NotificationManager.IMPORTANCE_HIGH;

            mChannel = new NotificationChannel("openvpn_userreq", name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.CYAN);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        new StatusListener().init(getApplicationContext());

        // Reads any managed app restrictions and applies them through AppRestrictions.
        AppRestrictions mRestrictions = AppRestrictions.getInstance(this);
        mRestrictions.checkRestrictions(this);

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
