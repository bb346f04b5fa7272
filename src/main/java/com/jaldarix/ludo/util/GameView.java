/*
 * Callback contract between game logic and the screen that shows it: board and piece updates,
 * where the animated variants take a runningForSelf flag, plus move and result display, dialogs,
 * messages and loading state. It also has queries for player, counts, mode, token and timing, and
 * controls for turns, pause, resume and stop. No behaviour is fixed here; each implementer decides
 * what the calls do.
 */
package com.jaldarix.ludo.util;

import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.model.Player;

import java.util.List;
import java.util.Map;

/**
 * View that holds only game-related callback methods
 */
public interface GameView {

    void refreshBoard();

    void setPosition(int position, int color);

    void setPositionAnimated(int position, int color, boolean runningForSelf);

    void showDialog(LudoGame game);

    /**
     * Takes model Players, unlike getCurrentPlayer, which returns the data-package Player type.
     */
    void showList(List<Player> players);

    void showData(Map<String, Object> map, boolean withPush);

    void showMove(PlayerTurn.TurnState turnState);

    void showMoveAnimated(PlayerTurn.TurnState lastMove, boolean runningForSelf);

    /**
     * Shares its flags, colour and name parameters with showResult, which takes a BoardRecord
     * instead of a turn state.
     */
    void showMoveResult(PlayerTurn.TurnState lastMove, boolean runningForSelf, boolean runningForPair, int color, String name);

    void showResult(BoardRecord state, boolean runningForSelf, boolean runningForPair, int color, String name);

    void showMessage(String message, boolean shouldFail);

    void showMessageWithTitle(String message, boolean shouldFail, String title);

    String[] getStringArray(String key);

    void hideLoading();

    void setStatus(String status);

    Account getGame(String token);

    void clearState();

    void dismissDialog();

    void showError(String message);

    String getPlayerName();

    String getKeyValue(String key);

    String getLabel();

    void setLabel(String label);

    com.jaldarix.ludo.data.Player getCurrentPlayer();

    void setCurrentPlayer(String name);

    int getCount();

    int getCountFor(String next);

    CoinDistribution getMode();

    long getElapsedTime();

    String getTitle();

    String getSubtitle();

    int getTurn();

    void startTurn();

    void endTurn();

    void pause();

    boolean isRunning();

    void resume();

    boolean isFinished();

    void stop();

    boolean isLocked();

    String getToken();

    boolean isAutoPlay();

    boolean isSpectator();

    boolean isOnlineGame();

    void requestNewGame();
}
