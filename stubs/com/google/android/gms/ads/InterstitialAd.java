/*
 * Stand-in for Google's AdMob SDK (see MobileAds): a full-screen ad. Never loaded, so show has
 * nothing to show.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class InterstitialAd extends Ad {
    /** Shows the ad when loaded and returns whether it did; listener hears when it closes. */
    public boolean show(Activity activity, AdListener listener) {
        return isLoaded();
    }
}
