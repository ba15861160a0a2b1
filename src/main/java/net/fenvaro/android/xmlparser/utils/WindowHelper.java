/*
 * Adds the hardware-acceleration and keep-screen-on flags to an activity's window in one call.
 */
package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.view.WindowManager;

/** Sets a game page's window up: drawn with the GPU, and kept on while it shows. */
public class WindowHelper {

    public static void setupWindow(Activity activity) {
        // The two flags are OR-ed together, and addFlags keeps any flags the window already had.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
