/*
 * Shows the consent form full-screen as soon as it finishes loading. The open, close and error
 * events do nothing, so this listener never reads the consent result.
 */
package app.ui;

import com.explorestack.consent.Consent;
import com.explorestack.consent.ConsentFormListener;
import com.explorestack.consent.exception.ConsentManagerException;
import com.belmera.android.ui.MainActivity;

public class ConsentFormCallback implements ConsentFormListener {

  public final MainActivity activity;

  public ConsentFormCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onConsentFormLoaded() {
    // Relies on the activity's consentForm field being set before the load finishes.
    activity.consentForm.showAsActivity();
  }

  @Override
  public void onConsentFormOpened() {

  }

  @Override
  public void onConsentFormClosed(Consent consent) {

  }

  @Override
  public void onConsentFormError(ConsentManagerException e) {

  }
}
