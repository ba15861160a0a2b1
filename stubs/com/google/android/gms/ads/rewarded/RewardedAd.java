/*
 * Stand-in for Google's AdMob SDK (see com.google.android.gms.ads.MobileAds): a rewarded video
 * ad. Never loaded, so show does nothing.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;

import com.google.android.gms.ads.Ad;

public class RewardedAd extends Ad {
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
