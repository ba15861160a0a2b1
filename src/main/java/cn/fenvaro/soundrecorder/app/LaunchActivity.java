/*
 * Launch screen that forwards to MainActivity, supplies no permission list, sets the inherited ad
 * style during preparation and keeps ads on.
 */
package cn.fenvaro.soundrecorder.app;

import cn.fenvaro.soundrecorder.activity.MainActivity;

import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

public class LaunchActivity extends AbstractLaunchActivity {

    @Override
    protected Class getNextActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected String[] getRequiredPermissions() {
        return null;
    }

    @Override
    protected void onPrepare() {
        adStyle = 5;
    }

    @Override
    protected boolean shouldSkipAds() {
        return false;
    }
}
