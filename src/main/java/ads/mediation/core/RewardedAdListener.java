/*
 * Callbacks reporting a rewarded ad's load result, opening, closing, show failure, earned reward
 * and impression.
 */
package ads.mediation.core;

/**
 * Listener for rewarded ad events.
 */
public interface RewardedAdListener {

  void onRewardedAdLoaded();

  void onRewardedAdFailedToLoad(int errorCode, String errorMessage);

  void onRewardedAdOpened();

  void onRewardedAdClosed();

  void onRewardedAdFailedToShow(int errorCode, String errorMessage);

  void onUserEarnedReward();

  void onAdImpression();
}
