/*
 * Builds four pager pages: index 2 is a LeagueRewardFragment, and indexes 0, 1 and 3 are
 * LeagueInfoFragment instances created with their own index. Each page is given the close
 * listener.
 */
package com.jaldarix.ludo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jaldarix.ludo.screen.LeagueInfoFragment;
import com.jaldarix.ludo.screen.LeagueRewardFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private LeagueInfoFragment.CloseListener listener;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The listener is passed only when a page is created, so it must be set before the pages are
     * built in order to reach them.
     */
    public void setListener(LeagueInfoFragment.CloseListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int index) {
        if (index != 2) {
            LeagueInfoFragment fragment = LeagueInfoFragment.newInstance(index);
            fragment.setCloseListener(listener);
            return fragment;
        } else {
            LeagueRewardFragment rewardFragment = new LeagueRewardFragment();
            rewardFragment.setCloseListener(listener);
            return rewardFragment;
        }

    }

    @Override
    public int getCount() {
        return 4;
    }

    // -2 (POSITION_NONE) makes the pager recreate every page on a data change.
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }
}
