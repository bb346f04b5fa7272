/*
 * Callback contract through which game events deliver the current game configuration.
 */
package com.jaldarix.ludo.listener;

import com.jaldarix.ludo.data.GameConfig;

public interface GameEventListener {
    void onEvent(final GameConfig config);
}
