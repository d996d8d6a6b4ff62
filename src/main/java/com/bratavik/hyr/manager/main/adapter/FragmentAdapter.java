/*
 * Pages a ViewPager over a caller-supplied list of fragments, with optional tab titles. The list
 * is held by reference and never copied.
 */
package com.bratavik.hyr.manager.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 以Fragment为页的ViewPager适配器，titles为各页标题
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments;
    private final String[] mTitles;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        // With no titles given, every page title is null.
        this(fm, fragments, null);
    }

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the fragment list. A titles array shorter than the list makes
        // getPageTitle throw for the pages beyond it.
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles == null ? null : mTitles[position];
    }
}
