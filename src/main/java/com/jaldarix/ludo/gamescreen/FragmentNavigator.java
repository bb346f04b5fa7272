/*
 * Keeps one shared navigator that turns an integer screen code into a new fragment, attaches any
 * string data as the "data" argument, and swaps it into the activity's screen holder. The activity
 * passed in must be a MainActivity, because prepareScreenChange is called on it before the swap.
 * The transaction is committed, and currentScreen updated, only while transitionsEnabled is true;
 * that flag starts false until setTransitionsEnabled(true) is called.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.shop.ShopFragment;

public class FragmentNavigator {

    private static FragmentNavigator instance;
    private int currentScreen;
    private boolean transitionsEnabled;

    private FragmentNavigator() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FragmentNavigator getInstance() {
        if (instance == null) {
            instance = new FragmentNavigator();
        }
        return instance;
    }

    public void showScreen(FragmentActivity mainActivity, int screen, boolean shouldAddToBackStack, String nameInBackStack, String data) {
        Fragment fragment;

        // Codes 0 to 14 each map to one fragment class; any other code falls back to the home
        // fragment and is recorded as code 1.
        switch (screen) {
            case 0:
                fragment = new ColorSelectorFragment();
                break;
            case 1:
                fragment = new HomeFragment();
                break;
            case 2:
                fragment = new MatchDetailFragment();
                break;
            case 3:
                fragment = new MultiPlayerFragment();
                break;
            case 4:
                fragment = new FriendsFragment();
                break;
            case 5:
                fragment = new ExitFragment();
                break;
            case 6:
                fragment = new GameFragment();
                break;
            case 7:
                fragment = new GameOverFragment();
                break;
            case 8:
                fragment = new AboutFragment();
                break;
            case 9:
                fragment = new BetRoomFragment();
                break;
            case 10:
                fragment = new LocalRulesFragment();
                break;
            case 11:
                fragment = new ShopFragment();
                break;
            case 12:
                fragment = new ChallengeFragment();
                break;
            case 13:
                fragment = new HowToPlayFragment();
                break;
            case 14:
                fragment = new HomeFragment2();
                break;
            default:
                screen = 1;
                fragment = new HomeFragment();
                break;
        }

        // Fragments read this string back from getArguments() under the key "data"; with null data
        // no arguments bundle is set at all.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            fragment.setArguments(bundle);
        }

        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();

        // The back-stack entry and the fragment tag share nameInBackStack, so one name identifies
        // the entry for popping and the fragment for lookup.
        if (shouldAddToBackStack) {
            transaction.addToBackStack(nameInBackStack);
        }

        ((MainActivity) mainActivity).prepareScreenChange();

        // With transitions disabled the transaction is built but never committed, so the current
        // screen stays and currentScreen keeps its old value, although prepareScreenChange above
        // has already run.
        if (transitionsEnabled) {
            transaction.replace(R.id.screenHolder, fragment, nameInBackStack).commit();
            currentScreen = screen;
        }
    }

    public void setTransitionsEnabled(boolean enabled) {
        transitionsEnabled = enabled;
    }

    public boolean isTransitionsEnabled() {
        return transitionsEnabled;
    }
}
