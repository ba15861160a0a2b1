/*
 * Declares the callback that AdHelper.loadRewardedAd uses to pass on either the loaded ad or the
 * load error.
 */
package net.fenvaro.android.xmlparser.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;

/** Callbacks through which AdHelper reports its loads. */
public class AdCallbacks {
    public interface RewardedAdLoadCallback {
        void onAdFailedToLoad(LoadAdError loadAdError);

        void onAdLoaded(RewardedAd ad);
    }
}
