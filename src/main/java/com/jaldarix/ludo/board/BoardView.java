package com.jaldarix.ludo.board;

import android.app.Activity;

import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.ChatMessage2;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.game.SavedGame;

import java.util.List;

/**
 * Screen operations the board logic calls. getActivity exposes the hosting Activity for work that
 * needs an Android context.
 */
public interface BoardView {

    Activity getActivity();

    void dismissDialog();

    void finish();

    void showDice(int value);

    void showToken(DieConfig tokenView, int tokenIndex);

    /**
     * Moves a piece between two board positions given as ints.
     */
    void movePiece(int from, int to);

    void highlightArea(int width, int height, int dx, int dy);

    void clearBoard();

    /**
     * Both the message object and separate sender and text strings are passed; outgoing marks
     * messages sent from this device.
     */
    void showMessage(ChatMessage2 message, String from, String text, boolean outgoing);

    void showPlayerInfo(GameState player, String name, int targetRank, int trophies, int overlayOffset);

    void showDialog(PlayerSet dialogView);

    void showName(String name);

    void showLabel(String prefix, String value);

    void setPieceVisible(SavedGame token, boolean visible);

    void showToast(String message);

    void showStatus(String message);

    void showError(String message);

    void showWarning(String message);

    void showHint(String message);

    /**
     * Shows a message together with a label for an action.
     */
    void showNotice(String message, String actionLabel);

    void showAlert(String title, String message);

    void showPopup(String title, String message);

    void showTitled(String title, String message);

    void showResult(Details details);

    void showRankings(List<ProfileInfo> rankings);

    void showDetails(Details details);

    void showPlayers(CoinDistribution players);

    void setScore(int score);

    void setLoading(boolean loading);

    void setProgress(int progress);

    void hideLoading();

    void setRound(int round);

    void setCount(int count);

    void showOptions(CoinDistribution options);

    void resetViews();

    void setEnabled(boolean enabled);

    void setVisible(boolean visible);
}
