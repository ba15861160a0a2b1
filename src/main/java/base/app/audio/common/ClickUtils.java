/*
 * Debounces taps with one timestamp on the uptime clock, shared by every caller in the process.
 */
package base.app.audio.common;

import android.os.SystemClock;

/** Drops a second tap that comes too soon after the first. */
public class ClickUtils {
    private static long lastClickTime = -1;

    /** True when the last accepted click was less than intervalMillis ago; else it is accepted now. */
    public static boolean isFastClick(long intervalMillis) {
        long now = SystemClock.uptimeMillis();
        // A value of -1 means no click yet, so the first call is always accepted. A refused click
        // keeps the old time. Example: interval 500, last click at 1000, now 1300 gives true.
        if (lastClickTime >= 0 && now - lastClickTime < intervalMillis) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
