/*
 * Feeds two FriendsListFragment pages to a ViewPager, each built with its position and the current
 * modeFlag and optionFlag, and wired to the shared listener and refresh callback. Because
 * getItemPosition returns POSITION_NONE, any notifyDataSetChanged, including one a page triggers
 * through RefreshCallback, rebuilds both pages with current values.
 */
package com.jaldarix.ludo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jaldarix.ludo.screen.FriendsListFragment;

public class GamePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private boolean modeFlag;
    private boolean optionFlag;

    /**
     * getItem copies the listener into each page, so only pages created after this call receive
     * it.
     */
    public void setListener(FriendsListFragment.FriendsListListener listener) {
        this.listener = listener;
    }

    private FriendsListFragment.FriendsListListener listener;

    /**
     * Lets a page request a refresh. With POSITION_NONE the pager detaches and re-attaches both
     * pages, which rebuilds their views.
     */
    private RefreshCallback refreshCallback = new RefreshCallback() {
        @Override
        public void onRefresh() {
            notifyDataSetChanged();
        }
    };
    public GamePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Flags are read only here, so a change reaches the pages after the next rebuild.
        FriendsListFragment fragment = FriendsListFragment.newInstance(position, modeFlag, optionFlag);
        fragment.setListener(listener);
        fragment.setRefreshListener(refreshCallback);
        return fragment;
    }

    public void setModeFlag(boolean modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setOptionFlag(boolean optionFlag) {
        this.optionFlag = optionFlag;
    }

    // forces the pages to be recreated whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public interface RefreshCallback {
        void onRefresh();
    }
}
