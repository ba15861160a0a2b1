/*
 * Stand-in for Google's AdMob SDK, which no registry here serves. It is a plain ad service that
 * never fills an ad: every load fails with a LoadAdError. Only what the project calls is here.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing; the real call starts initializing the SDK.
     */
    public static void initialize(Context context) {
    }

    /** The stand-in plays no ads, so there is no sound to mute. */
    public static void setAppMuted(boolean muted) {
    }
}
