/*
 * Serves as the base Application. onCreate points AppUtils at this app's cache folder and package
 * name before other SDK code reads them. The app-open ad manager is created lazily by
 * initAppOpenAdManager. Subclasses must supply the two abstract option methods and may override
 * getAdType.
 */
package net.fenvaro.android.xmlparser.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import net.fenvaro.android.xmlparser.AppUtils;
import net.fenvaro.android.xmlparser.ads.AppOpenAdManager;

/**
 * Base application of an app that uses the SDK: it holds the app-open ad manager and tells the
 * SDK how the app is set up.
 */
public abstract class AbstractApplication extends Application {
    private AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the temporary-folder default with a folder under this app's cache directory.
        AppUtils.iconCachePath = getCacheDir() + "/promotion_icons";
        AppUtils.setReferrerSuffix(getPackageName());
    }

    /** Creates the manager once; later calls keep the first. */
    public void initAppOpenAdManager(Application application) {
        if (appOpenAdManager == null) {
            appOpenAdManager = new AppOpenAdManager(application);
        }
    }

    public AppOpenAdManager getAppOpenAdManager() {
        // Null until initAppOpenAdManager has been called.
        return appOpenAdManager;
    }

    /** 0 for the SDK's usual ads; any other value asks for its alternative style. */
    public int getAdType() {
        return 0;
    }

    /** True in a debuggable build, which uses the staging pages. */
    public boolean isDebug() {
        // Tests the FLAG_DEBUGGABLE bit of the installed app's flags, so the result follows how
        // the build was made rather than a constant.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public abstract boolean isOptionEnabled();

    public abstract int getOptionValue();
}
