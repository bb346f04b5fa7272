/*
 * A sliding DialogFragment holding a ViewPager whose pages 0 and 1 are the friends and invite
 * pages, each with a text tab. Swipes reach updateTabColors through the page-change listener,
 * while tab taps set the page and recolor directly. setInitialTab must be called before the view
 * is created for showTab to open on that page. The friends page can report a change, which is
 * forwarded to FriendListListener.onClose, and refreshFragment removes one entry from that page by
 * looking up its fragment by tag. The close button dismisses only while FragmentNavigator allows
 * commits.
 */
package com.jaldarix.ludo.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.GamePagerAdapter;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.FriendsListFragment;

public class FriendListDialog extends DialogFragment {
    private TextView friendListTab;
    private TextView inviteListTab;
    private ViewPager pager;
    private FriendListListener listener;
    /**
     * The page shown first. It defaults to 0, the friends page.
     */
    private int initialTab;

    public interface FriendListListener {
        void onClose();
    }

    public void setListener(FriendListListener listener) {
        this.listener = listener;
    }

    public void setInitialTab(int tab) {
        initialTab = tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before content is set, which is why the window is set up here
        // before inflating. The transparent background, slide animation and 0.8 dim are set before
        // the layout is inflated.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.SlidingDialogAnimation);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getDialog().getWindow().setDimAmount(0.8f);
        }
        return inflater.inflate(R.layout.dialog_home_friendlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = (ViewPager) view.findViewById(R.id.viewPager_friendList);
        friendListTab = (TextView) view.findViewById(R.id.friendList);
        inviteListTab = (TextView) view.findViewById(R.id.inviteList);
        // Keeps the tab colors in step when the user swipes between pages.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        GamePagerAdapter adapter = new GamePagerAdapter(getChildFragmentManager());
        // Only onFriendsChanged is handled. It asks the owner to close the dialog and is skipped
        // once the fragment is detached.
        adapter.setListener(new FriendsListFragment.FriendsListListener() {
            @Override
            public void onFriendsChanged() {
                if (getContext() == null || getContext() == null) return;
                if (listener != null)
                    listener.onClose();
            }

            @Override
            public void onInviteRequested() {

            }

            @Override
            public void onFriendPicked(String friendOfId) {

            }
        });
        pager.setAdapter(adapter);

        friendListTab.setOnClickListener(clickListener);
        inviteListTab.setOnClickListener(clickListener);

        final View close = view.findViewById(R.id.close_homeFriendListDialog);
        close.setOnClickListener(clickListener);

        // Runs after the adapter is set, because showTab returns early without one.
        showTab(initialTab);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // In onStart the dialog window exists with its content set, so the full-width,
            // wrap-height size is applied each time the fragment starts.
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            if (layoutParams != null) {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 1 highlights the invite tab. Any other position highlights the friends tab.
     */
    private void updateTabColors(final int position) {
        if (getContext() == null)
            return;
        if (position == 1) {
            inviteListTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
            friendListTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
        } else {
            friendListTab.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogTitleColor));
            inviteListTab.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveTabText));
        }
    }

    private void onTabClick(final View v) {
        switch (v.getId()) {
            case R.id.friendList: {
                if (pager.getCurrentItem() != 0) {
                    // A page change here also fires onPageSelected, so the tabs are recolored by
                    // both paths.
                    pager.setCurrentItem(0);
                    updateTabColors(0);
                }
                break;
            }
            case R.id.inviteList: {
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1);
                    updateTabColors(1);
                }
                break;
            }
            case R.id.close_homeFriendListDialog: {
                if (getContext() == null)
                    return;

                // Dismissal is skipped while FragmentNavigator reports it cannot commit, so the
                // close tap does nothing then.
                if(!FragmentNavigator.getInstance().getCanCommit()) return;

                dismiss();
                break;
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps once the fragment is detached, and taps on a view that is not visible.
            if (getContext() == null)
                return;
            if (v.getVisibility() != View.VISIBLE) return;
            onTabClick(v);
        }
    };

    private void showTab(int id) {
        if (getContext() == null)
            return;

        final GamePagerAdapter adapter = (GamePagerAdapter) pager.getAdapter();
        if (adapter == null) return;

        pager.setCurrentItem(id);
        // notifyDataSetChanged makes the pager re-query its adapter after jumping to the page.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the entry for phone from the friends list on page 0, if that page's fragment exists.
     * It does nothing before the view is created or after the fragment is detached.
     */
    public void refreshFragment(String phone) {
        if (getContext() == null)
            return;

        if (pager == null) return;
        final GamePagerAdapter adapter = (GamePagerAdapter) pager.getAdapter();
        if (adapter == null) return;

        // The pager adapter tags its pages "android:switcher:<pagerId>:<position>"
        FriendsListFragment fragment = (FriendsListFragment) getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_friendList + ":" + 0);
        if (fragment != null) {
            fragment.removeFriend(phone);
        }
    }
}
