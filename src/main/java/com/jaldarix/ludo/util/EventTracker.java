/*
 * Exposes a static trackEvent call whose empty body ignores both arguments.
 */
package com.jaldarix.ludo.util;

public class EventTracker {

    public static void trackEvent(String action, String dataEnabled) {
    }
}
