/*
 * Stand-in for the Appodeal ads SDK (not served). Shows no ad: show says so and returns false. The
 * rewarded callbacks are kept, and nothing here fires them.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {

    public static final int REWARDED_VIDEO = 128;
    public static final int BANNER_VIEW = 64;

    public static RewardedVideoCallbacks rewardedVideoCallbacks;
    public static int bannerViewId;

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    /**
     * Always false and no ad shown, whereas Appodeal shows a loaded ad and returns true.
     */
    public static boolean show(Activity activity, int adTypes) {
        Log.i("Appodeal", "No ad to show for type " + adTypes + ": the ads SDK is a stand-in");
        return false;
    }
}
