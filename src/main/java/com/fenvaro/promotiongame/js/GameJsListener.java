/*
 * Callback set that GameJsBridge invokes, one method per JavaScript call, each named after the
 * bridge method with an on prefix; GameListActivity implements it to drive its WebView, ads and
 * window.
 */
package com.fenvaro.promotiongame.js;

public interface GameJsListener {
    void onFinish();

    void onHrefMoreGames();

    void onIntentToMarket(String packageName);

    void onIsVideoAdsLoaded();

    void onLoadVideoAds();

    void onLoadingFinished();

    void onLoadingProgress(float progress);

    void onPreLoadingFinished();

    void onRequestBackControl();

    void onRotateScreen(int type);

    void onShowAdMobInterstitialAd();

    void onShowVideoAds();

    void onToggleFullscreen(boolean isFullscreen);
}
