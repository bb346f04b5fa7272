/*
 * Declares four callbacks named after the start, pause, resume and stop lifecycle states.
 */
package com.jaldarix.ludo.util;

public interface StateListener {
    void onStart();

    void onPause();

    void onResume();

    void onStop();
}
