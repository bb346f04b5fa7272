/*
 * Callback interface whose single method receives a GameConfig as the event.
 */
package com.jaldarix.ludo.game_2;

import com.jaldarix.ludo.data.GameConfig;

public interface GameListener {
    public void handleEvent(GameConfig event);
}
