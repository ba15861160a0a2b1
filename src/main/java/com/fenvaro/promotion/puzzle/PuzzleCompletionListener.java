/*
 * One-method callback interface that implementers use to react when a puzzle completes.
 */
package com.fenvaro.promotion.puzzle;

public interface PuzzleCompletionListener {
    /**
     * 拼图完成回调
     */
    void onComplete();
}
