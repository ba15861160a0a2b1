/*
 * Stand-in for Google's AdMob SDK (see com.google.android.gms.ads.MobileAds): the reward of a
 * watched rewarded ad.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
