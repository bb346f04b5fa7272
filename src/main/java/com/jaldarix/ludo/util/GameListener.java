/*
 * Declares what a game screen must provide to the game logic. One group of methods pushes events
 * to it: messages and errors, move and token results, player list and turn changes, start, end,
 * reset, pause and data updates. The other group asks it for data: player profiles and names,
 * locale, friend ids, game id, board, elapsed time, dice value, turn count and room config.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.model.PlayerProfile;

import java.util.List;
import java.util.Map;

public interface GameListener {

    void showMessage(String msg, boolean requestAction);

    void showError(String error);

    void onMoveResult(GameState result);

    void onPlayersUpdated(List<Player> players);

    void onTurnChanged(int playerIndex);

    void onGameStart();

    void onTokenMoved(BoardState move, boolean diceRolled, boolean showButton);

    /**
     * Returns the model.PlayerProfile type, not the data.PlayerProfile that AuthManager builds.
     */
    PlayerProfile getPlayerModel(String uid);

    String getPlayerName();

    void removePlayer(String senderId);

    void onGameEnd();

    void onReset();

    void onPause();

    void onDataUpdated(Map<String, Object> data, boolean saveData);

    String getAvatarUrl();

    String getNameFor(String key);

    String getLocale();

    String[] getFriendIdsFor(String key);

    String getGameId();

    GameResult getBoard();

    long getElapsedTime();

    int getDiceValue();

    int getTurnCount();

    BetRoom getConfig();
}
