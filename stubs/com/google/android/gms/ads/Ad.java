/*
 * Stand-in for Google's AdMob SDK (see MobileAds): what every ad of the stand-in shares. A load
 * asks the ad service, which has no ad to give, so the listener hears a no-fill error on the
 * main thread and the ad stays unloaded.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class Ad {
    private boolean loading;

    public void loadAd(final AdListener listener) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /** No ad is ever filled. */
    public boolean isLoaded() {
        return false;
    }
}
