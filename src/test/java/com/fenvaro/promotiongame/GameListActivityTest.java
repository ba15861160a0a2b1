/*
 * Starts GameListActivity in Robolectric, finds its WebView (the first child of layout_web_view)
 * and the JS interface registered as "javaObject", then calls bridge methods as the page would.
 * Results are checked through the shadow WebView's last loaded URL and last evaluated script, the
 * activities started, the requested orientation and the system UI flags.
 */
package com.fenvaro.promotiongame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.fenvaro.promotiongame.js.GameJsBridge;
import com.fenvaro.promotiongame.ui.GameListActivity;
import com.fenvaro.promotiongame.util.WebViewUtils;

import net.fenvaro.promotionsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameListActivityTest {
    private ActivityController<GameListActivity> controller;
    private GameListActivity activity;
    private ShadowWebView webView;
    private GameJsBridge bridge;

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the layout and the
        // WebView with its interface are in place.
        controller = Robolectric.buildActivity(GameListActivity.class, intent).setup();
        activity = controller.get();
        WebView view = (WebView) ((FrameLayout) activity.findViewById(R.id.layout_web_view)).getChildAt(0);
        webView = shadowOf(view);
        bridge = (GameJsBridge) webView.getJavascriptInterface("javaObject");
    }

    /**
     * Run after bridge calls so any work they post to the main looper has finished before the
     * asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gamePageLoadsAndPlaysTheGivenGame() {
        // The extra under this key carries game id 7, which later comes back in the onPlay call.
        start(new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class)
                .putExtra("com.fenvaro.promotiongame.ui.GameListActivity.GAME_ID", 7));
        // The page that reaches the native bridge comes over TLS only.
        assertEquals("https://portal.example/h5game/menu/v2/index.html", webView.getLastLoadedUrl());
        assertEquals("Game Center", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_loading).getVisibility());
        // The banner, never filled, takes no room from the web page.
        assertTrue(activity.findViewById(R.id.layout_web_view).getHeight() > 0);

        // The shadow WebView loads no page, so onPageFinished is called by hand; it hides the
        // loading image and evaluates onPlay with the game id.
        webView.getWebViewClient().onPageFinished((WebView) ((FrameLayout) activity.findViewById(R.id.layout_web_view)).getChildAt(0), "");
        assertEquals(View.GONE, activity.findViewById(R.id.iv_loading).getVisibility());
        assertEquals("javascript:onPlay(7)", webView.getLastEvaluatedJavascript());

        bridge.onClickParams(3, "Puzzle", 1, "http://portal.example/icon.png");
        bridge.intentToMarket("com.example.game");
        idle();
        // intentToMarket starts a market details URI built from the package name.
        assertEquals("market://details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        bridge.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeRotatesGoesFullscreenAndTakesBack() {
        start(new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class));
        // 1 requests landscape and 0 portrait.
        bridge.rotateScreen(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.rotateScreen(0);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        bridge.toggleFullscreen(true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // Fullscreen hides the toolbar and sets the hide-navigation flag; turning it off shows the
        // toolbar again.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        bridge.toggleFullscreen(false);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // After requestBackControl, a back press is passed to the page as onBackPressed() and the
        // activity stays open.
        bridge.requestBackControl();
        activity.onBackPressed();
        assertEquals("javascript:onBackPressed()", webView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void videoAdThatNeverLoadsAnswersFalse() {
        start(new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class));
        bridge.loadVideoAds();
        idle();
        bridge.isVideoAdsLoaded();
        idle();
        // No video ad loads under test, so the page is told false.
        assertEquals("javascript:window.AdUtil.onVideoAdLoaded(false)", webView.getLastEvaluatedJavascript());
        bridge.showVideoAds();
        bridge.showAdMobInterstitialAd();
        idle();
        // Even after 200 ms, the show calls evaluate no new script and leave the activity open.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("javascript:window.AdUtil.onVideoAdLoaded(false)", webView.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void webViewUtilsEvaluateBroadcastAndFullscreen() {
        start(new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class));
        WebView view = (WebView) ((FrameLayout) activity.findViewById(R.id.layout_web_view)).getChildAt(0);
        // The script string is evaluated exactly as given.
        WebViewUtils.evaluateScript(view, "javascript:ping()");
        assertEquals("javascript:ping()", webView.getLastEvaluatedJavascript());

        WebViewUtils.sendEmptyBroadcast(activity);
        // The first broadcast sent in this test is explicit, addressed to
        // GameEmptyBroadcastReceiver in the activity's own package.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.fenvaro.promotiongame.GameEmptyBroadcastReceiver", sent.getComponent().getClassName());
        assertEquals(activity.getPackageName(), sent.getComponent().getPackageName());

        // Passing false sets the fullscreen flag; passing true clears it and sets the light status
        // bar flag.
        WebViewUtils.setFullscreen(activity.getWindow(), false);
        int hidden = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        WebViewUtils.setFullscreen(activity.getWindow(), true);
        int shown = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, shown & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue((shown & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }
}
