/*
 * Shows the preferences screen and keeps the summaries of the local port, repository and timeout
 * fields equal to their stored values. One shared change listener serves all three fields.
 */
package com.belmera.android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.belmera.android.R;

import app.ui.SettingsChangeListener;

public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        int[] keys = {R.string.key_local_port, R.string.key_repo, R.string.key_timeout};
        for (int key : keys) {
            Preference preference = findPreference(getString(key));
            preference.setOnPreferenceChangeListener(SettingsChangeListener.instance);
            // The stored value is read with an empty default, so a preference that was never saved
            // shows an empty summary instead of failing on null in updateSummary.
            updateSummary(preference, PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(preference.getKey(), ""));
        }
    }

    /**
     * Shows a text preference's value as its summary; switches keep their own summaries.
     */
    public static void updateSummary(Preference preference, Object value) {
        if (!(preference instanceof TwoStatePreference)) {
            preference.setSummary(value.toString());
        }
    }
}
