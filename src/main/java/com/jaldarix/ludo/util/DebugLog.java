/*
 * Writes a debug-level log entry only while the app preferences report debug mode.
 */
package com.jaldarix.ludo.util;

import android.util.Log;

public class DebugLog {
    public static void log(String tag, String message) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Log.d(tag, message);
        }
    }
}
