/*
 * Static helpers that take a GameJsListener plus a loading or more-games event; GameListActivity's
 * listener routes those page callbacks through them without switching threads.
 */
package com.fenvaro.promotiongame.js;

public final class GameJsNotifier {
    public static void notifyLoadingProgress(final GameJsListener listener, final float progress) {
    }

    public static void notifyPreLoadingFinished(final GameJsListener listener) {
    }

    public static void notifyLoadingFinished(final GameJsListener listener) {
    }

    public static void notifyMoreGames(final GameJsListener listener) {
    }
}
