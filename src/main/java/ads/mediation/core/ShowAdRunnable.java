/*
 * Shows the adapter's currentRequest on the given activity when run, reading it at run time, so it
 * must be non-null by then.
 */
package ads.mediation.core;

import android.app.Activity;

/**
 * Runnable for showing ad.
 */
public class ShowAdRunnable implements Runnable {

  public final AdAdapter adapter;
  public final Activity activity;

  public ShowAdRunnable(AdAdapter adapter, Activity activity) {
    this.adapter = adapter;
    this.activity = activity;
  }

  @Override
  public void run() {
    this.adapter.currentRequest.show(activity);
  }
}
