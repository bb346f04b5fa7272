/*
 * Defines the callbacks that a match screen implements to receive match events. They cover
 * matchmaking progress, board, dice and player updates, chat, animoji and gift messages, waiting
 * and end-of-match coin results, turn skips and timeouts, connection and voice state, exit, and
 * private and tournament room events. getActivity lets the implementer supply its host Activity.
 */
package com.jaldarix.ludo.board;

import android.app.Activity;

import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.game.ChatMessage2;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.game.SavedGame;

import java.util.List;

/**
 * Callbacks from OnlineMatchController (and its voice chat client) to the screen that runs the
 * online match.
 */
public interface BoardView {

    Activity getActivity();

    // voice chat connected (WebRtcCallClient state 2)
    void dismissDialog();

    // voice chat match failed (WebRtcCallClient.onMatchFailed)
    void setRound(int round);

    void setSyncing(boolean syncing);

    void onMatchState(int state);

    void onMatchStatus(int status);

    void onMatchRequestFailed(String message);

    void onSearchStarted();

    void onMatchingNode(DieConfig node, int playerCount);

    void onMatchingPlayers(List<ProfileInfo> players);

    void onOldMatchFound(SavedGame savedGame, boolean forceNew);

    /**
     * Delivers a board record together with a timer string, two separate dice values and a match
     * mode.
     */
    void onBoardUpdate(BoardRecord state, String timer, int dice, int matchMode, int dice2);

    void onDiceReceived(String dice, String timer);

    void onPlayersChanged(PlayerSet players);

    void onColors(int c1, int c2, int c3, int c4);

    void onChatReceived(String message, String key);

    void onPublicMessage(ChatMessage2 message, String name, String avatar, boolean isPublic);

    void onAnimojiReceived(String animoji, String key);

    void onGiftReceived(String gift, String key);

    void onBdChatReceived(String dialogue, String key);

    void onWaitingChanged(CoinDistribution waiting);

    void onMatchEnded(CoinDistribution result);

    /**
     * Receives two separate counters, a turn counter and a skipped counter.
     */
    void onTurnSkipped(int counter, int skippedCounter);

    void onTurnTimeUp(int counter);

    void onConnectionChanged(boolean connected);

    void onVoiceState(int state);

    void onVersionLead(String gameId);

    void onHostStarted();

    void onExit();

    void onExitResult(boolean success);

    void onRoomCreated(String roomKey);

    void onRoomJoined(String roomKey);

    void onRoomUpdated(Details details);

    void onRoomStarted(Details details);

    /**
     * Room failures arrive only as an integer code, without a message.
     */
    void onRoomError(int code);

    void onTournamentRoomCreated(String roomKey);

    void onTournamentRoomJoined(String roomKey);

    void onTournamentRoomFailed();
}
