/*
 * Stand-in for Google's AdMob SDK (see MobileAds): a banner. It never gets an ad, so it stays an
 * empty view of no size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private final Ad ad = new Ad() {
    };
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /** Never filled, it takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The real AdView takes an AdRequest here and gets its listener from setAdListener.
     */
    public void loadAd(AdListener listener) {
        if (!destroyed) {
            ad.loadAd(listener);
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
