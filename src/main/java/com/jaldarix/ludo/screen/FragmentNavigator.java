/*
 * Builds and swaps full-screen fragments. A caller picks a screen by integer id, and showScreen
 * creates a fresh fragment for that id, attaches an optional string argument and replaces the
 * content of the activity's screen holder. One shared instance keeps the id of the last committed
 * screen and a flag that gates commits, so a screen change only takes effect after
 * setCanCommit(true) has been called. The activity passed in must be a MainActivity, because its
 * dialogs are dismissed before each switch.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.gamescreen.BetRoomFragment;
import com.jaldarix.ludo.gamescreen.HowToPlayFragment;
import com.jaldarix.ludo.shop.ShopFragment;

public class FragmentNavigator
{
    /**
     * Created lazily by getInstance and reused from then on.
     */
    private static FragmentNavigator instance;
    /**
     * Id of the last screen that was actually committed. It is not updated when a commit is
     * skipped, and it holds 1 when an unknown id fell back to home.
     */
    private int currentScreen;
    /**
     * Starts false, so no screen is shown until setCanCommit(true) has been called.
     */
    private boolean canCommit;

    private FragmentNavigator()
    {
    }

    public static FragmentNavigator getInstance()
    {
        if (instance == null)
        {
            instance = new FragmentNavigator();
        }
        return instance;
    }

    public int getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * screenId picks the fragment, and tag names both the back stack entry and the fragment. When
     * param is not null, the new fragment receives it as a string argument under the key "data".
     * When addToBackStack is set, Back undoes the replacement.
     */
    public void showScreen(FragmentActivity activity, int screenId, boolean addToBackStack, String tag, String param)
    {
        Fragment screenView = null;
        switch (screenId)
        {
            case 0:
                screenView = new SplashFragment();
                break;
            case 1:
                screenView = new HomeFragment();
                break;
            case 2:
                screenView = new MatchDetailFragment();
                break;
            case 3:
                screenView = new GameFragment();
                break;
            case 4:
                screenView = new MultiPlayerFragment();
                break;
            case 5:
                screenView = new ColorSelectorFragment();
                break;
            case 6:
                screenView = new FriendsFragment();
                break;
            case 7:
                screenView = new ExitScreenFragment();
                break;
            case 8:
                screenView = new GameOverFragment();
                break;
            case 9:
                screenView = new AboutFragment();
                break;
            case 10:
                screenView = new LocalRulesFragment();
                break;
            case 11:
                screenView = new ShopFragment();
                break;
            case 12:
                screenView = new BetRoomFragment();
                break;
            case 13:
                screenView = new ChallengeFragment();
                break;
            case 14:
                screenView = new HowToPlayFragment();
                break;
            case 15:
                screenView = new LeaderBoardFragment();
                break;
            case 16:
                screenView = new RewardedVideoTimeLine();
                break;
            case 17:
                screenView = new TeamUpRoomFragment();
                break;
            case 18:
                screenView = new GameOverFragment2();
                break;
            // Unknown ids fall back to home, and the id is rewritten to 1 so currentScreen matches
            // what is shown; for example, showScreen(a, 42, ...) records 1.
            default:
                screenId = 1;
                screenView = new HomeFragment();
                break;
        }

        if(param != null)
        {
            Bundle args = new Bundle();
            args.putString("data", param);
            screenView.setArguments(args);
        }
        // The transaction is built before the gate is checked. When commits are blocked, the
        // transaction is dropped unused, but the open dialogs are still dismissed.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        if (addToBackStack)
        {
            ft.addToBackStack(tag);
        }
        ((MainActivity)activity).dismissAllDialogs();
        // The transaction is only committed while committing is allowed
        if (canCommit)
        {
            // replace removes whatever fragment sits in screenHolder before adding the new one.
            ft.replace(R.id.screenHolder, screenView, tag).commit();
            currentScreen = screenId;
        }
    }

    public void setCanCommit(boolean canCommit)
    {
        this.canCommit = canCommit;
    }

    public boolean getCanCommit()
    {
        return this.canCommit;
    }
}
