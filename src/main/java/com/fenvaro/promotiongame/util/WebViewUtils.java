/*
 * Small helpers for the game activity: running JavaScript in a WebView, sending an explicit
 * broadcast inside the app's own package, and switching the window's system bars between shown and
 * hidden. evaluateScript uses evaluateJavascript on API 19+ and falls back to loading the string
 * as a URL on older devices, so the activity passes the same javascript:-prefixed strings to both
 * paths.
 */
package com.fenvaro.promotiongame.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class WebViewUtils {

    public static void evaluateScript(WebView webView, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The result callback is empty, so any value the script returns never reaches the
            // caller.
            webView.evaluateJavascript(script, s -> {
            });
        } else {
            webView.loadUrl(script);
        }
    }

    public static void sendEmptyBroadcast(Context context) {
        Intent intent = new Intent();
        // An explicit component restricts delivery to that receiver class name within the app's
        // own package.
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.fenvaro.promotiongame.GameEmptyBroadcastReceiver");
        intent.setComponent(componentName);
        context.sendBroadcast(intent);
    }

    /**
     * barsVisible 为 false 时隐藏导航栏和状态栏
     */
    public static void setFullscreen(Window window, boolean barsVisible) {
        // setSystemUiVisibility replaces every flag at once, so this branch also clears the hide
        // flags set by an earlier call with false.
        if (barsVisible) {
            // Content stays laid out full-bleed behind visible bars, matching what onCreate set
            // up, with dark icons added on 23+ and 26+.
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }

            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(flag);
        } else {
            // Hides the navigation bar; on 19+ the status bar is hidden too, and sticky immersive
            // mode lets a swipe reveal both bars only briefly.
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(flag);
        }
    }
}
