/*
 * Contract for logging analytics events, overloaded by the extra data each event carries.
 */
package com.jaldarix.ludo.util;

public interface AnalyticsTracker {

    void logEvent(String event, String category, String label, String value);

    void logEvent(String event, String param, String value);

    void logEvent(String event, int levelId, long userId);

}
