/*
 * Callback that reports whether a setup step became ready or failed.
 */
package com.jaldarix.ludo.util;

public interface LifecycleCallback
{
    void onReady();
    void onFailed();
}
