/*
 * Stand-in for a type of the ad mediation SDK that the code here uses. A loaded ad
 * request; showing it remembers the activity it was shown on, as there is no ad.
 */
package ads.mediation.request;

import android.app.Activity;

public class AdRequest {

    public Activity shownOn;

    public void show(Activity activity) {
        shownOn = activity;
    }
}
