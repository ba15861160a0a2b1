/*
 * Keeps one process-wide instance with two ad slots. splashAd is filled by loadAds and emptied by
 * showAd or deferAd. interstitialAd is filled by loadInterstitialAd or deferAd and emptied by
 * showInterstitialAd and onActivityDestroyed. Each load returns early while its slot already holds
 * an ad that is loading or loaded. Each show empties its slot before showing, so an ad is shown at
 * most once and the next load starts fresh. Banners and rewarded ads are not kept: they go back to
 * the caller.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * The SDK's one door to the ad service: the splash ad, banners, interstitials and rewarded
 * videos. An ad that fails to load is just left out.
 */
public class AdHelper {
    private static final String TAG = "AdHelper";
    private static AdHelper instance;

    private InterstitialAd splashAd;
    private InterstitialAd interstitialAd;

    /**
     * Synchronized, so two threads calling it first at the same moment cannot create two
     * instances.
     */
    public static synchronized AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    /**
     * Builds a listener whose only effect is an info-level log of a failed load, labelled with
     * kind, e.g. "banner failed to load: ...".
     */
    private static AdListener logFailure(final String kind) {
        return new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.i(TAG, kind + " failed to load: " + error);
            }
        };
    }

    /**
     * Builds a listener that reacts only to the ad closing, and does so by running afterClosed.
     */
    private static AdListener onClosed(final Runnable afterClosed) {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                afterClosed.run();
            }
        };
    }

    /** Starts loading the splash ad of the given style, when ads are enabled. */
    public void loadAds(Activity activity, int style, boolean enabled) {
        // An ad in the slot that is neither loading nor loaded, such as one that failed, is
        // replaced by a new request.
        if (!enabled || (splashAd != null && (splashAd.isLoading() || splashAd.isLoaded()))) {
            return;
        }
        splashAd = new InterstitialAd();
        splashAd.loadAd(logFailure("splash ad " + style));
    }

    public boolean isAdLoaded() {
        return splashAd != null && splashAd.isLoaded();
    }

    /** Shows the splash ad and runs afterClosed when it closes; false when there is none to show. */
    public boolean showAd(final Runnable afterClosed) {
        if (!isAdLoaded()) {
            return false;
        }
        InterstitialAd ad = splashAd;
        // The slot is cleared before show, so a second call returns false and loadAds may start a
        // new splash ad right away.
        splashAd = null;
        return ad.show(null, onClosed(afterClosed));
    }

    /** Keeps a loaded splash ad to be shown at the next interstitial instead. */
    public void deferAd() {
        if (isAdLoaded()) {
            // Any interstitial already in that slot is dropped in favour of the splash ad.
            interstitialAd = splashAd;
            splashAd = null;
        }
    }

    /** Puts a banner into container and asks for its ad. */
    public AdView createBannerAd(Activity activity, FrameLayout container, boolean nonPersonalized) {
        AdView adView = new AdView(activity);
        // Clears the container first, so it holds only the new banner even when called again.
        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        adView.loadAd(logFailure("banner"));
        return adView;
    }

    public void loadInterstitialAd(Activity activity, boolean nonPersonalized, int style, boolean enabled) {
        if (!enabled || (interstitialAd != null && (interstitialAd.isLoading() || interstitialAd.isLoaded()))) {
            return;
        }
        interstitialAd = new InterstitialAd();
        interstitialAd.loadAd(logFailure("interstitial " + style));
    }

    /** Shows a loaded interstitial; afterClosed runs when it closes, or at once without one. */
    public void showInterstitialAd(final Runnable afterClosed) {
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        // afterClosed runs one of two ways: from the close listener when show succeeds, or right
        // here when there is no ad or show returns false.
        if (ad == null || !ad.show(null, onClosed(afterClosed))) {
            afterClosed.run();
        }
    }

    /** Asks for a rewarded video; callback hears how the load ends. */
    public RewardedAd loadRewardedAd(Context context, boolean nonPersonalized, final AdCallbacks.RewardedAdLoadCallback callback) {
        // The ad is returned before it has loaded; callback learns the outcome later and gets this
        // same object on success.
        final RewardedAd rewardedAd = new RewardedAd();
        rewardedAd.loadAd(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.onAdLoaded(rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
        return rewardedAd;
    }

    /** Drops the ads that were loaded for an activity that is gone, then loads a fresh interstitial. */
    public void onActivityDestroyed(Activity activity, int style, boolean enabled) {
        // Only the interstitial slot is cleared; an ad in splashAd stays.
        interstitialAd = null;
        loadInterstitialAd(activity, false, style, enabled);
    }
}
