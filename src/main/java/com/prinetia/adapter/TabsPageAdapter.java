package com.prinetia.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prinetia.fragment.SearchResultFragment;

public class TabsPageAdapter extends FragmentPagerAdapter {
    private Context context;
    /**
     * Only the hashtags tab has a fragment, since the photo gallery was removed; the photos
     * title in tabTitles is not shown. getPageTitle indexes that array directly.
     */
    private final int NUM_OF_TABS = 1;
    private final CharSequence[] tabTitles = new String[] {"HASHTAGS", "PHOTOS"};

    public TabsPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        switch (position) {
            case 0:
                result = new SearchResultFragment();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return NUM_OF_TABS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0..1.
        return tabTitles[position];
    }
}
