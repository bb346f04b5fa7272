/*
 * The first test calls the default handler directly and blocks its System.exit with a temporary
 * SecurityManager, so the test JVM survives. It then follows the recorded intent into
 * SendLogActivity and taps Report in its dialog. The second test taps the French row in the
 * language list and lets the picker's delayed finish run. It then builds a new MainActivity and
 * reads its locale. The default locale is restored after each test, since picking a language can
 * change it.
 */
package com.jaldarix.ludo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LanguageActivity;
import com.jaldarix.ludo.cardinal.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

/**
 * Job 16 and the language row of job 11: an uncaught exception goes through LudoApp's CrashHandler to
 * SendLogActivity; a language picked in LanguageActivity is what a restarted MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAndLanguageTest {

    /**
     * Captured before the test body runs; a picked language can change the JVM default.
     */
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    @Test
    public void uncaughtExceptionOpensSendLogActivityWhoseReportEndsIt() {
        // WorkManager's initializer is one of the app's content providers, started with the app.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.jaldarix.ludo.androidx-startup");
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the application the runner started, so it is the handler the app installed,
        // not one built by the test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // the handler ends with killProcess (recorded by Robolectric) and System.exit(10), which is refused here
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The main thread's Thread object stands as the crashing thread; the exception is
            // passed in and never actually thrown.
            handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("board broke"));
            // Reached only if uncaughtException returns normally, meaning exit was never called.
            fail("the handler returned");
        } catch (SecurityException e) {
            // Proves exit was attempted with status 10.
            assertEquals("exit 10", e.getMessage());
        } finally {
            // Runs whether or not exit came, so later tests run without the manager.
            System.setSecurityManager(null);
        }
        // Robolectric records the kill instead of ending the JVM, so it can be asserted after the
        // fact.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent names an action rather than a class. The package manager lookup below
        // confirms the manifest maps that action to SendLogActivity.
        assertEquals("com.jaldarix.ludo.crash.SendLogActivity", started.getAction());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The logs extra must hold the exception's class and message as they appear in a stack
        // trace.
        assertTrue(started.getStringExtra("logs").contains("IllegalStateException: board broke"));
        ResolveInfo target = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(SendLogActivity.class.getName(), target.activityInfo.name);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Audio is put in a non-normal mode first. The later MODE_NORMAL check then shows Report
        // reset it, rather than the mode never having changed.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, started).setup().get();
        // The error prompt is a dialog the activity shows, found as the most recently shown
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Report Error!", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        Button report = (Button) dialog.findViewById(R.id.yes_exitDialog);
        assertEquals("Report", report.getText().toString());
        report.performClick();
        // Report resets the audio mode and closes the screen
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languagePickedInLanguageActivityHoldsForANewMainActivity() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        // setup runs create, start and resume so the list and its adapter exist.
        LanguageActivity picker = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.localeList_languageActivity);
        // Measuring and laying out by hand makes the RecyclerView bind rows as child views. A
        // height of 2000 pixels leaves room for the French row to be among them.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        RecyclerView.ViewHolder french = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.localeName);
            // Matches on the shown label, so the row must be named in its own language; if several
            // rows matched, the last would win.
            if ("Français".equals(name.getText().toString())) french = list.getChildViewHolder(list.getChildAt(i));
        }
        assertNotNull("no French row", french);
        french.itemView.performClick();
        // The picker finishes after a delay, so the looper clock is advanced four seconds to run
        // the posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(picker.isFinishing());

        // a restart: the new activity's base context carries the saved language
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity's configuration, not just the JVM default, must carry the saved
        // language.
        assertEquals("fr", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
