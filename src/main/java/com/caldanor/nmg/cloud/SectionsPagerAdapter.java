package com.caldanor.nmg.cloud;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.caldanor.nmg.R;
import com.caldanor.nmg.cloud.fragment.FragmentCloudVideo;
import com.caldanor.nmg.cloud.fragment.FragmentCloudVideoList;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 0) {
            // Position 0 is the list page; every other position gets the video page, so raising
            // getCount without a new branch repeats that page.
            return FragmentCloudVideoList.newInstance();
        }else {
            return FragmentCloudVideo.newInstance();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // TAB_TITLES has two entries, so a position above 1 throws ArrayIndexOutOfBoundsException;
        // keep it in step with getCount.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}
