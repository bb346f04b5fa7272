// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK): the session is configured by the
// Builder and events are written to the log instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static volatile boolean logEnabled;
    private static volatile String apiKey;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.d(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters)
                    + (apiKey == null ? " (no session)" : ""));
        }
    }

    public static class Builder {
        private boolean logEnabled;
        private int logLevel = Log.WARN;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        /**
         * Ignored here; the real SDK reports uncaught exceptions when this is true.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        /**
         * Ignored here, unlike the real session timeout.
         */
        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            this.logLevel = level;
            return this;
        }

        public void build(Context context, String key) {
            FlurryAgent.apiKey = key;
            FlurryAgent.logEnabled = logEnabled && logLevel <= Log.DEBUG;
            Log.i(TAG, "session started for " + context.getPackageName());
        }
    }
}
