/*
 * Serves a fixed list of fragments to a ViewPager, with page titles taken from a separately set
 * list at matching positions.
 */
package com.caldanor.nmg.adapter;

import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<String> titles;

    public NewsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * Must be given at least as many titles as there are fragments before the pager asks for
     * titles, because getPageTitle indexes this list directly.
     */
    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    private ArrayList<Fragment> fragments;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * POSITION_NONE reports every page as moved, so notifyDataSetChanged makes the ViewPager
     * rebuild all pages instead of keeping the existing ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
