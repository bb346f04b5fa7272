/*
 * Listener with two callbacks: one per message string, and onDone with no arguments.
 */
package com.jaldarix.ludo.util;

public interface MessageListener {

    void onMessage(String message);

    void onDone();
}
