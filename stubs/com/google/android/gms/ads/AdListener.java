/*
 * Stand-in for Google's AdMob SDK (see MobileAds): hears how a load ends and when a shown ad
 * closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
