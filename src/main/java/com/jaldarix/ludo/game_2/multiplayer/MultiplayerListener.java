/*
 * Callback contract a multiplayer host implements. Its methods report connection changes, joins,
 * received moves, turn changes, state updates, resets and game over; send state out through
 * sendState; and drive the screen through the loading, enabled, dialog, message and error calls.
 * getActivity gives callers the Activity to work with.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import android.app.Activity;

import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.ChallengeRoom;
import com.jaldarix.ludo.game_2.model.ChatEvent;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.game_2.model.PlayerTokens;

public interface MultiplayerListener {
    void applyPlayerState(PlayerTokens tokens);
    Activity getActivity();
    void onConnected();
    void onDisconnected();
    void onGameOver();
    void onMoveReceived(ChallengeRoom room);
    void onPlayerJoined(BoardState boardState, String term);
    void onReset();
    void onStateUpdate(GameResult result);
    void onTurnChanged(int nextTurn);
    void sendState(GameResult result);
    void setConnected(boolean isConnected);
    void setEnabled(boolean enabled);
    void setLoading(boolean isLoading);
    void showDialog(ChatEvent event, String title, String message, boolean isChallenge);
    void showError(String message);
    void showMessage(String message);
    void showTitledError(String title, String message);
    void showTitledMessage(String title, String message);
}
