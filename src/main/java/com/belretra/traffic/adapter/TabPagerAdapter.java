/*
 * Supplies a ViewPager with a fixed set of fragments and tab titles, matched by index.
 * FragmentStatePagerAdapter may destroy pages that are off screen and call getItem again when they
 * return, and this adapter hands back the same stored instance each time.
 */
package com.belretra.traffic.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    List<String> titles;
    List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // The page count comes from fragments alone, so titles must have at least as many entries
        // or getPageTitle will throw for the last pages.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
