/*
 * Three no-argument callbacks for following a rewarded video ad's display, load failure and
 * closing.
 */
package com.fenvaro.promotion.puzzle;

public interface PuzzleAdListener {
    /**
     * 激励视频广告开始显示
     */
    void onAdStarted();

    /**
     * 激励视频广告加载失败
     */
    void onAdFailed();

    /**
     * 激励视频广告关闭
     */
    void onRewardedVideoAdClosed();
}
