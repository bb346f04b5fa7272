/*
 * Contract for logging events at several levels of detail, from a bare event type up to category,
 * action, label and mandatory flag, plus warnings and failures tagged by function.
 */
package com.jaldarix.ludo.util;

/**
 * Interface for event logging.
 */
public interface EventLogger
{
    void logEvent(String eventType);
    void logEventWithValue(String eventType, int value, long timeElapsed);
    void logEventWithParams(String eventType, String target, String action);
    void logEventFull(String eventType, String category, String action, String label, boolean mandatory);
    void logWarning(String function, String status, String message);
    void logFailure(String function, String reason, String error);
}
