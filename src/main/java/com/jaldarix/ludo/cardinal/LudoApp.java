package com.jaldarix.ludo.cardinal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.crash.CrashHandler;
import com.jaldarix.ludo.crash.CrashReporter;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.LocaleHelper;
import com.jaldarix.ludo.util.TypefaceCache;
import com.bumptech.glide.request.target.ViewTarget;
import com.flurry.android.FlurryAgent;

/**
 * @brief Ludo App
 */


public class LudoApp extends Application {

    /**
     * Application Context
     */
    private static Context appContext;


    /**
     * Override on create method.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Installed right after super.onCreate so failures in the rest of startup reach the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        CrashReporter.getInstance().init(this);


        // Keep this,so that we can fetch this later whenever required.
        appContext = getApplicationContext();

        // Glide stores its request under its own tag id, so screens can keep a plain tag on the
        // image views it loads into. It can be set only once per process.
        try {
            ViewTarget.setTagId(R.id.glide_tag);
        } catch (IllegalArgumentException ignored) {
            // already set earlier in this process
        }

        // Any failure while reading preferences or starting analytics is only logged and does not
        // stop app startup.
        try {

            // Global Config for Flurry Analytics
            SharedPreferences pref = appContext.getSharedPreferences(appContext.getString(R.string
                    .preference_file), Context.MODE_PRIVATE);
            String flurryKey = pref.getString("preferences_FlurryId", "");

            // Analytics start only when a non-empty key is stored under preferences_FlurryId.
            if (!flurryKey.isEmpty()) {
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10)
                        .withLogLevel(Log.VERBOSE)
                        .build(this, flurryKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * attachBaseContext callback to wrap the context with Locale if it has any.
     *
     * @param baseContext
     *      please provide the baseContext
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        // The locale wrap happens before the base context is attached, so resource lookups through
        // the application use it. MultiDex then loads the secondary dex files before code in them
        // runs.
        super.attachBaseContext(LocaleHelper.wrapContext(baseContext));
        MultiDex.install(this);
    }


    /**
     * Provide complete applicaiton context
     *
     * @return application context
     */
    public static Context getAppContext() {
        return appContext;
    }


    /*
     * @see android.app.Application#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // triggered when the system configuration changed (user changed the
        // font size or other features)
        LocaleHelper.wrapContext(this);
    }


    /**
     * @see android.app.Application#onTerminate()
     *
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        // Drops the static context and resets the shared singletons so none of them keeps state
        // past termination.
        AppPreferences.getInstance().clearInstance();
        AuthManager.getInstance().resetInstance();
        TypefaceCache.getInstance().resetInstance();
        AssetDataLoader.getInstance().reset();

        appContext = null;
    }


}
