/*
 * A singleton, created on first use, that starts Fabric with a Crashlytics kit and forwards
 * exceptions to it; any failure is printed instead of thrown, so crash handling can carry on.
 */
package com.jaldarix.ludo.crash;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Wrapper around Crashlytics crash reporting
 */

public class CrashReporter {
    static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }


    /**
     * This must run before recordException for Crashlytics to be set up; a failure here is only
     * printed.
     */
    public void init(Context context) {
        try {
            Fabric.with(context, new Crashlytics());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recordException(Throwable exception) {
        try {
            if (Fabric.isInitialized()) {
                Crashlytics crashlytics = Crashlytics.getInstance();
                Crashlytics.logException(exception);
            } else {
                Crashlytics crashlytics = Crashlytics.getInstance();
                Crashlytics.logException(exception);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
