/*
 * Hosts a game portal page in a WebView and connects it to native features: ads, store links,
 * orientation, fullscreen and back handling. onCreate sets up an edge-to-edge window, shows a
 * spinning loading drawable, creates a banner ad and preloads an interstitial, then loads the
 * portal with a GameJsBridge whose listener is the jsListener field. When the page finishes
 * loading, the spinner is hidden, the cutout height is sent to the page, and an optional game id
 * from the launching Intent starts that game. Results travel back to the page as script strings
 * through WebViewUtils.evaluateScript.
 */
package com.fenvaro.promotiongame.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.fenvaro.promotiongame.js.GameJsBridge;
import com.fenvaro.promotiongame.js.GameJsListener;
import com.fenvaro.promotiongame.js.GameJsNotifier;
import com.fenvaro.promotiongame.util.WebViewUtils;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.android.xmlparser.ads.AdCallbacks;
import net.fenvaro.android.xmlparser.ads.AdHelper;
import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.loading.StarBuilder;
import net.fenvaro.android.xmlparser.loading.ZLoadingDrawable;
import net.fenvaro.android.xmlparser.utils.FringeHelper;
import net.fenvaro.android.xmlparser.utils.WindowHelper;
import net.fenvaro.promotionsdk.R;

public class GameListActivity extends AppCompatActivity {
    private WebView webView;
    private Toolbar toolbar;
    private ConsentInformation consentInformation;
    private FrameLayout adContainer;
    private AppCompatImageView loadingImage;
    private AdView adView;
    private ZLoadingDrawable loadingDrawable;
    /**
     * Set true by the page through requestBackControl and never cleared in this class, so from
     * then on every back press, including the toolbar home button, goes to the page.
     */
    private boolean backControlRequested = false;
    /**
     * Set in onUserEarnedReward, then reported and reset in onRewardedAdClosed, so each ad showing
     * starts from false.
     */
    private boolean rewardEarned;

