package com.jaldarix.ludo.adapter.betroom;

import com.jaldarix.ludo.data.Player;

/**
 * Told which bet room (and its 0-based index) the player picked in the room picker.
 */
public interface BetRoomSelectListener {
    void onRoomSelected(Player betRoom, int selectedId);
}
