/*
 * Bridges page JavaScript to native code: GameListActivity registers an instance under the name
 * javaObject, and each @JavascriptInterface method forwards the page's call to the single
 * GameJsListener given to setListener. A call is dropped silently while no listener is set. The
 * WebView invokes these methods on its own background thread rather than the UI thread, which is
 * why the activity's listener posts view and ad work with runOnUiThread. onClickParams is the only
 * method that keeps state instead of forwarding.
 */
package com.fenvaro.promotiongame.js;

import android.webkit.JavascriptInterface;

import com.fenvaro.promotiongame.vo.Game;

public final class GameJsBridge {
    /**
     * May be null; every forwarding method checks it, so calls arriving before setListener have no
     * effect.
     */
    private GameJsListener listener;

    private Game game;

    public void setListener(GameJsListener listener) {
        this.listener = listener;
    }

    /**
     * js调用该方法，退出当前界面
     */
    @JavascriptInterface
    public void finishActivity() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * js调用该方法更多游戏
     */
    @JavascriptInterface
    public void hrefMoreGames(int type) {
        if (listener != null) {
            listener.onHrefMoreGames();
        }
    }

    /**
     * js调用该方法，启动应用市场
     */
    @JavascriptInterface
    public void intentToMarket(String packageName) {
        if (listener != null) {
            listener.onIntentToMarket(packageName);
        }
    }

    /**
     * js调用改方法，判断AdMob激励视频广告是否已加载
     */
    @JavascriptInterface
    public void isVideoAdsLoaded() {
        if (listener != null) {
            listener.onIsVideoAdsLoaded();
        }
    }

    /**
     * js调用该方法，预加载AdMob激励视频广告
     */
    @JavascriptInterface
    public void loadVideoAds() {
        if (listener != null) {
            listener.onLoadVideoAds();
        }
    }

    /**
     * js调用该方法，通告加载完成
     */
    @JavascriptInterface
    public void loadingFinished(int type) {
        if (listener != null) {
            listener.onLoadingFinished();
        }
    }

    /**
     * js调用改方法，通告加载进度
     *
     * @param progress 当前游戏加载进度
     */
    @JavascriptInterface
    public void loadingProgress(float progress) {
        if (listener != null) {
            // The progress value is passed on exactly as the page sent it, with no range check or
            // rounding.
            listener.onLoadingProgress(progress);
        }
    }

    /**
     * js调用该方法，游戏面板点击事件
     *
     * @param id      当前游戏id
     * @param name    当前游戏名称
     * @param type    当前游戏类型
     * @param iconUrl 预览图标
     */
    @JavascriptInterface
    public void onClickParams(int id, String name, int type, String iconUrl) {
        // Only a type of exactly 1 is kept as 1; any other value, such as 0, 2 or -1, becomes 0.
        // Each click replaces the previously stored game.
        game = new Game(id, type == 1 ? 1 : 0);
        game.setTitle(name);
        game.setIconUrl(iconUrl);
    }

    /**
     * js调用该方法，通告预加载完成
     */
    @JavascriptInterface
    public void preLoadingFinished(int type) {
        if (listener != null) {
            listener.onPreLoadingFinished();
        }
    }

    /**
     * js调用该方法，请求物理返回键控制权
     */
    @JavascriptInterface
    public void requestBackControl() {
        if (listener != null) {
            listener.onRequestBackControl();
        }
    }

    /**
     * js调用该方法，旋转屏幕
     *
     * @param type 1 横屏，其他值 竖屏
     */
    @JavascriptInterface
    public void rotateScreen(int type) {
        if (listener != null) {
            listener.onRotateScreen(type);
        }
    }

    /**
     * js调用该方法，播放AdMob插页广告
     */
    @JavascriptInterface
    public void showAdMobInterstitialAd() {
        if (listener != null) {
            listener.onShowAdMobInterstitialAd();
        }
    }

    /**
     * js调用该方法，播放AdMob激励视频广告
     */
    @JavascriptInterface
    public void showVideoAds() {
        if (listener != null) {
            listener.onShowVideoAds();
        }
    }

    /**
     * js调用该方法，切换全屏
     */
    @JavascriptInterface
    public void toggleFullscreen(boolean isFullscreen) {
        if (listener != null) {
            listener.onToggleFullscreen(isFullscreen);
        }
    }
}
