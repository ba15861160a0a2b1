/*
 * Returns an activity's top display-cutout inset in pixels, and 0 in three cases: on systems
 * before Android P, when the window has no insets yet, and when the screen has no cutout.
 */
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/** Reads the height of a screen's notch (fringe). */
public class FringeHelper {

    /** The top safe inset of the display cutout in pixels, 0 without one. */
    public static int getFringeHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        // getRootWindowInsets is null until the decor view is attached, so a call made too early
        // in the activity's life gives 0.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
