/*
 * Supplies ShopDialog's two pages, each a ShopFragment created for its position.
 */
package com.jaldarix.ludo.shop;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ShopPagerAdapter extends FragmentPagerAdapter {

    ShopPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Called only when no fragment exists yet for page i, which is 0 or 1.
        return ShopFragment.newInstance(i);
    }

    // pages are rebuilt whenever the adapter is notified of a change
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
