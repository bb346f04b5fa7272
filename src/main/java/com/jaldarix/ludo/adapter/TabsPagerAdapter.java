package com.jaldarix.ludo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v4.app.p;

import com.jaldarix.ludo.screen.LeagueInfoFragment;
import com.jaldarix.ludo.screen.LeagueRewardFragment;

/**
 * Each page receives the close listener when it is created, so setListener must run before pages
 * are built.
 */
public class TabsPagerAdapter extends p {
    private LeagueInfoFragment.CloseListener listener;

    public TabsPagerAdapter(m fm) {
        super(fm);
    }

    public void setListener(LeagueInfoFragment.CloseListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment a(int index) {
        // Index 2 gets the reward page. Every other index gets an info page built with that index.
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
    public int b() {
        // Fixed value, independent of any data.
        return 4;
    }

    // -2 (POSITION_NONE) makes the pager recreate every page on a data change.
    @Override
    public int a(Object object) {
        return -2;
    }
}
