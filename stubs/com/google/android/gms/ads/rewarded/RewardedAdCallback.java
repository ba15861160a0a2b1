/*
 * Stand-in for Google's AdMob SDK (see com.google.android.gms.ads.MobileAds): hears a shown
 * rewarded ad close and its reward.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdClosed() {
    }

    public void onUserEarnedReward(RewardItem rewardItem) {
    }
}
