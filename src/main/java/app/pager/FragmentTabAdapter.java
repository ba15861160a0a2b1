/*
 * Serves a fixed list of fragments and page titles to a ViewPager through FragmentPagerAdapter.
 * Page count, titles and fragments all come from the list and array passed to the constructor,
 * which are kept as given, not copied.
 */
package app.pager;

import android.database.DataSetObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * An adapter for a ViewPager binding fragments with tab titles.
 */

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    private String[] titles;

    public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // A null fragment list counts as zero pages.
        return (fragments == null ? 0 : fragments.size());
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Out-of-range positions get an empty title instead of an exception.
        if (position < 0 || position >= titles.length) {
            return "";
        }
        return titles[position];
    }

    // Null observers are ignored
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectFragment = null;
        // Returns null when the list is null or empty. Otherwise it indexes the list directly, so
        // the position must lie inside it.
        if (fragments != null && fragments.size() > 0) {
            selectFragment = fragments.get(position);
        }
        return selectFragment;
    }

}
