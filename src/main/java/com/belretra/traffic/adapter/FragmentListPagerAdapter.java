/*
 * Feeds a ViewPager from a caller-supplied list of fragments and optional titles, using
 * FragmentStatePagerAdapter so pages off screen are destroyed with their state saved. setData
 * swaps the whole list: it removes each fragment of the old list from the FragmentManager, runs
 * that removal at once, installs the new list and notifies the pager.
 */
package com.belretra.traffic.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.belretra.traffic.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        // Starts empty so the constructor can go through setData; the first call then has nothing
        // to remove.
        this.fragments = new ArrayList<>();
        this.titles = titles;
        setData(fm, fragments, titles);
    }

    public void setData(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        this.titles = titles;
        if (this.fragments != null) {
            //移除旧的Fragment
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : this.fragments) {
                ft.remove(f);
            }
            // commitAllowingStateLoss lets the swap run even after the host has saved its state,
            // and executePendingTransactions applies the removals before the new list is
            // installed.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is built again after setData, so no removed fragment stays in the pager.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With titles, the list must be at least as long as the fragment list; without them every
        // page gets an empty title.
        if (!StringUtils.isEmpty(titles))
            return titles.get(position);
        return "";
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }
}
