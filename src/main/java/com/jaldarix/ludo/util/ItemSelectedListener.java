/*
 * Callback reporting a chosen list position together with its SavedGame.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.game.SavedGame;

public interface ItemSelectedListener {
    void onItemSelected(int pos, SavedGame game);
}
