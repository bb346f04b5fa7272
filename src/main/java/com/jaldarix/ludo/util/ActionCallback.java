/*
 * Callback contract with separate start and stop notifications.
 */
package com.jaldarix.ludo.util;

public interface ActionCallback
{
    void onStart();
    void onStop();
}
