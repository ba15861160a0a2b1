/*
 * Robolectric tests of MainActivity's pager, each started through AppTestSupport.startMain with
 * the recorder service bound. They check that three fragments sit behind three tabs whose text
 * matches the adapter's titles. They also check how Back moves between pages before the activity
 * finishes, and that the widget's extra in a new intent brings the recorder page to the front.
 */
package cn.fenvaro.soundrecorder.activity;

import static cn.fenvaro.soundrecorder.AppTestSupport.app;
import static cn.fenvaro.soundrecorder.AppTestSupport.idle;
import static cn.fenvaro.soundrecorder.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import base.app.audio.common.Widgets;
import cn.fenvaro.soundrecorder.fragment.FileViewFragment;
import cn.fenvaro.soundrecorder.fragment.SettingFragment;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsThreePagesUnderTheirTabs() {
        MainActivity activity = startMain(null).get();
        // pagerAdapter and getFragment are static, so they reflect the activity this test built
        // last.
        assertEquals(3, MainActivity.pagerAdapter.getCount());
        assertTrue(MainActivity.getFragment(0) instanceof SoundRecorderFragment);
        assertTrue(MainActivity.getFragment(1) instanceof FileViewFragment);
        assertTrue(MainActivity.getFragment(2) instanceof SettingFragment);
        for (int i = 0; i < 3; i++) {
            assertTrue(MainActivity.getFragment(i).isAdded());
            assertEquals(MainActivity.pagerAdapter.getPageTitle(i),
                    ((TextView) Widgets.getTab(activity.getTabContainer(), i)).getText().toString());
        }
        assertEquals("Files", MainActivity.pagerAdapter.getPageTitle(1));
        // A position past the last page gets an empty title rather than an exception.
        assertEquals("", MainActivity.pagerAdapter.getPageTitle(3));
        // Clicking a tab both moves the pager and marks that tab as selected.
        Widgets.getTab(activity.getTabContainer(), 2).performClick();
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertTrue(Widgets.getTab(activity.getTabContainer(), 2).isSelected());
    }

    @Test
    public void backIsHandedToTheCurrentPage() {
        MainActivity activity = startMain(null).get();
        // Back on the files page (1) returns to the recorder page (0) and does not finish the
        // activity.
        activity.getViewPager().setCurrentItem(1);
        activity.onBackPressed();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertFalse(activity.isFinishing());

        // On page 0 the page keeps Back for itself; only Back on the settings page (2) finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.getViewPager().setCurrentItem(2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetExtraOpensTheRecorderPage() {
        ActivityController<MainActivity> controller = startMain(null);
        controller.get().getViewPager().setCurrentItem(2);
        // newIntent reaches the running activity through onNewIntent, and idle then runs any page
        // change that was posted.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra(SoundRecordWidget.enterRecorderExtra, true));
        idle();
        assertEquals(0, controller.get().getViewPager().getCurrentItem());
    }
}
