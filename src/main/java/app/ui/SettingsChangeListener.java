/*
 * A single shared listener that refreshes a preference's summary to show the new value and then
 * accepts the change.
 */
package app.ui;

import android.preference.Preference;

import com.belmera.android.ui.SettingsActivity;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

  public static final SettingsChangeListener instance = new SettingsChangeListener();

  private SettingsChangeListener() {
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    SettingsActivity.updateSummary(preference, newValue);
    // Returning true lets the preference store the new value.
    return true;
  }
}
