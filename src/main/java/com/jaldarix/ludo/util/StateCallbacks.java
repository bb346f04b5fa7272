/*
 * Three lifecycle hooks, start, stop and reset, for an implementer to react to.
 */
package com.jaldarix.ludo.util;

public interface StateCallbacks {
    void onStart();

    void onStop();

    void onReset();
}
