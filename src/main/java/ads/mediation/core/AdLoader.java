package ads.mediation.core;

import android.content.Context;

import ads.mediation.request.QueryInfoMetadata;

/**
 * Interface responsible for loading ads.
 */
public interface AdLoader {

  /**
   * Loads an ad and reports the result to the given listener.
   */
  void loadAd(Context context, QueryInfoMetadata queryInfoMetadata, AdListener adCallback);

  /**
   * Loads a rewarded ad and reports the result to the given listener.
   */
  void loadRewardedAd(Context context, QueryInfoMetadata queryInfoMetadata,
      RewardedAdListener rewardedAdListener);
}
