/*
 * Stand-in for Umeng's analytics SDK, which no registry here serves: it sends nothing anywhere
 * and only notes in the log that analytics was set up.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        // Drops appKey, channel and pushSecret, which the real init uses.
        Log.i("UMConfigure", "init device type " + deviceType);
    }
}