    /**
     * Null until the first load request; shared by the load, show and is-loaded paths, which all
     * check isLoaded before relying on it.
     */
    private RewardedAd rewardedAd;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 21 through 25 the override configuration is dropped and the base configuration
        // stays in effect; on every other level it is applied normally.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP && sdkInt <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onBackPressed() {
        // Hands the key to the page's onBackPressed function and skips the default finish, so the
        // page alone decides what back does.
        if (backControlRequested) {
            WebViewUtils.evaluateScript(webView, "javascript:onBackPressed()");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_game_activity_game_list);
        WindowHelper.setupWindow(this);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Lets content lay out behind the status bar while keeping stable insets; the API-specific
        // branches below add to these flags instead of replacing them.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Layered by API level: 21+ draws bar backgrounds with sticky immersive mode, 23+ adds
        // dark status icons on a transparent status bar, 26+ does the same for the navigation bar,
        // and 28+ lets content extend into short-edge cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decorView.setSystemUiVisibility(
                            decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    window.setNavigationBarColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        getWindow().setAttributes(lp);
                    }
                }
            } else {
                // On API 21 and 22 both bars get a black tint with alpha 33 of 255, roughly 13
                // percent opacity.
                window.setStatusBarColor(Color.argb(33, 0, 0, 0));
                window.setNavigationBarColor(Color.argb(33, 0, 0, 0));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 translucent bar flags stand in for the color settings used on newer
            // levels.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        Intent intent = getIntent();
        // Integer.MIN_VALUE marks that no game was requested; onPageFinished sends onPlay only for
        // other values.
        int gameId = intent.getIntExtra(GAME_ID, Integer.MIN_VALUE);
        webView = new WebView(this);
        adContainer = findViewById(R.id.layout_ad);
        toolbar = findViewById(R.id.toolbar);
        FrameLayout layoutWebView = findViewById(R.id.layout_web_view);
        loadingImage = findViewById(R.id.iv_loading);
        // Kept invisible until the page finishes loading, so the spinning loading image is what
        // the user sees meanwhile.
        webView.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutWebView.addView(webView, layoutParams);
        // On a fresh activity the field is always null here, so a new star drawable is built and
        // started.
        if (loadingDrawable == null) {
            StarBuilder builder = new StarBuilder(this);
            loadingDrawable = new ZLoadingDrawable(builder);
        }
        loadingImage.setImageDrawable(loadingDrawable);
        loadingDrawable.start();

        consentInformation = ConsentInformation.getInstance(this);
        adView = AdHelper.getInstance().createBannerAd(this, adContainer, consentInformation.b());

        AdHelper.getInstance().loadInterstitialAd(this, consentInformation.b(), 4, true);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.promotion_game_online_game_center);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        GameJsBridge bridge = new GameJsBridge();
        bridge.setListener(jsListener);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript must be enabled above for the page to reach the bridge, which it sees as a
        // global object named javaObject.
        webView.addJavascriptInterface(bridge, "javaObject");
        AbstractApplication abstractApplication = (AbstractApplication) getApplication();
        boolean debug = abstractApplication.isDebug();
        // The application's debug flag selects which of two portal pages is loaded.
        webView.loadUrl(debug ?
                "https://staging.example/h5dev/index.html" :
                "https://portal.example/h5game/menu/v2/index.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page load, so the cutout height and any Intent game id
                // are sent again after each one.
                loadingImage.setVisibility(View.GONE);
                // webView is null after onDestroy, so a callback arriving late does nothing.
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    // With a cutout height of 80, the page receives
                    // javascript:GetFringeHeightCall(80).
                    WebViewUtils.evaluateScript(webView, "javascript:GetFringeHeightCall(" + FringeHelper.getFringeHeight(GameListActivity.this) + ")");
                    if (gameId != Integer.MIN_VALUE) {
                        // With a game id of 12, the page receives javascript:onPlay(12).
                        WebViewUtils.evaluateScript(webView, "javascript:onPlay(" + gameId + ")");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDrawable != null) {
            loadingDrawable.stop();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (webView != null) {
            // Replaces the page with empty HTML before clearing history and destroying the view;
            // nulling the field afterwards lets the onPageFinished guard skip it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        AdHelper.getInstance().onActivityDestroyed(this, 5, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing the home button through onBackPressed makes it follow the page's back control as
        // well; super still runs and supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 激励广告的回调
     */
    private final RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdClosed() {
            super.onRewardedAdClosed();
            // The boolean is concatenated into the call, giving
            // javascript:window.AdUtil.VideoAdsFinish(true) or (false); resetting it afterwards
            // keeps the next ad from inheriting a reward.
            WebViewUtils.evaluateScript(webView, "javascript:window.AdUtil.VideoAdsFinish(" + rewardEarned + ")");
            rewardEarned = false;
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            rewardEarned = true;
        }
    };

    private final GameJsListener jsListener = new GameJsListener() {
        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onHrefMoreGames() {
            // These loading and more-games events go to GameJsNotifier directly on the bridge
            // thread, unlike the calls below that touch views or ads.
            GameJsNotifier.notifyMoreGames(this);
        }

        @Override
        public void onIntentToMarket(String packageName) {
            // Bridge calls arrive on a background thread, so anything that touches the activity,
            // views or ads is posted to the UI thread.
            runOnUiThread(() -> openMarket(packageName));
        }

        @Override
        public void onIsVideoAdsLoaded() {
            runOnUiThread(() -> notifyVideoAdLoaded());
        }

        @Override
        public void onLoadVideoAds() {
            runOnUiThread(() -> loadRewardedAd());
        }

        @Override
        public void onLoadingFinished() {
            GameJsNotifier.notifyLoadingFinished(this);
        }

        @Override
        public void onLoadingProgress(float progress) {
            GameJsNotifier.notifyLoadingProgress(this, progress);
        }

        @Override
        public void onPreLoadingFinished() {
            GameJsNotifier.notifyPreLoadingFinished(this);
        }

        @Override
        public void onRequestBackControl() {
            // Written directly from the bridge thread and read later on the UI thread in
            // onBackPressed.
            backControlRequested = true;
        }

        @Override
        public void onRotateScreen(int type) {
            runOnUiThread(() -> setOrientation(type));
        }

        @Override
        public void onShowAdMobInterstitialAd() {
            runOnUiThread(() -> showAdMobInterstitial());
        }

        @Override
        public void onShowVideoAds() {
            runOnUiThread(() -> showRewardedAd());
        }

        @Override
        public void onToggleFullscreen(boolean isFullscreen) {
            runOnUiThread(() -> setFullscreen(isFullscreen));
        }

        private void setOrientation(int type) {
            // For example, type 1 gives landscape, while 0 or 2 give portrait.
            int requestedOrientation = type == 1 ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(requestedOrientation);
        }

        private void setFullscreen(boolean isFullscreen) {
            // The toolbar's visibility doubles as the record of fullscreen state, which
            // updateFullscreen reads back; the bars flag is the inverse, so fullscreen true hides
            // both the toolbar and the system bars.
            if (toolbar != null) {
                toolbar.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
                Window window = getWindow();
                WebViewUtils.setFullscreen(window, !isFullscreen);
            }
        }

        private void openMarket(String packageName) {
            AppUtils.openInStore(GameListActivity.this, packageName, null);
        }

        private void notifyVideoAdLoaded() {
            // Reports false when no ad has been requested yet or the last one is not ready.
            boolean loaded = rewardedAd != null && rewardedAd.isLoaded();
            WebViewUtils.evaluateScript(webView, "javascript:window.AdUtil.onVideoAdLoaded(" + loaded + ")");
        }

        private void loadRewardedAd() {
            // Skips the request while a loaded ad is waiting, so repeated loadVideoAds calls never
            // replace a ready ad. A failed load sends nothing, so the page learns about it only by
            // asking through isVideoAdsLoaded.
            if (rewardedAd == null || !rewardedAd.isLoaded()) {
                rewardedAd = AdHelper.getInstance().loadRewardedAd(
                        GameListActivity.this.getApplicationContext(),
                        consentInformation.b(), new AdCallbacks.RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Ad failed to load.
                            }

                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                // Ad successfully loaded.
                                rewardedAd = ad;
                                WebViewUtils.evaluateScript(webView, "javascript:window.AdUtil.onVideoAdLoaded(true)");
                            }
                        });
            }
        }

        private void showRewardedAd() {
            // When no ad is ready nothing happens, and the page receives no VideoAdsFinish call.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                rewardedAd.show(GameListActivity.this, rewardedCallback);
            }
        }

        private void delayedUpdateFullscreen() {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the 100 ms delay postpones the bar update.
            Handler handler = new Handler();
            handler.postDelayed(this::updateFullscreen, 100);
        }

        private void updateFullscreen() {
            Window window = getWindow();
            // Toolbar GONE means fullscreen, which passes barsVisible false and hides the bars;
            // any other visibility shows them.
            WebViewUtils.setFullscreen(window, toolbar.getVisibility() != View.GONE);
        }

        private void showAdMobInterstitial() {
            // Passes delayedUpdateFullscreen to AdHelper as the callback, so whenever AdHelper
            // invokes it the window's bars are re-derived from the toolbar.
            AdHelper.getInstance().showInterstitialAd(this::delayedUpdateFullscreen);
        }
    };

    /**
     * Intent extra key read in onCreate; when it is absent, gameId falls back to
     * Integer.MIN_VALUE.
     */
    private static final String GAME_ID = "com.fenvaro.promotiongame.ui.GameListActivity.GAME_ID";
}
