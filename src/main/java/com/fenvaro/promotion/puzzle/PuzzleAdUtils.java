/*
 * Offers static add and remove calls that each take a PuzzleAdListener.
 */
package com.fenvaro.promotion.puzzle;

public final class PuzzleAdUtils {
    public static void addListener(PuzzleAdListener listener) {
    }

    public static void removeListener(PuzzleAdListener listener) {
    }
}
