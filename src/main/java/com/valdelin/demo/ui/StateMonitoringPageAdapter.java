/*
 * Supplies a ViewPager with fragments taken from a map, one page per entry.
 */
package com.valdelin.demo.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Map;

public class StateMonitoringPageAdapter extends FragmentPagerAdapter {

    Map<String, Fragment> PageFragment;

    public StateMonitoringPageAdapter(@NonNull FragmentManager fm, Map<String, Fragment> PageFragment) {
        super(fm);
        this.PageFragment = PageFragment;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
            // The position indexes the map's values in iteration order, so the page order depends
            // on the Map implementation passed in. A new array is built on each call.
            return PageFragment.values().toArray(new Fragment[PageFragment.size()])[position];
    }

    @Override
    public int getCount() {
        return PageFragment.size();

    }

}
