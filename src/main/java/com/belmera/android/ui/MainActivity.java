/*
 * Main screen. On creation it loads the server data and applies the saved profile, then starts
 * loading the consent form. On a first start only, it places MainFragment in the layout.
 */
package com.belmera.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.android.R;
import com.explorestack.consent.ConsentForm;

import app.server.ui.MainFragment;
import app.tunnel.ServerDataManager;
import app.ui.ConsentFormCallback;

public class MainActivity extends AppCompatActivity {

    public ConsentForm consentForm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The profile must be in ProfileState before MainFragment shows it.
        ServerDataManager serverDataManager = new ServerDataManager(this);
        serverDataManager.loadServerData(false);
        serverDataManager.applyProfile();

        consentForm = new ConsentForm.Builder(this)
                .withListener(new ConsentFormCallback(this))
                .build();
        consentForm.load();

        // Only a fresh start adds MainFragment; after recreation the fragment manager restores the
        // one already there, and a second replace would discard it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentLayout, new MainFragment())
                    .commit();
        }
    }
}
