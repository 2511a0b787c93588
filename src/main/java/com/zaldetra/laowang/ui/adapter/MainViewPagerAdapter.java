/*
 * Backs the main two-tab pager: position 0 shows the hot fragment and any other position shows the
 * fresh fragment. Titles come from the two-entry TITLES array, which also sets the page count.
 */
package com.zaldetra.laowang.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zaldetra.laowang.ui.fragment.FreshFragment;
import com.zaldetra.laowang.ui.fragment.HotFragment;

public class MainViewPagerAdapter  extends FragmentPagerAdapter  {
    private String[] TITLES = new String[]{"干货","嫩草"};
    protected static final int FAKE_DELAY = 50;

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? HotFragment.getFragmnet() : FreshFragment.getFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid positions are 0 and 1 only; anything else overruns TITLES.
        return TITLES[position];
    }
}
