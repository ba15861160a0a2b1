/*
 * Hosts the recorder, files and settings fragments in a ViewPager whose tabs are the children of
 * tab_container. It passes back presses, permission results and a popup options menu on to those
 * pages. The files page drives the menu through setMenuState and setEditMode. onPrepareOptionsMenu
 * reads that state together with the sort preferences "sort_mode" and "is_ascending", which
 * onOptionsItemSelected writes before asking the files page to reload. needRefresh holds back a
 * files-page reload until that page is shown; a starting recording sets it.
 */
package cn.fenvaro.soundrecorder.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.pager.FragmentTabAdapter;
import base.app.audio.common.Widgets;
import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.fragment.FileViewFragment;
import cn.fenvaro.soundrecorder.fragment.SettingFragment;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;

/**
 * The main screen: the recorder, files and settings pages in a pager under a row of tabs. The
 * options menu follows the files page's state.
 */
public class MainActivity extends AppCompatActivity {
    /** What recording needs. */
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /** What setting a file as ringtone needs, besides the write-settings grant. */
    public static final String[] REQUIRED_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static so that getFragment works without an activity reference; every onCreate replaces it.
     */
    public static FragmentTabAdapter pagerAdapter;

    private ViewPager viewPager;
    private ViewGroup tabContainer;
    private View menuView;
    private TextView titleView;
    /** 0 empty list, 1 list, 2 selecting. */
    private int menuState;
    private boolean allSelected;
    private boolean editMode;
    private boolean needRefresh;

    /** Each page answers back first; false leaves back to the activity. */
    public interface ActivityCallback {
        boolean onBackPressed();
    }

    /**
     * Indexes follow the order of onCreate: 0 recorder, 1 files, 2 settings. The result is null
     * before any onCreate has run.
     */
    public static Fragment getFragment(int i) {
        return pagerAdapter == null ? null : pagerAdapter.getItem(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.view_pager);
        tabContainer = findViewById(R.id.tab_container);
        menuView = findViewById(R.id.menu_button);
        titleView = findViewById(R.id.main_title);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new SoundRecorderFragment());
        fragments.add(new FileViewFragment());
        fragments.add(new SettingFragment());
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments,
                getResources().getStringArray(R.array.main_tab_titles));
        // A limit of pages minus one keeps every other page alive off screen, so switching tabs
        // keeps each fragment's view and state.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        viewPager.setAdapter(pagerAdapter);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            final int page = i;
            // Expects at least as many tab children as pages. Each listener captures its own page
            // index.
            TextView tab = (TextView) Widgets.getTab(tabContainer, i);
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        menuView.setOnClickListener(this::showMenu);
        // The page listener does not fire for the first page, so tab selection is set here
        // directly.
        onPageShown(0);
        handleWidgetIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent returns the newest launch.
        setIntent(intent);
        handleWidgetIntent(intent);
    }

    /** The widget opens the recorder page. */
    private void handleWidgetIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra(SoundRecordWidget.enterRecorderExtra, false)) {
            viewPager.setCurrentItem(0);
        }
    }

    private void onPageShown(int position) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            Widgets.getTab(tabContainer, i).setSelected(i == position);
        }
        // The flag is cleared here even when the files view does not exist yet.
        if (position == 1 && needRefresh) {
            needRefresh = false;
            FileViewFragment files = (FileViewFragment) getFragment(1);
            if (files.getView() != null) {
                files.notifyDataChanged();
                files.reloadSorted(false);
            }
        }
        // showMenu builds its popup afresh on each click, so the new state shows on the next open.
        invalidateOptionsMenu();
    }

    /** The pages ask through this activity, so their answers are handed on to them. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every page receives every result, so each must check requestCode itself.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            getFragment(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = getFragment(viewPager.getCurrentItem());
        // A page consumes back only by implementing ActivityCallback and returning true; otherwise
        // the activity handles it.
        if (page instanceof ActivityCallback && ((ActivityCallback) page).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** The theme has no action bar: the layout's menu button shows the options menu itself. */
    private void showMenu(View anchor) {
        // A new popup on each click runs the same create and prepare hooks, so its items reflect
        // the current state.
        PopupMenu popup = new PopupMenu(this, anchor);
        onCreateOptionsMenu(popup.getMenu());
        onPrepareOptionsMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A menuState of 0 hides both groups.
        menu.setGroupVisible(R.id.group_list, menuState == 1);
        menu.setGroupVisible(R.id.group_selecting, menuState == 2);
        menu.findItem(R.id.action_select_all).setTitle(allSelected ? R.string.select_none : R.string.select_all);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mode = prefs.getString("sort_mode", "date");
        // Any value other than "size" or "duration" checks the date item, which matches the "date"
        // default.
        menu.findItem(mode.equals("size") ? R.id.action_sort_size
                : mode.equals("duration") ? R.id.action_sort_duration : R.id.action_sort_date).setChecked(true);
        menu.findItem(R.id.action_sort_ascending).setChecked(prefs.getBoolean("is_ascending", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FileViewFragment files = (FileViewFragment) getFragment(1);
        int id = item.getItemId();
        if (id == R.id.action_select) {
            files.setItemSelected(true, -1);
        } else if (id == R.id.action_select_all) {
            files.selectAll();
        } else if (id == R.id.action_sort_date || id == R.id.action_sort_size || id == R.id.action_sort_duration
                || id == R.id.action_sort_ascending) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (id == R.id.action_sort_ascending) {
                // Flips the stored ascending flag.
                prefs.edit().putBoolean("is_ascending", !prefs.getBoolean("is_ascending", false)).apply();
            } else {
                prefs.edit().putString("sort_mode", id == R.id.action_sort_size ? "size"
                        : id == R.id.action_sort_duration ? "duration" : "date").apply();
            }
            // Runs after the preference is written, so the files page sorts by the new values;
            // isFileViewActive tells it whether selection is on.
            files.reloadSorted(isFileViewActive());
            invalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Sets what the menu offers: 0 an empty list, 1 a list, 2 selecting (allSelected: all are). */
    public void setMenuState(int state, boolean allSelected) {
        this.menuState = state;
        this.allSelected = allSelected;
    }

    public void updateSelectedCount(int count) {
        // Outside edit mode the count is ignored and the app name is shown.
        titleView.setText(editMode ? getString(R.string.selected_count, count) : getString(R.string.app_name));
    }

    /** In selection the other pages are out of reach. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Only tabs 0 and 2 lock, so the files tab stays reachable during selection.
        Widgets.getTab(tabContainer, 0).setEnabled(!editMode);
        Widgets.getTab(tabContainer, 2).setEnabled(!editMode);
        if (!editMode) {
            titleView.setText(R.string.app_name);
        }
    }

    /** True while files are being selected. */
    public boolean isFileViewActive() {
        return editMode;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public View getMenuView() {
        return menuView;
    }

    public ViewGroup getTabContainer() {
        return tabContainer;
    }

    /** The files page reloads from disk the next time it shows. */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /** A recording starts: the files page is out of reach until it ends, and will show it. */
    public void onRecordStart() {
        ((FileViewFragment) getFragment(1)).pausePlayback();
        Widgets.getTab(tabContainer, 1).setEnabled(false);
        // The new recording shows up through onPageShown the next time the files page is shown.
        setNeedRefresh(true);
    }

    public void moveToBack() {
        moveTaskToBack(true);
    }
}
