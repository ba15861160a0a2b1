/*
 * Application subclass that stores the application context in a static field during onCreate, so
 * code without a Context can reach it; both option queries report disabled and zero.
 */
package cn.fenvaro.soundrecorder.app;

import android.content.Context;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

public class MyApplication extends AbstractApplication {
    private static
    Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public boolean isOptionEnabled() {
        return false;
    }

    @Override
    public int getOptionValue() {
        return 0;
    }
}
