/*
 * Drives MainActivity the way the launcher does and checks which fragment ends up on top of the
 * back stack. The first test relies on state left by its own first launch. Its second launch sees
 * a signed-in player and shows home, and pressing back there shows the exit screen. The second
 * test sets up a returning signed-in player by hand and launches. It then writes a value under the
 * player's uid in the database and expects it in the stored stats.
 */
package com.jaldarix.ludo.cardinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.screen.ExitScreenFragment;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's own start: MainActivity from the launcher intent picks the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Android starts the manifest's content providers with the app; Robolectric starts them on use.
     */
    @Before
    public void startFacebookInitProvider() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.jaldarix.ludo.FacebookInitProvider");
    }

    /**
     * Builds an explicit MAIN plus LAUNCHER intent and takes the activity through create, start
     * and resume with setup. It then drains the main looper, so posted fragment transactions and
     * callbacks have run before the caller looks.
     */
    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns the name of the newest back-stack entry, which the tests compare with the tag each
     * screen is added under. Pending transactions are executed first so a queued commit is
     * counted. With an empty back stack the index is -1 and the lookup fails.
     */
    private static String topTag(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    @Test
    public void firstLaunchShowsTutorialGameThenHomeAndExit() {
        MainActivity first = launch();
        assertEquals("game", topTag(first));
        Fragment game = first.getSupportFragmentManager().findFragmentByTag("game");
        assertEquals(GameFragment.class, game.getClass());
        // The tutorial game is told apart from a normal one only by its "data" argument, a JSON
        // string.
        assertTrue(game.getArguments().getString("data").contains("\"isTutorial\":true"));
        // Finishing the first activity leaves the sign-in state it produced in place for the next
        // launch.
        first.finish();

        // The first launch signed the player in (splash); a later launch goes home.
        MainActivity later = launch();
        assertEquals("home", topTag(later));
        assertEquals(HomeFragment.class, later.getSupportFragmentManager().findFragmentByTag("home").getClass());

        // Back from home does not leave the app; it pushes the exit screen on top.
        later.onBackPressed();
        assertEquals("exitScreen", topTag(later));
        assertEquals(ExitScreenFragment.class, later.getSupportFragmentManager().findFragmentByTag("exitScreen").getClass());
    }

    @Test
    public void aChatBlockTheServerSetsReachesTheSignedInPlayersStats() {
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        AppPreferences.getInstance().setUserStats(new Account());
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.application, true);
        launch();
        // One hour ahead, 3600000 ms past the current time.
        long until = System.currentTimeMillis() + 3600000L;
        // Written under S, then the player's uid, then f. The test expects the app to carry this
        // number into the Account that getUserStats returns, read back through getF.
        FirebaseDatabase.getInstance().getReference().child("S")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("f").setValue(until);
        // Idling again lets the database callbacks posted to the main looper run before the
        // assertion.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(until, AppPreferences.getInstance().getUserStats().getF());
    }
}
