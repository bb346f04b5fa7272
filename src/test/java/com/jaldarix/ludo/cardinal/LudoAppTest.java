/*
 * Checks the application class under Robolectric. Starting it must install a CrashHandler as the
 * default uncaught-exception handler and expose its application context statically. A locale saved
 * as JSON in a private preferences file must be applied both when a new instance attaches its base
 * context and when the configuration changes. Applying a locale changes the JVM default, so the
 * default captured at construction is put back after each test.
 */
package com.jaldarix.ludo.cardinal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.crash.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LudoAppTest {

    /**
     * Captured when JUnit builds the test instance, before the test body runs, so it holds the
     * default the test started with.
     */
    private final Locale startLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(startLocale);
    }

    /**
     * Writes the locale JSON to the file and key named by resources, so the test need not go
     * through the picker UI. commit is synchronous, so the value can be read as soon as this
     * returns.
     */
    private static void saveLocale(Context context, String json) {
        context.getSharedPreferences(context.getString(R.string.locale_preference_file), Context.MODE_PRIVATE)
                .edit().putString(context.getString(R.string.preferences_SelectedLocale), json).commit();
    }

    @Test
    public void onCreateInstallsCrashHandlerAndStoresContext() {
        LudoApp app = (LudoApp) RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(app.getApplicationContext(), LudoApp.getAppContext());
    }

    @Test
    public void savedLocaleIsApplied() {
        LudoApp app = (LudoApp) RuntimeEnvironment.getApplication();
        saveLocale(app, "{\"language\":\"fr\",\"country\":\"FR\",\"variant\":\"\"}");

        // a new app attaching its base context takes the saved locale
        LudoApp fresh = new LudoApp();
        // attachBaseContext is called by hand on an instance the runner did not create, so the
        // French locale can only come from the saved preferences.
        fresh.attachBaseContext(app.getBaseContext());
        assertEquals(new Locale("fr", "FR"), fresh.getResources().getConfiguration().getLocales().get(0));
        assertEquals(new Locale("fr", "FR"), Locale.getDefault());

        // a configuration change re-applies it
        saveLocale(app, "{\"language\":\"de\",\"country\":\"DE\",\"variant\":\"\"}");
        // The configuration passed is a copy of the current one and carries no new locale, so the
        // expected German must come from reading the preferences again.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(new Locale("de", "DE"), Locale.getDefault());
    }
}
