package com.jaldarix.ludo.cardinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.jaldarix.ludo.screen.ExitScreenFragment;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's own start: MainActivity from the launcher intent picks the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String topTag(MainActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    @Test
    public void firstLaunchShowsTutorialGameThenHomeAndExit() {
        MainActivity first = launch();
        assertEquals("game", topTag(first));
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("game"));
        assertEquals(GameFragment.class, first.getSupportFragmentManager().findFragmentByTag("game").getClass());
        first.finish();

        MainActivity later = launch();
        assertEquals("home", topTag(later));
        assertEquals(HomeFragment.class, later.getSupportFragmentManager().findFragmentByTag("home").getClass());

        later.onBackPressed();
        assertEquals("exitScreen", topTag(later));
        assertEquals(ExitScreenFragment.class, later.getSupportFragmentManager().findFragmentByTag("exitScreen").getClass());
    }
}
