package com.callerix.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a fixed fragment list. Callers build a new adapter with new fragment instances on every
 * load; a state pager adapter removes the old fragments and adds exactly the instances of the new
 * list, instead of re-attaching old fragments by tag. The list is copied, because callers clear
 * and refill theirs while the previous adapter is still set.
 */
public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    // Titles shown by a TabLayout set up with the pager; null shows no titles
    public List<String> tabTitles;

    public CustomPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = new ArrayList<>(fragments);
    }

    // The flag has no effect
    public CustomPagerAdapter(FragmentManager fm, List<Fragment> fragments, boolean withTabs) {
        this(fm, fragments);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (tabTitles != null)
            return tabTitles.get(position);
        return super.getPageTitle(position);
    }
}
