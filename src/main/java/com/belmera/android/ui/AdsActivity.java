/*
 * Shows Appodeal rewarded video ads when resumed, then closes itself. Each showRewardedVideo call
 * installs fresh callbacks and asks Appodeal to show a rewarded video. When a video closes, a
 * toast thanks the user and ConnectionCounter's connectCount grows by 2700.
 */
package com.belmera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.tunnel.ConnectionCounter;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;

import org.jetbrains.annotations.Nullable;

public class AdsActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();

        Toast.makeText(this, "A popup ad is being loaded \u2764\ufe0f\ufe0f", Toast.LENGTH_LONG).show();

        // These are three calls in a row, and each one replaces the callbacks set by the previous
        // call. finish runs straight after, without waiting for any ad to close.
        showRewardedVideo(this);

        showRewardedVideo(this);

        showRewardedVideo(this);

        finish();
    }

    public void showRewardedVideo(Context context) {

        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean b) {

            }

            @Override
            public void onRewardedVideoFailedToLoad() {

            }

            @Override
            public void onRewardedVideoShown() {

            }

            @Override
            public void onRewardedVideoFinished(double amount, @Nullable String currency) {

            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                Toast.makeText(context, "Thanks for supporting this app! \u2764\ufe0f", Toast.LENGTH_SHORT).show();

                ConnectionCounter.getInstance().connectCount += 2700;
            }

            @Override
            public void onRewardedVideoExpired() {

            }

            @Override
            public void onRewardedVideoClicked() {

            }

            @Override
            public void onRewardedVideoShowFailed() {

            }
        });

        // The ad is shown from this activity, not from the passed context, which serves only the
        // toast.
        Appodeal.show(this, Appodeal.REWARDED_VIDEO);

    }
}
