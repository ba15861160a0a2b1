/*
 * Receives a broadcast and does nothing with it: onReceive has an empty body, so the delivery
 * itself is the only effect this class has.
 */
package com.fenvaro.promotiongame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of WebViewUtils.sendEmptyBroadcast. The broadcast carries nothing: delivering it is all
 * it is for (it wakes the app's process), so there is nothing to do on receipt.
 */
public class GameEmptyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
