/*
 * Hosts the shop as a two-page pager, coins on page 0 and gems on page 1, inside a dialog that
 * reuses the friend-list layout and its view ids. onViewCreated wires the pager and both tab
 * labels, whose colours follow the selected page, and opens initialTab, which must be set before
 * the view is built. Callers reach the visible ShopFragment through refreshPage and
 * dispatchPageAction, which look it up by its page tag. A dialog recreated from saved state closes
 * itself in onStart, and destroying the dialog may open the free-coins offer for non-buyers.
 */
package com.jaldarix.ludo.shop;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.util.AppPreferences;

public class ShopDialog extends DialogFragment {

    /**
     * Label for page 0; its friendList view id is how onTabClick recognises it, just as inviteList
     * marks the gems tab.
     */
    private TextView buyCoinsTab;
    private TextView buyGemsTab;
    private ViewPager pager;
    /**
     * Updated from onPageSelected, so it follows both swipes and tab taps.
     */
    private int currentPage;
    /**
     * Page selected when the view is built; 0 unless set earlier.
     */
    private int initialTab;
    private boolean resumed;
    /**
     * Set when onCreateView receives saved state, and read in onStart.
     */
    private boolean restoredFromState;

    public void setInitialTab(int tab) {
        this.initialTab = tab;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dims what lies behind the transparent dialog background by 0.8.
            getDialog().getWindow().setDimAmount(0.8f);
        }
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        return inflater.inflate(R.layout.dialog_home_friendlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.viewPager_friendList);

        buyCoinsTab = view.findViewById(R.id.friendList);
        buyGemsTab = view.findViewById(R.id.inviteList);

        TextView header = view.findViewById(R.id.title_homeFriendList);
        header.setText(R.string.shop_heading);

        buyCoinsTab.setText(R.string.buyCoins);
        buyGemsTab.setText(R.string.buyGems);

        setupPager();

        buyCoinsTab.setOnClickListener(tabClickListener);
        buyGemsTab.setOnClickListener(tabClickListener);
        view.findViewById(R.id.close_homeFriendListDialog).setOnClickListener(tabClickListener);
        // Must follow setupPager, because selectTab does nothing while the pager has no adapter.
        selectTab(initialTab);
    }

    private void setupPager() {
        try {
            // Keeps currentPage and the tab colours in sync when the user swipes.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    updateTabColors(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The child fragment manager makes the page fragments belong to this dialog.
            ShopPagerAdapter adapter = new ShopPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                // Full width, with height wrapping the content.
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            }
            // a dialog restored from saved state is closed right away
            if(restoredFromState) dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    private void updateTabColors(int position) {
        if (getContext() != null) {
            // Position 1 highlights the gems tab; every other value highlights coins.
            if (position == 1) {
                buyGemsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
                buyCoinsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
            } else {
                buyCoinsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
                buyGemsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
            }
        }
    }

    private void selectTab(int position) {
        if (getContext() != null) {
            ShopPagerAdapter adapter = (ShopPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                pager.setCurrentItem(position);
                // With the adapter returning POSITION_NONE, this notify rebuilds the pages.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onTabClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.friendList:
                // A tap moves the pager only when the page actually changes, and sets the colours
                // directly as well.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                    updateTabColors(0);
                }
                break;
            case R.id.inviteList:
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1);
                    updateTabColors(1);
                }
                break;
            case R.id.close_homeFriendListDialog:
                try {
                    // Closing happens only while the activity is alive and FragmentNavigator
                    // allows commits; otherwise the tap is ignored.
                    if (getContext() != null && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                        if (FragmentNavigator.getInstance().getCanCommit())
                            dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Forwards the count to hideLimitedSale on the current page's fragment; nothing happens if
     * that page is not created yet.
     */
    public void refreshPage(final int items) {
        if (getContext() != null) {
            if (pager != null) {
                ShopPagerAdapter adapter = (ShopPagerAdapter) pager.getAdapter();
                if (adapter != null) {
                    // The tag follows the "android:switcher:" naming that FragmentPagerAdapter
                    // gives its pages, with the current position appended.
                    ShopFragment fragment = (ShopFragment) getChildFragmentManager().findFragmentByTag("android:switcher:2131363327:" + pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.hideLimitedSale(items);
                    }
                }
            }
        }
    }

    /**
     * Returns the current page's setTimerText result, or false when there is no context, pager,
     * adapter or page fragment.
     */
    public boolean dispatchPageAction(final String text) {
        if (getContext() != null) {
            if (pager != null) {
                ShopPagerAdapter adapter = (ShopPagerAdapter) pager.getAdapter();
                if (adapter != null) {
                    ShopFragment fragment = (ShopFragment) getChildFragmentManager().findFragmentByTag("android:switcher:2131363327:" + pager.getCurrentItem());
                    if (fragment != null) {
                        return fragment.setTimerText(text);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null) {
            // The free-coins dialog opens only when purchase state is 0 and the non-buyer coin
            // amount is positive, and not while "multiPlayerScreen" is visible.
            if (AppPreferences.getInstance().getPurchaseState() == 0 && AppPreferences.getInstance().getNonBuyerDialogCoins() > 0) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("multiPlayerScreen");
                if (fragment != null && fragment.isVisible()) {
                    return;
                }
                ((MainActivity) getActivity()).showFreeCoinsDialog();
            }
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps arriving after the dialog is detached are ignored.
            if (getContext() != null) {
                onTabClick(view);
            }
        }
    };

    /**
     * Rebuilds every page; before the view exists the pager is null, and the resulting exception
     * is printed.
     */
    public void refreshPages() {
        try {
            ShopPagerAdapter adapter = (ShopPagerAdapter) pager.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
