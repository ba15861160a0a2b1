/*
 * Holds at most one loaded ad, and the loading flag blocks a second request while one is in
 * flight. loadAd sets the flag; the listener clears it on either outcome and stores the ad only
 * when it has loaded, which isAdAvailable then reports.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/** Keeps one app-open ad loaded for the next time the app comes to the front. */
public class AppOpenAdManager {
    private final Application application;
    private InterstitialAd appOpenAd;
    private boolean loading;

    public AppOpenAdManager(Application application) {
        this.application = application;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && appOpenAd.isLoaded();
    }

    /** Asks for an ad unless one is loading or loaded. */
    public void loadAd() {
        if (loading || isAdAvailable()) {
            return;
        }
        loading = true;
        InterstitialAd ad = new InterstitialAd();
        ad.loadAd(new AdListener() {
            @Override
            public void onAdLoaded() {
                loading = false;
                // appOpenAd changes only on success, so a failed request leaves any earlier ad in
                // place.
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading = false;
            }
        });
    }
}
