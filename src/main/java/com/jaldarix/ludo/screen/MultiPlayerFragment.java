/*
 * Runs one online Ludo match screen. It reads the launch arguments, creates an
 * OnlineMatchController, and then starts one of four flows: a random search, a private challenge
 * room, a team-up room, or a reconnect to a saved match. The controller reports progress through
 * matchListener, which this fragment turns into dialogs, child screens in gameViewHolder and
 * back-stack navigation. Moves, dice, chat and gifts from the board flow back through
 * gameViewCallback to the controller. Events that arrive while the fragment cannot change its UI
 * are held in pending flags and replayed in onStart or onResume.
 */
package com.jaldarix.ludo.screen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.GameExitDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.board.BoardView;
import com.jaldarix.ludo.board.OnlineMatchController;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.ChatMessage2;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.model.Player.Color;
import com.jaldarix.ludo.signalling.AudioRouteReceiver;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiPlayerFragment extends Fragment {

    /**
     * Last gift string received for player keys p2 to p4; gift1 holds p1. The stored value lets
     * repeats be dropped and is the comparison point for buildGameFlag's tagging. All four travel
     * through the saved-state bundle as gf1 to gf4.
     */
    private String gift2;
    private String gift3;
    private String gift4;
    /**
     * Set together with pendingStage when showGameStage runs while the UI cannot change. Only the
     * latest stage is kept, and onStart replays it and clears the flag.
     */
    private boolean stagePending;
    private int pendingStage;
    private ExitDialog reconnectDialog;
    /**
     * A new receiver is created and registered for headset plug broadcasts in every onStart, and
     * onStop unregisters it.
     */
    private AudioRouteReceiver headsetReceiver;
    private boolean goldRoom;
    private ExitDialog errorDialog;
    /**
     * Id read from the "cPId" argument. After a private room is created or joined, notifyBetRoom
     * sends this id a room invite.
     */
    private String cpId;
    /**
     * Set true only on a fresh launch with no saved state. The first board update with more than
     * one player logs the start analytics and then clears it, so a recreated fragment logs no
     * start.
     */
    private boolean gameStartPending;
    private Details challengeRoom;
    /**
     * Set when a room failure arrives while the fragment cannot pop the back stack. onResume then
     * shows the error dialog, and dismissAll skips leaving the room while it is set.
     */
    private boolean roomErrorPending;
    private boolean stopped;
    private boolean contestEventLogged;
    /**
     * Holds a player snapshot that arrived before the board existed. showGameFragment replays it
     * only when pendingMatchId equals the controller's current game id, so a snapshot from another
     * match is ignored.
     */
    private PlayerSet pendingSnapshot;
    private String pendingMatchId;
    /**
     * Lobby status from onMatchingNode. It is passed to the board with lobbyPlayerCount and
     * lobbyEntries for random matches.
     */
    private DieConfig matchmakingStatus;
    /**
     * Player count shown in the lobby: 2 or 4, set from the lobby name or from the controller's
     * onMatchingNode value.
     */
    private int lobbyPlayerCount;
    /**
     * True after onViewCreated, onStart and onResume, and false once onSaveInstanceState runs.
     * Most UI steps (dialogs, board creation, back-stack pops) check it and defer or skip while it
     * is false.
     */
    private boolean isActive;
    /**
     * Comes from the arguments. For non-challenge launches, showGameFragment also sets it when the
     * controller reports game mode 1.
     */
    private boolean challengeMode;
    private boolean teamupMode;
    /**
     * A value of 0 takes the creator path in startChallenge and startTeamup. Any other value joins
     * the room named by the roomId argument.
     */
    private int challengeAction;
    /**
     * Only one of gameFragment and waitingFragment is referenced after a swap: showWaitingFragment
     * nulls gameFragment, and showGameFragment nulls waitingFragment.
     */
    private GameFragment2 gameFragment;
    private OnlineMatchController gameController;
    private GameFragment loadingController;
    private String lobbyName;
    private ProgressDialog loadingDialog;
    private Player betRoom;
    /**
     * Room id from the arguments, default 1. It is replaced by the controller's bet key once a
     * room is joined.
     */
    private int betRoomId;
    /**
     * Match id from the "mathId" argument. It is checked against the saved color string and
     * recorded as the last requested match.
     */
    private String mathId;
    /**
     * Last chat message per slot m1 to m4. The stored value lets an identical incoming message be
     * dropped and is restored from the bundle keys m1 to m4.
     */
    private String message1;
    private String message2;
    private String message3;
    private String message4;
    private QuickMatchFragment waitingFragment;
    private GameExitDialog exitDialog;
    /**
     * Set to 1 when a search, room create or room join is sent, and to 4 when the match is ready.
     * searchTimeoutTask fires only while it is below 3.
     */
    private int searchStage;
    private ExitDialog timeoutDialog;
    /**
     * Saved as its enum ordinal and restored through colorForIndex. showGameOver compares it with
     * the winner's color.
     */
    private Color playerColor;
    private boolean localPlayInProgress;
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Last board-chat string per player key p1 to p4. It is used to drop repeats and for
     * tagBoardPlayer, and is restored from bd1 to bd4.
     */
    private String boardChat1;
    private String boardChat2;
    private String boardChat3;
    private String boardChat4;
    private boolean teamupCreator;
    /**
     * Set when the team-up room is created while the fragment is inactive. onResume then shows the
     * invite screen.
     */
    private boolean teamupRoomPending;
    private List<ProfileInfo> lobbyEntries;
    /**
     * Set when onSearchStarted arrives without a context. onResume replays that handler.
     */
    private boolean searchStartPending;
    private boolean matchFailedPending;
    private String matchFailedMessage;
    /**
     * Set in onStop while a game id exists. onStart then resumes the board and reconnects the
     * controller.
     */
    private boolean resumePending;
    /**
     * Milliseconds when the search timer last started. onBoardUpdate subtracts it to log seconds
     * to a match, and a value of 0 skips that log.
     */
    private long searchStartTime;
    /**
     * Search timeout in milliseconds, 32000 on a fresh launch. A recreated fragment takes the
     * board's remaining countdown instead, so the timer does not restart from the full 32 seconds.
     */
    private long searchTime;
    private Handler timeoutHandler;
    /**
     * Last animoji string per slot m1 to m4, read back by player key p1 to p4. It is used to drop
     * repeats and for tagAltPlayer, and is restored from am1 to am4.
     */
    private String animoji1;
    private String animoji2;
    private String animoji3;
    private String animoji4;
    private String gift1;

    /**
     * Callback handed to the board and the invite screen. Most methods forward moves, dice, chat,
     * animoji, gifts and timer control to gameController and do nothing while it is null. The
     * readers return null, 0, -1, false or an empty string when there is no controller, as each
     * method shows.
     */
    private GameView gameViewCallback = new GameView() {
        @Override
        public void showList(List<com.jaldarix.ludo.model.Player> players) {
            // Game over navigates to another screen, so it runs only while the fragment is
            // attached and visible and its activity is not finishing.
            if (getContext() != null && isAdded() && isVisible() && !getActivity().isFinishing()) {
                showGameOver(players);
            }
        }

        @Override
        public void refreshBoard() {
            if (getContext() != null && isAdded() && isVisible() && !getActivity().isFinishing()) {
                finishGame();
            }
        }

        @Override
        public void clearState() {
            // Board exit runs only while active. handleExitRequest then chooses between a confirm
            // dialog, a wait toast or an early room leave.
            if (getContext() != null && isAdded() && isActive) {
                handleExitRequest();
            }
        }

        @Override
        public void showDialog(LudoGame game) {
            // Stage 6 is not 5, so the progress dialog shows the connection text before the
            // private room starts.
            if (gameController != null) {
                showLoadingDialog(6);
                gameController.startPrivateRoom();
            }
        }

        @Override
        public void showResult(BoardRecord state, boolean isVoice, boolean showXp, int stage, String key) {
            if (gameController != null && state != null) {
                gameController.sendMove(state, isVoice, showXp, stage, key);
            }
        }

        @Override
        public void setPosition(int position, int index) {
            if (gameController != null) {
                gameController.sendDice(position, index);
            }
        }

        @Override
        public void dismissDialog() {
            // Tells the activity the match was left and clears the saved game id and JSON, so
            // reconnectSavedGame finds nothing afterwards. It then leaves without a confirm
            // dialog.
            if (getActivity() != null && isAdded()) {
                ((MainActivity) getActivity()).onMatchLeft(gameController.getGameId());
                AppPreferences.getInstance().setLastGameId(null);
                AppPreferences.getInstance().setSavedGameJson(null);
                leaveGame(false);
            }
        }

        @Override
        public String getPlayerName() {
            return gameController.getLocalPlayer();
        }

        @Override
        public String[] getStringArray(String playerId) {
            return gameController != null ? gameController.getPlayerInfo(playerId) : null;
        }

        @Override
        public void setStatus(String label) {
            if (gameController != null) {
                gameController.sendChat(tagMapPlayer(label));
            }
        }

        @Override
        public Account getGame(String playerId) {
            return gameController != null ? gameController.getAccount(playerId) : null;
        }

        @Override
        public String getLabel() {
            return gameController == null ? "" : gameController.getRoomKey();
        }

        @Override
        public Player getCurrentPlayer() {
            return getCurrentBetRoom();
        }

        @Override
        public int getCount() {
            // Adds the waiting state's four getC values; for example 10, 20, 0 and 5 give 35.
            // Returns 0 when there is no controller or no state.
            return gameController != null && gameController.getWaitingState() != null
                    ? sumPoints(gameController.getWaitingState()) : 0;
        }

        @Override
        public CoinDistribution getMode() {
            return gameController != null ? gameController.getWaitingState() : null;
        }

        @Override
        public void showMessage(String peerId, boolean appendMode) {
            if (gameController != null) {
                gameController.sendPublicMessage(peerId, appendMode);
            }
        }

        @Override
        public void showError(String errorMessage) {
            if (getContext() != null) {
                notifyBetRoom(errorMessage);
            }
        }

        @Override
        public long getElapsedTime() {
            // Returns the getE() value of the room found for the controller's bet key, or 0 when
            // no room is found.
            return getBetAmount();
        }

        @Override
        public String getTitle() {
            return gameController != null ? gameController.getGameId() : null;
        }

        @Override
        public String getKeyValue(String playerId) {
            return gameController != null ? gameController.getPlayerName(playerId) : null;
        }

        @Override
        public String getSubtitle() {
            return gameController != null ? gameController.getServerId() : "";
        }

        @Override
        public int getTurn() {
            return gameController != null ? gameController.getGameMode() : -1;
        }

        @Override
        public void startTurn() {
            if (gameController != null) {
                gameController.validateSession();
            }
        }

        @Override
        public void endTurn() {
            if (gameController != null) {
                gameController.stopTurnTimer();
                gameController.restartTurnTimer();
            }
        }

        @Override
        public void pause() {
            // Only cancels the search timeout; nothing is sent to the controller.
            cancelSearchTimer();
        }

        @Override
        public void setLabel(String playerId) {
            if (gameController != null) {
                // Before sending, tagAltPlayer adds "~" when this animoji repeats the untagged one
                // last stored for the local player's key.
                gameController.sendAnimoji(tagAltPlayer(playerId));
            }
        }

        @Override
        public void showMessageWithTitle(String gameId, boolean isPool, String gameType) {
            if (gameController != null) {
                // The gift goes out as gameId#1 or 0#gameType and is tagged like the other sent
                // strings; see buildGameFlag.
                gameController.sendGift(buildGameFlag(gameId, isPool, gameType));
            }
        }

        @Override
        public boolean isRunning() {
            return reconnectAllowed;
        }

        @Override
        public void showMoveResult(PlayerTurn.TurnState state, boolean isVoice, boolean showXp, int stage, String key) {
            if (gameController != null && state != null) {
                gameController.sendTurnMove(state, isVoice, showXp, stage, key);
            }
        }

        @Override
        public void showMove(PlayerTurn.TurnState state) {
            if (gameController != null && state != null) {
                gameController.sendNextDice(state);
            }
        }

        @Override
        public void resume() {
            if (gameController != null) {
                gameController.markOnline();
            }
        }

        @Override
        public boolean isFinished() {
            if (gameController != null) {
                return gameController.hasPlayerSlot();
            }
            return false;
        }

        @Override
        public void stop() {
            if (gameController != null) {
                gameController.toggleCallMute();
            }
        }

        @Override
        public boolean isLocked() {
            if (gameController != null) {
                return gameController.isGoEnabled();
            }
            return false;
        }

        @Override
        public void setCurrentPlayer(String playerId) {
            if (gameController != null) {
                // Before sending, tagBoardPlayer tags a repeated board chat so receivers still
                // treat it as new.
                gameController.sendBdChat(tagBoardPlayer(playerId));
            }
        }

        @Override
        public int getCountFor(String playerId) {
            if (gameController != null) {
                return gameController.getColor(playerId);
            }
            return 0;
        }

        @Override
        public void setPositionAnimated(int diceValue, int vibrate, boolean isAnimated) {
            if (gameController != null) {
                gameController.sendDiceState(diceValue, vibrate, isAnimated);
            }
        }

        @Override
        public void showMoveAnimated(PlayerTurn.TurnState state, boolean isAnimated) {
            if (gameController != null) {
                gameController.sendBonusCommand(state, isAnimated);
            }
        }

        @Override
        public String getToken() {
            return gameController == null ? null : gameController.getDebugLog();
        }

        @Override
        public void showData(Map<String, Object> data, boolean isPending) {
        }

        @Override
        public void hideLoading() {
        }

        // Auto play is on for the seat the match gave an auto-play slot.
        @Override
        public boolean isAutoPlay() {
            return gameController != null && gameController.hasPlayerSlot();
        }

        // A player whose seat no longer plays (left or finished) only watches.
        @Override
        public boolean isSpectator() {
            return gameController != null && !gameController.isStillPlaying();
        }

        @Override
        public boolean isOnlineGame() {
            return true;
        }

        @Override
        public void requestNewGame() {
            // A new search picks a fresh random color, so the seat color can differ from the
            // previous game.
            if (getContext() != null && isAdded() && isActive) {
                startSearchWithRandomColor();
            }
        }
    };
    private Boolean reconnectAllowed = true;
    /**
     * Starts at -100 until a state is known. startRandomMatch sets 0, onMatchState stores
     * controller values, and onBoardUpdate sets 100. handleExitRequest allows an early
     * private-room leave only while it is 0 or less.
     */
    private int matchState = -100;
    /**
     * Receives controller events. Handlers change the UI only when the fragment has a context and
     * is added, and many also require isActive. Otherwise they set a pending flag that onStart or
     * onResume replays later.
     */
    private BoardView matchListener = new BoardView() {
        @Override
        public void onTournamentRoomCreated(String roomId) {
            // While inactive, teamupRoomPending makes onResume show the invite screen later.
            if (getContext() != null && isActive) {
                showTeamupRoom();
                dismissLoadingDialog();
            } else {
                teamupRoomPending = true;
            }
        }

        @Override
        public void onTournamentRoomJoined(String roomId) {
            Log.e("friendsMode", "joined roomId : " + roomId);
            // The bet key is read after joining, so betRoom reflects the room actually joined
            // rather than the launch argument.
            betRoomId = gameController.getBetKey();
            betRoom = getCurrentBetRoom();
            showGameStage(0);
            // Arms the search timeout, which fires only while no game id exists and searchStage is
            // below 3.
            startSearchTimer();
            if (getContext() != null && isActive) {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onTournamentRoomFailed() {
            if (getContext() != null) {
                dismissLoadingDialog();
                dismissTimeoutDialog();
            }
            // Popping the back stack needs an active fragment. Otherwise roomErrorPending defers
            // this to the error dialog in onResume.
            if (getActivity() != null && getContext() != null && isAdded() && isActive) {
                popToMultiPlayerScreen();
            } else {
                roomErrorPending = true;
            }
        }

        @Override
        public void onHostStarted() {
            showGameStage(0);
            // The timer starts only once the board exists, which showGameStage(0) creates when the
            // fragment is active.
            if (gameFragment != null) {
                startSearchTimer();
                if (getContext() != null && isActive) {
                    dismissLoadingDialog();
                }
            }
        }

        @Override
        public void onRoomUpdated(Details room) {
            if (gameFragment != null) {
                gameFragment.onRoomUpdated(room);
            }
        }

        @Override
        public void onColors(int first, int second, int third, int fourth) {
            if (gameFragment != null) {
                gameFragment.updateBadges(first, second, third, fourth);
            }
        }

        @Override
        public void onVoiceState(int seat) {
            if (gameFragment != null) {
                gameFragment.setVoiceChatState(seat);
            }
        }

        @Override
        public void onMatchingPlayers(List<ProfileInfo> entries) {
            lobbyEntries = entries;
            // Only the exact name "lobby4" gives 4 here; any other lobby name gives 2.
            lobbyPlayerCount = lobbyName != null && lobbyName.equals("lobby4") ? 4 : 2;
            showGameStage(0);
        }

        @Override
        public void onRoomCreated(String roomId) {
            Log.e("friendsMode", "created roomId : " + roomId);
            // notifyBetRoom skips the invite when cpId or the room key is empty, or when the bet
            // room's getE() is not positive.
            notifyBetRoom(cpId);
            showGameStage(0);
            if (getContext() != null && isActive) {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onRoomJoined(String roomId) {
            Log.e("friendsMode", "joined roomId : " + roomId);
            betRoomId = gameController.getBetKey();
            betRoom = getCurrentBetRoom();
            showGameStage(0);
            notifyBetRoom(cpId);
            if (getContext() != null && isActive) {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onMatchStatus(int status) {
            if (getContext() != null && isAdded()) {
                gameController.clearSavedRoom();
                // Game mode 3 marks a team-up match. The board gets the flag before any stage
                // change below.
                teamupMode = gameController.getGameMode() == 3;
                if (gameFragment != null) {
                    gameFragment.setTeamFlags(teamupMode, false);
                }
                // Status 2 means the match is ready. The color is saved as ordinal###gameId; for
                // example, ordinal 2 with game id abc gives 2###abc, which onViewCreated splits to
                // restore the same color. Statuses 0 and 1 show waiting (stage 6 in challenge
                // mode), status 3 fails the match, and other values change nothing.
                if (status == 2) {
                    AppPreferences.getInstance().setMatchColor(playerColor.ordinal() + "###" + gameController.getGameId());
                    if (gameFragment != null) {
                        gameFragment.setCountdownText(R.string.preparingBoard);
                    }
                    showGameStage(4);
                } else if (status != 0 && status != 1) {
                    if (status == 3) {
                        ToastManager.getInstance().showMessage(getString(R.string.matchFailed), true);
                        if (gameController != null) {
                            // The match is exited on the server before the controller is released
                            // and the menu shown.
                            gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                        }
                        exitToMenu(true);
                    }
                } else if (getContext() != null && isAdded() && isActive) {
                    if (!challengeMode) {
                        dismissTimeoutDialog();
                        showWaitingFragment(1);
                    } else {
                        showGameStage(6);
                    }
                }
            }
        }

        @Override
        public void onBoardUpdate(BoardRecord state, String key, int first, int second, int third) {
            // Any board update marks the match as started (100), which blocks the early-leave path
            // in handleExitRequest until onMatchState overwrites it.
            matchState = 100;
            if (getContext() != null && isAdded()) {
                gameController.clearSavedRoom();
                if (state != null && gameFragment != null) {
                    dismissLoadingDialog();
                    dismissTimeoutDialog();
                    // getRoomVariant is used as the player count. With 1 or fewer, the match is
                    // exited and released and the time sync is switched back before going to the
                    // menu.
                    int playerCount = gameController.getRoomVariant();
                    if (playerCount > 1) {
                        gameFragment.applyGameState(state, key, gameController.getLocalPlayer(), playerCount,
                                gameStartPending, first, second, third);
                        // On the first board after a fresh start, analytics are logged once.
                        // logGameStart also skips a match id it has already logged.
                        if (gameStartPending) {
                            logGameStarted();
                            Player room = getCurrentBetRoom();
                            Account account = AppPreferences.getInstance().getUserStats();
                            if (account != null) {
                                // Random matches take the bet from the launch bet room first, then
                                // the controller's room. Challenges take it from the room found by
                                // betRoomId first, then the launch room, and fall back to 0.
                                if (!challengeMode) {
                                    logGameStart(gameController.getGameMode(), account.getC(), gameController.getGameId(),
                                            betRoom != null ? betRoom.getE() : room != null ? room.getE() : 0L, playerCount);
                                } else {
                                    room = findBetRoom(betRoomId);
                                    logGameStart(gameController.getGameMode(), account.getC(), gameController.getGameId(),
                                            room != null ? room.getE() : betRoom != null ? betRoom.getE() : 0L, playerCount);
                                }
                                // A searchStartTime of 0 means no timer ran, so no time-to-match
                                // is logged. For example, 12,345 ms since the search began logs 12
                                // seconds.
                                if (!challengeMode && searchStartTime > 0L) {
                                    long elapsed = System.currentTimeMillis() - searchStartTime;
                                    long bet;
                                    if (betRoom != null) {
                                        bet = betRoom.getE();
                                    } else if (room == null) {
                                        bet = 0L;
                                    } else {
                                        bet = room.getE();
                                    }
                                    logMatchRequest(account.getC(), bet, true, (int) (elapsed / 1000L), playerCount);
                                }
                            }
                            LudoUtils.saveMatch(getContext(), gameController.getGameId(), gameController.getGameId());
                        }
                        // Cleared after the first playable state, so later updates never log the
                        // start again.
                        gameStartPending = false;
                    } else {
                        if (gameController != null) {
                            gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                            gameController.release();
                            gameController.switchTimeSync(((MainActivity) getActivity()).getDatabase());
                        }
                        exitToMenu(true);
                    }
                }
            }
        }

        @Override
        public void onMatchEnded(CoinDistribution coins) {
            if (getContext() != null && isAdded()) {
                if (gameFragment != null) {
                    // With a board, coin results go to it; without one, the game-over flow runs
                    // directly.
                    gameFragment.onCoinsDistributed(coins);
                    logGameCompleted();
                } else {
                    finishGame();
                }
            }
        }

        @Override
        public void onDiceReceived(String playerId, String message) {
            if (getContext() != null && isAdded() && gameFragment != null) {
                gameFragment.onRollResult(playerId, message);
            }
        }

        @Override
        public void onWaitingChanged(CoinDistribution coins) {
            if (getContext() != null && isAdded() && gameFragment != null) {
                gameFragment.applyRoomState(coins);
            }
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            if (gameFragment != null) {
                gameFragment.onConnectionChanged(connected);
            }
        }

        @Override
        public void setSyncing(boolean syncing) {
            if (getContext() != null && isAdded()) {
                if (syncing) {
                    // Stage 5 gives the sync message instead of the connection message.
                    showLoadingDialog(5);
                } else {
                    dismissLoadingDialog();
                }
            }
        }

        @Override
        public void onPlayersChanged(PlayerSet snapshot) {
            if (getContext() != null && isAdded()) {
                if (gameFragment != null) {
                    gameFragment.onGameUpdate(snapshot);
                } else {
                    // Kept until a board exists for the same game id; see pendingSnapshot.
                    pendingSnapshot = snapshot;
                    pendingMatchId = gameController.getGameId();
                }
            }
        }

        @Override
        public void onExit() {
            if (getContext() != null && isAdded() && isActive) {
                dismissLoadingDialog();
                // The saved game is cleared before exiting, so no reconnect is offered.
                // exitToMenu(false) does not release the controller.
                AppPreferences.getInstance().setLastGameId(null);
                AppPreferences.getInstance().setSavedGameJson(null);
                if (gameController != null) {
                    gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                }
                exitToMenu(false);
            }
        }

        @Override
        public void onChatReceived(String message, String slot) {
            if (getContext() != null && isAdded()) {
                // Slot m1 to m4 becomes key p1 to p4. A message equal to the one last stored for
                // that key is dropped, while a "~"-tagged repeat differs and is shown. Only the
                // text before "~" is displayed, so "hi~" shows "hi".
                String playerKey = toPlayerKey(slot);
                if (!message.equals(getMessage(playerKey))) {
                    saveMessage(message, slot);
                    if (gameFragment != null) {
                        gameFragment.showPlayerMessage(message.split("~")[0], playerKey);
                    }
                }
            }
        }

        @Override
        public Activity getActivity() {
            return MultiPlayerFragment.this.getActivity();
        }

        @Override
        public void onRoomStarted(Details room) {
            challengeRoom = room;
            showGameStage(0);
        }

        @Override
        public void onRoomError(int code) {
            if (getContext() != null) {
                // Codes 1 to 5 each show a toast, and other codes are silent. The dialogs close
                // either way.
                switch (code) {
                    case 1:
                        ToastManager.getInstance().showMessage(getString(R.string.roomFull), false);
                        break;
                    case 2:
                        ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                        break;
                    case 3:
                        ToastManager.getInstance().showMessage(getString(R.string.roomVersionCheck), false);
                        break;
                    case 4:
                        ToastManager.getInstance().showMessage(getString(R.string.failedToCreateRoom), false);
                        break;
                    case 5:
                        ToastManager.getInstance().showMessage(getString(R.string.failedToJoin), false);
                        break;
                    default:
                        break;
                }
                dismissLoadingDialog();
                dismissTimeoutDialog();
            }
            // As in onTournamentRoomFailed: pop now if active, otherwise defer through
            // roomErrorPending.
            if (getActivity() != null && getContext() != null && isAdded() && isActive) {
                popToMultiPlayerScreen();
            } else {
                roomErrorPending = true;
            }
        }

        @Override
        public void onPublicMessage(ChatMessage2 chatMessage, String sender, String text, boolean own) {
            if (gameFragment != null) {
                gameFragment.onChatMessage(chatMessage, sender, text, own);
            }
        }

        @Override
        public void onExitResult(boolean success) {
            // On success: clear the saved game, drop listeners, put the database online and switch
            // the time sync, then navigate back. On failure only the loading dialog is hidden.
            if (success) {
                AppPreferences.getInstance().setLastGameId(null);
                if (getContext() != null) {
                    if (gameController != null) {
                        gameController.removeGameListeners();
                        if (getActivity() != null) {
                            AppPreferences.getInstance().setSavedGameJson(null);
                            DatabaseReference database = ((MainActivity) getActivity()).getDatabase();
                            if (database != null) {
                                database.getDatabase().goOnline();
                                gameController.switchTimeSync(database);
                            }
                        }
                    }
                    returnToPreviousScreen();
                }
            } else if (getContext() != null) {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onSearchStarted() {
            // Without a context, onResume replays this handler through searchStartPending.
            if (getContext() != null) {
                startSearchTimer();
                showGameStage(0);
                if (getContext() != null && isActive) {
                    dismissLoadingDialog();
                }
            } else {
                searchStartPending = true;
            }
        }

        @Override
        public void onMatchRequestFailed(String message) {
            // While inactive, the message is kept and shown in the timeout dialog on the next
            // onResume.
            if (getContext() != null && isActive) {
                showSearchTimeout(message);
            } else {
                matchFailedMessage = message;
                matchFailedPending = true;
            }
        }

        @Override
        public void onMatchingNode(DieConfig status, int playerCount) {
            matchmakingStatus = status;
            lobbyPlayerCount = playerCount;
            showGameStage(0);
        }

        @Override
        public void onMatchState(int state) {
            // Stored before the toasts, so the saved-state bundle and the board both see the
            // latest value.
            matchState = state;
            if (getContext() != null) {
                switch (state) {
                    case -3:
                        ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
                        break;
                    case -2:
                        ToastManager.getInstance().showMessage(getString(R.string.connectionFailed), false);
                        break;
                    case -1:
                        ToastManager.getInstance().showMessage(getString(R.string.notAuthenticated), false);
                        break;
                    default:
                        break;
                }
            }
            if (gameFragment != null) {
                gameFragment.setConnectionState(state);
            }
        }

        @Override
        public void onAnimojiReceived(String animoji, String slot) {
            if (getContext() != null && isAdded()) {
                String playerKey = toPlayerKey(slot);
                if (!animoji.equals(getAnimoji(playerKey))) {
                    saveAnimoji(animoji, slot);
                    if (gameFragment != null) {
                        gameFragment.onMoveReceived(animoji.split("~")[0], playerKey);
                    }
                }
            }
        }

        @Override
        public void onGiftReceived(String gift, String playerKey) {
            if (getContext() != null && isAdded() && !gift.equals(getGift(playerKey))) {
                saveGift(gift, playerKey);
                if (gameFragment != null) {
                    gameFragment.onGiftEvent(gift.split("~")[0], playerKey);
                }
            }
        }

        @Override
        public void onOldMatchFound(SavedGame savedGame, boolean forceNew) {
            if (getContext() != null && savedGame != null) {
                // Saved as JSON in preferences, which reconnectSavedGame reads back before calling
                // reconnect.
                AppPreferences.getInstance().setSavedGameJson(new Gson().toJson(savedGame));
                try {
                    dismissLoadingDialog();
                    showReconnectDialog(savedGame, forceNew);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onTurnSkipped(int player, int value) {
            if (gameFragment != null) {
                gameFragment.setCurrentPlayer(player, value);
            }
        }

        @Override
        public void onTurnTimeUp(int seconds) {
            if (gameFragment != null) {
                gameFragment.onTimeUp(seconds, false);
            }
        }

        @Override
        public void dismissDialog() {
            if (gameFragment != null) {
                gameFragment.refreshBoard();
            }
        }

        // Voice chat could not be matched: shown like a connection without the mic.
        @Override
        public void setRound(int round) {
            onVoiceState(round);
        }

        @Override
        public void onVersionLead(String info) {
            if (gameFragment != null) {
                gameFragment.showPlayerMessage(info);
            }
        }

        @Override
        public void onBdChatReceived(String chat, String slot) {
            if (getContext() != null && isAdded()) {
                String playerKey = toPlayerKey(slot);
                if (!chat.equals(getBoardChat(playerKey))) {
                    saveBoardChat(chat, playerKey);
                    if (gameFragment != null) {
                        gameFragment.showBubble(chat.split("~")[0], playerKey);
                    }
                }
            }
        }
    };
    /**
     * Registered with the activity in onViewCreated. Each result string is shown on the board as a
     * player message.
     */
    private BaseLudoActivity.ResultCallback mainActivityListener = new BaseLudoActivity.ResultCallback() {
        @Override
        public void onResult(String result) {
            if (getContext() != null) {
                forwardToGame(result);
            }
        }
    };
    private Runnable searchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Fires only with a context, while searchStage is below 3 and the controller has no
            // game id. A match that started or reached stage 4 therefore never shows a timeout.
            if (getContext() != null && searchStage < 3 && gameController != null && gameController.getGameId() == null) {
                showSearchTimeout(null);
            }
        }
    };

    // A trailing "~" marks a repeat of the last value so receivers still see it as new.
    private String tagBoardPlayer(String label) {
        if (gameController != null) {
            // For example, if the stored value is "gg" and the label is "gg", this returns "gg~".
            // If the stored value is already "gg~", a new "gg" goes out untagged, so repeated
            // sends alternate.
            String last = getBoardChat(gameController.getLocalPlayer());
            if (last == null) {
                return label;
            }
            if (last.contains("~")) {
                return label;
            }
            if (label.equals(last)) {
                return label + "~";
            }
            return label;
        }
        return label;
    }

    private long getBetAmount() {
        if (gameController != null) {
            gameController.getBetKey();
            // Returns the getE() value of the room matching the controller's bet key, or 0 when
            // there is no controller or no such room.
            Player room = getCurrentBetRoom();
            if (room != null) {
                return room.getE();
            }
        }
        return 0L;
    }

    private int sumPoints(CoinDistribution coinDistribution) {
        return coinDistribution.getC1() + coinDistribution.getC2() + coinDistribution.getC3() + coinDistribution.getC4();
    }

    private void notifyBetRoom(String playerId) {
        // The invite needs a non-empty player id and room key; the bet room must also exist with a
        // positive getE().
        if (playerId != null && !playerId.isEmpty() && gameController.getRoomKey() != null
                && !gameController.getRoomKey().isEmpty()) {
            Player room = getCurrentBetRoom();
            if (room != null) {
                long bet = room.getE();
                // The invite goes through the activity with the room key, the bet and the team-up
                // flag.
                if (bet > 0L && getActivity() != null) {
                    ((MainActivity) getActivity()).sendRoomInvite(new String[]{playerId}, gameController.getRoomKey(), bet, teamupMode);
                }
            }
        }
    }

    private void showGameStage(int stage) {
        // The stage value matters only when it is 4: dialogs close, the challenge content event is
        // logged at most once, and searchStage becomes 4. Every stage then shows or refreshes the
        // board. While inactive, the stage is remembered for onStart.
        if (getContext() != null && isAdded() && isActive) {
            if (stage == 4) {
                dismissLoadingDialog();
                dismissTimeoutDialog();
                if (challengeMode && !contestEventLogged) {
                    contestEventLogged = true;
                    logSelectContent(gameController.getGameMode() + 1);
                }
                searchStage = 4;
            }
            showGameFragment(playerColor, false);
        } else {
            stagePending = true;
            pendingStage = stage;
        }
    }

    private void exitToMenu(boolean clearMatch) {
        if (getActivity() != null) {
            if (gameController != null) {
                // With clearMatch true the controller is released first. Listeners are always
                // removed, and the database is put online with the time sync switched to it.
                if (clearMatch) {
                    gameController.release();
                }
                gameController.removeGameListeners();
                if (getActivity() != null) {
                    DatabaseReference database = ((MainActivity) getActivity()).getDatabase();
                    if (database != null) {
                        database.getDatabase().goOnline();
                        gameController.switchTimeSync(database);
                    }
                }
            }
            returnToPreviousScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_multi_player, group, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        isActive = true;
        // The arguments must hold a "data" JSON string. A parse error is printed, and the defaults
        // stay in place.
        String data = getArguments().getString("data");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).attachHomeListener(mainActivityListener);
        }
        String roomId = null;
        String matchId = null;
        int audioState = 0;
        try {
            JSONObject object = new JSONObject(data);
            // Missing keys fall back to lobby2, audio state 0, bet room id 1 and false mode flags.
            lobbyName = object.optString("lobbyName", "lobby2");
            audioState = object.optInt("audio_state", 0);
            String betRoomJson = object.optString("betRoom", null);
            if (betRoomJson != null) {
                betRoom = new Gson().fromJson(betRoomJson, Player.class);
            }
            betRoomId = object.optInt("betRoomId", 1);
            challengeMode = object.optBoolean("challenge_mode", false);
            teamupMode = object.optBoolean("teamup_mode", false);
            challengeAction = object.optInt("challenge_action", 0);
            // Random matches look the bet room up by id in the lobby's table, replacing any
            // betRoom JSON that was passed in.
            if (!challengeMode && !teamupMode) {
                betRoom = findBetRoom(betRoomId);
            }
            roomId = object.optString("roomId", null);
            matchId = object.optString("mathId", null);
            cpId = object.optString("cPId", null);
            goldRoom = object.optBoolean("gold_Room", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        DatabaseReference database = mainActivity.getDatabase();
        DatabaseReference secondaryDatabase = mainActivity.getDatabaseReference();
        FirebaseAuth auth = mainActivity.getFirebaseAuth();
        FirebaseFunctions functions = ((MainActivity) getActivity()).getFunctions();
        // All four Firebase handles are required. If any is null, control reaches the exit-to-menu
        // step after this block.
        if (database != null && secondaryDatabase != null && auth != null && functions != null) {
            if (bundle == null) {
                FriendManager.getInstance().clearRequests();
                gameStartPending = true;
                gameController = new OnlineMatchController(getContext(), database, auth, secondaryDatabase, functions);
                gameController.setAudioState(audioState);
                gameController.setCallback(matchListener);
                searchTime = 32000L;
                // A match id means relaunching into a running match. The saved color is reused
                // only when its stored id matches; otherwise a random color is picked. The
                // controller then reconnects.
                if (matchId != null && !matchId.isEmpty()) {
                    mathId = matchId;
                    String savedColor = AppPreferences.getInstance().getMatchColor();
                    if (savedColor != null && !savedColor.isEmpty()) {
                        String[] parts = savedColor.split("###");
                        if (parts.length > 1) {
                            if (parts[1].equals(mathId)) {
                                // parts[0] is the ordinal saved in onMatchStatus, mapped back
                                // through colorForIndex.
                                playerColor = colorForIndex(Integer.parseInt(parts[0]));
                            } else {
                                playerColor = colorForIndex(new Random().nextInt(4));
                            }
                        } else {
                            playerColor = colorForIndex(new Random().nextInt(4));
                        }
                    } else {
                        playerColor = colorForIndex(new Random().nextInt(4));
                    }
                    showLoadingDialog(5);
                    reconnectSavedGame();
                } else if (!challengeMode && !teamupMode) {
                    startRandomMatch();
                } else if (challengeMode) {
                    gameController.setRoomKey(roomId);
                    startChallenge();
                } else if (teamupMode) {
                    gameController.setRoomKey(roomId);
                    startTeamup();
                }
            } else {
                // Recreated from saved state: the chat, animoji, gift and board-chat strings, the
                // match state and the remaining search time are restored. challengeMode still
                // comes from the arguments parsed above.
                teamupMode = bundle.getBoolean("teamupMode", false);
                String savedMatchId = bundle.getString("matchId");
                int colorIndex = bundle.getInt("currentPlayerColor", -1);
                matchState = bundle.getInt("matchState", -100);
                message1 = bundle.getString("m1");
                message2 = bundle.getString("m2");
                message3 = bundle.getString("m3");
                message4 = bundle.getString("m4");
                animoji1 = bundle.getString("am1");
                animoji2 = bundle.getString("am2");
                animoji3 = bundle.getString("am3");
                animoji4 = bundle.getString("am4");
                gift1 = bundle.getString("gf1");
                gift2 = bundle.getString("gf2");
                gift3 = bundle.getString("gf3");
                gift4 = bundle.getString("gf4");
                boardChat1 = bundle.getString("bd1");
                boardChat2 = bundle.getString("bd2");
                boardChat3 = bundle.getString("bd3");
                boardChat4 = bundle.getString("bd4");
                searchTime = bundle.getLong("currentSearchIngTime", 32000L);
                gameController = new OnlineMatchController(getContext(), database, auth, secondaryDatabase, functions);
                gameController.setAudioState(audioState);
                gameController.setCallback(matchListener);
                if (challengeMode) {
                    String savedRoomId = bundle.getString("roomId");
                    gameController.setRoomKey(savedRoomId);
                    gameController.setRoomCreated(bundle.getBoolean("isRoomCreated"));
                    gameController.setJoinedRoom(bundle.getBoolean("isRoomJoined"));
                }
                if (teamupMode) {
                    String savedRoomId = bundle.getString("roomId");
                    gameController.setRoomKey(savedRoomId);
                    gameController.setRoomCreated(bundle.getBoolean("isRoomCreated"));
                    gameController.setJoinedRoom(bundle.getBoolean("isRoomJoined"));
                }
                if (colorIndex > -1) {
                    playerColor = colorForIndex(colorIndex);
                }
                // A saved match reconnects only when a color was restored; with no saved color,
                // nothing is started on this path.
                if (savedMatchId != null && !savedMatchId.isEmpty()) {
                    if (playerColor != null) {
                        showLoadingDialog(5);
                        reconnectSavedGame();
                        resumePending = false;
                    }
                } else if (!challengeMode && !teamupMode) {
                    // A random search resumes waiting with the count saved under requestId.
                    gameController.setUndoCount(bundle.getInt("requestId", 0));
                    resumeSearch();
                } else if (challengeMode) {
                    startChallenge();
                } else if (teamupMode) {
                    startTeamup();
                }
            }
            return;
        }
        try {
            if (gameController != null) {
                gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
            }
            exitToMenu(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reconnectSavedGame() {
        // Reconnects only when preferences hold saved-game JSON with an id. Gson returns null for
        // null or empty input, so nothing happens in that case.
        String json = AppPreferences.getInstance().getSavedGameJson();
        SavedGame savedGame = new Gson().fromJson(json, SavedGame.class);
        if (savedGame != null && savedGame.getId() != null) {
            gameController.reconnect();
        }
    }

    private Player findBetRoom(int id) {
        List<Player> rooms;
        if (!challengeMode && !teamupMode) {
            // Table 1 is used for lobby4 and table 0 for other random lobbies. Team-up uses table
            // 3 and challenge table 2. Returns null when no entry has the id.
            rooms = lobbyName.equals("lobby4") ? LudoUtils.getScoreEntries(false, 1) : LudoUtils.getScoreEntries(false, 0);
        } else {
            rooms = teamupMode ? LudoUtils.getScoreEntries(false, 3) : LudoUtils.getScoreEntries(false, 2);
        }
        for (Player room : rooms) {
            if (id == room.getId()) {
                return room;
            }
        }
        return null;
    }

    private void startRandomMatch() {
        // startSearch sets playerColor before showGameFragment reads it.
        startSearchWithRandomColor();
        matchState = 0;
        // A case-insensitive match on lobby2 gives 2; any other name gives 4.
        lobbyPlayerCount = lobbyName.equalsIgnoreCase("lobby2") ? 2 : 4;
        showGameFragment(playerColor, false);
    }

    private void resumeSearch() {
        showLoadingDialog(0);
        playerColor = colorForIndex(new Random().nextInt(4));
        searchStage = 1;
        // Waits for 2 players unless the lobby name is exactly lobby4.
        gameController.startMatchWaiting(!"lobby4".equals(lobbyName) ? 2 : 4, betRoomId);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (disposable != null) {
            dispose(disposable);
        }
        stopped = true;
        // With a running match, the controller is marked disconnected and the server time offset
        // reset. resumePending makes onStart reconnect.
        if (gameController != null && gameController.getGameId() != null) {
            gameController.onDisconnected();
            ServerTimeSync.getInstance().resetTimeOffset();
            resumePending = true;
        }
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // Unregistering is wrapped in try, since unregisterReceiver throws for a receiver
                // that is not registered.
                activity.unregisterReceiver(headsetReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AudioManager audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService("audio");
            if (audioManager != null) {
                // Mode 0 is AudioManager.MODE_NORMAL, which leaves any call audio mode when the
                // screen stops.
                audioManager.setMode(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("SignallingClient", "condition match ");
        try {
            // Registered on every start and paired with the unregister call in onStop.
            IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            headsetReceiver = new AudioRouteReceiver();
            Activity activity = getActivity();
            if (activity != null) {
                activity.registerReceiver(headsetReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isActive = true;
        if (getActivity() != null) {
            ((MainActivity) getActivity()).prepareMultiplayer();
        }
        stopped = false;
        ((MainActivity) getActivity()).onGameScreenStarted();
        // Resumes the board before reconnecting, and clears the flag first so a later start does
        // not repeat this.
        if (resumePending && gameController != null && gameController.getGameId() != null) {
            resumePending = false;
            if (gameFragment != null) {
                gameFragment.resumeGame();
            }
            gameController.reconnect();
        }
        // Replays the stage that showGameStage could not show while the fragment was inactive.
        if (stagePending) {
            stagePending = false;
            showGameStage(pendingStage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // From here on, UI-changing calls defer until onStart or onResume sets isActive again.
        isActive = false;
        if (gameController != null) {
            bundle.putString("matchId", gameController.getGameId());
            // Saved as the enum ordinal and turned back into a color by colorForIndex on restore.
            bundle.putInt("currentPlayerColor", playerColor.ordinal());
            bundle.putString("m1", message1);
            bundle.putString("m2", message2);
            bundle.putString("m3", message3);
            bundle.putString("m4", message4);
            bundle.putString("am1", animoji1);
            bundle.putString("am2", animoji2);
            bundle.putString("am3", animoji3);
            bundle.putString("am4", animoji4);
            bundle.putString("gf1", gift1);
            bundle.putString("gf2", gift2);
            bundle.putString("gf3", gift3);
            bundle.putString("gf4", gift4);
            bundle.putString("bd1", boardChat1);
            bundle.putString("bd2", boardChat2);
            bundle.putString("bd3", boardChat3);
            bundle.putString("bd4", boardChat4);
            bundle.putInt("matchState", matchState);
            if (gameFragment != null) {
                // The board's remaining countdown, not the original 32 seconds, becomes searchTime
                // on restore.
                bundle.putLong("currentSearchIngTime", gameFragment.getCountdownMillis());
            }
            bundle.putInt("requestId", gameController.getUndoCount());
            if (challengeMode) {
                bundle.putString("roomId", gameController.getRoomKey());
                bundle.putBoolean("isRoomCreated", gameController.isRoomCreated());
                bundle.putBoolean("isRoomJoined", gameController.isJoinedRoom());
            }
            bundle.putBoolean("teamupMode", teamupMode);
            if (teamupMode) {
                bundle.putString("roomId", gameController.getRoomKey());
                bundle.putBoolean("isRoomCreated", gameController.isRoomCreated());
                bundle.putBoolean("isRoomJoined", gameController.isJoinedRoom());
            }
        }
        bundle.putBoolean("localPlayInProgress", localPlayInProgress);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        // At most one deferred event is replayed per resume, in this priority: room error, then
        // teamup room, then match request failure, then search start.
        if (roomErrorPending) {
            // dismissAll runs before the error dialog. Because roomErrorPending is set, it does
            // not try to leave the room.
            dismissAll();
            showErrorDialog();
        } else if (teamupRoomPending) {
            teamupRoomPending = false;
            showTeamupRoom();
            dismissLoadingDialog();
        } else if (matchFailedPending) {
            matchFailedPending = false;
            showSearchTimeout(matchFailedMessage);
        } else if (searchStartPending) {
            searchStartPending = false;
            if (matchListener != null) {
                matchListener.onSearchStarted();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gameController != null) {
            // On destroy the match is exited on the server, listeners are removed and the database
            // is put back online.
            gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
            gameController.removeGameListeners();
            if (getActivity() != null) {
                DatabaseReference database = ((MainActivity) getActivity()).getDatabase();
                if (database != null) {
                    database.getDatabase().goOnline();
                }
            }
        }
    }

    public void handleExitRequest() {
        if (getContext() != null) {
            // With a game id, the exit needs confirmation. Before a match, a random search cannot
            // be left, and a private room can be left only while matchState is 0 or less and the
            // room was created or joined.
            if (gameController != null && gameController.getGameId() != null) {
                Log.d("###", "match created at Id:" + gameController.getGameId() + ", exit via adialog");
                showExitDialog();
            } else if (gameController != null) {
                if (!challengeMode && !teamupMode) {
                    if (gameFragment != null) {
                        // The toast shows whole seconds left; for example, 17,800 ms gives 17.
                        ToastManager.getInstance().showMessage(getString(R.string.waitForSearch,
                                String.valueOf(gameFragment.getCountdownMillis() / 1000L)), false);
                    }
                } else if (matchState <= 0 && (gameController.isRoomCreated() || gameController.isJoinedRoom())) {
                    leaveBeforeMatch();
                } else if (gameFragment != null) {
                    ToastManager.getInstance().showMessage(getString(R.string.waitForSearch,
                            String.valueOf(gameFragment.getCountdownMillis() / 1000L)), false);
                }
            }
        }
    }

    private void leaveBeforeMatch() {
        if (!challengeMode && !teamupMode) {
            Log.d("###", "random mode, exit before match");
            gameController.clearPlayerStatus();
        } else {
            Log.d("###", "private mode, exit before match");
            showLoadingDialog(0);
            if (challengeMode) {
                gameController.leavePrivateRoom();
            } else {
                // Only the team-up creator deletes the room. Both roles then run onExit directly
                // for the same cleanup as an exit reported by the controller.
                if (teamupCreator) {
                    gameController.deleteTournamentRoom();
                }
                matchListener.onExit();
            }
        }
    }

    public void leaveGame(boolean confirmed) {
        // For a confirmed exit, loading is shown and the server is asked to exit; navigation waits
        // for onExitResult. Nothing happens when the database is null.
        if (confirmed) {
            if (getActivity() != null && gameController != null) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    DatabaseReference database = activity.getDatabase();
                    if (database != null) {
                        database.getDatabase().goOnline();
                        showLoadingDialog(0);
                        gameController.exitMatch(activity.getDatabase());
                    }
                }
            }
        } else {
            // Without confirmation, the match is exited and released, listeners dropped and the
            // database put online, then navigation back happens at once.
            if (gameController != null) {
                gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                gameController.release();
            }
            if (gameController != null) {
                gameController.removeGameListeners();
                if (getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        DatabaseReference database = activity.getDatabase();
                        if (database != null) {
                            database.getDatabase().goOnline();
                            gameController.switchTimeSync(database);
                        }
                    }
                }
            }
            returnToPreviousScreen();
        }
    }

    private void returnToPreviousScreen() {
        if (getActivity() != null && getContext() != null && isAdded() && isActive) {
            FragmentActivity activity = getActivity();
            boolean fromBetRoom = false;
            if (activity != null) {
                ((MainActivity) getActivity()).syncStatus(1, false);
            }
            dismissLoadingDialog();
            dismissTimeoutDialog();
            dismissExitDialog();
            closeGameDialogs();
            boolean fromChallenge = false;
            boolean fromTeamup = false;
            // Scans from the bottom entry upward and stops at the first betRoomScreen, so
            // challenge or team-up entries below it still count. Pop priority is challenge,
            // team-up, bet room, then multiPlayerScreen. For example, [home, multiPlayerScreen,
            // challengeModeScreen] pops challengeModeScreen and everything above it.
            for (int index = 0; index < getActivity().getSupportFragmentManager().getBackStackEntryCount(); index++) {
                FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(index);
                if (entry.getName().equals("betRoomScreen")) {
                    fromBetRoom = true;
                    break;
                }
                if (entry.getName().equals("challengeModeScreen")) {
                    fromChallenge = true;
                } else if (entry.getName().equals("teamupModeScreen")) {
                    fromTeamup = true;
                }
            }
            try {
                if (fromChallenge) {
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is
                    // popped too.
                    getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", 1);
                    return;
                }
                if (fromTeamup) {
                    getActivity().getSupportFragmentManager().popBackStack("teamupModeScreen", 1);
                    return;
                }
                if (fromBetRoom) {
                    getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", 1);
                    return;
                }
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", 1);
                // If no fragment tagged home is found after the pop, screen 1 is shown under that
                // tag.
                if (getActivity().getSupportFragmentManager().findFragmentByTag("home") == null) {
                    FragmentNavigator.getInstance().showScreen(getActivity(), 1, true, "home", null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeGameDialogs() {
        if (gameFragment != null && gameFragment.isVisible()) {
            gameFragment.dismissDialogs();
        }
    }

    private void startSearchWithRandomColor() {
        startSearch(colorForIndex(new Random().nextInt(4)));
    }

    private void showLoadingDialog(int stage) {
        if (getContext() != null && isAdded() && isActive) {
            // Only one loading dialog is kept; the previous one is dismissed first.
            dismissLoadingDialog();
            if (loadingController != null) {
                loadingController.setLocked(true);
            }
            if (gameController != null) {
                // Every shown loading dialog also marks the controller as resync pending.
                gameController.setResyncPending(true);
            }
            try {
                loadingDialog = new ProgressDialog(getContext());
                // Stage 5 shows the sync message; every other stage shows the connection message.
                if (stage == 5) {
                    loadingDialog.setMessage(getString(R.string.sync_game_msg));
                } else {
                    loadingDialog.setMessage(getString(R.string.creating_connection));
                }
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    private void startSearch(Color color) {
        playerColor = color;
        // searchStage becomes 1 before the request. Only lobby2 and lobby4 send a request; other
        // names send nothing.
        searchStage = 1;
        switch (lobbyName) {
            case "lobby2":
                gameController.requestTwoPlayerMatch(betRoomId, goldRoom);
                break;
            case "lobby4":
                gameController.requestFourPlayerMatch(betRoomId, goldRoom);
                break;
            default:
                break;
        }
    }

    private void showGameFragment(Color color, boolean update) {
        // Builds the board only once. Later calls only refresh lobby or room info.
        if (getContext() != null && isAdded() && isActive && gameFragment == null) {
            gameFragment = new GameFragment2();
            Bundle bundle = new Bundle();
            JSONObject object = new JSONObject();
            try {
                object.put("isTutorial", false);
                bundle.putString("data", object.toString());
                gameFragment.setArguments(bundle);
                gameFragment.setPlayerColor(color);
                gameFragment.setCallback(gameViewCallback);
                if (challengeMode) {
                    gameFragment.setChallengeMode(true);
                    gameFragment.setGameInfo(challengeRoom);
                } else {
                    // Non-challenge launches switch to challenge mode when the controller reports
                    // game mode 1.
                    challengeMode = gameController.getGameMode() == 1;
                    gameFragment.setChallengeMode(challengeMode);
                    gameFragment.setGameInfo(matchmakingStatus, lobbyPlayerCount, lobbyEntries);
                }
                gameFragment.setTeamFlags(teamupMode, teamupCreator);
                gameFragment.setCountdownMillis(searchTime);
                gameFragment.setConnectionState(matchState);
                // commitAllowingStateLoss lets the replace run even after state has been saved.
                getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, gameFragment).commitAllowingStateLoss();
                if (!challengeMode) {
                    logSelectContent(gameController.getGameMode() + 1);
                }
                // Replays a snapshot held from before the board existed, but only for the same
                // game id.
                if (pendingSnapshot != null && pendingMatchId != null && pendingMatchId.equals(gameController.getGameId())) {
                    gameFragment.onGameUpdate(pendingSnapshot);
                }
                // The waiting screen has just been replaced, so its reference is dropped.
                waitingFragment = null;
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).syncStatus(2, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getContext() != null && isAdded() && isActive && gameFragment != null) {
            if (!challengeMode && !teamupMode) {
                if (matchmakingStatus != null || lobbyEntries != null) {
                    gameFragment.setGameInfo(matchmakingStatus, lobbyPlayerCount, lobbyEntries);
                }
            } else {
                gameFragment.setGameInfo(challengeRoom);
            }
        }
    }

    private void showWaitingFragment(int stage) {
        if (waitingFragment == null) {
            waitingFragment = new QuickMatchFragment();
            JSONObject object = new JSONObject();
            try {
                object.put("lobbyName", lobbyName);
                object.put("betRoom", new Gson().toJson(betRoom));
                Bundle bundle = new Bundle();
                bundle.putString("data", object.toString());
                waitingFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, waitingFragment).commitAllowingStateLoss();
                // The board reference is dropped so the next showGameFragment builds a new board.
                gameFragment = null;
            } catch (JSONException e) {
            }
        } else if (waitingFragment.isVisible()) {
            waitingFragment.onSearchEvent(stage);
        }
    }

    private void logSelectContent(int itemId) {
        Bundle bundle = new Bundle();
        // content_type is 3 for challenge and 2 otherwise. item_id is the game mode plus 1, stored
        // as a float.
        bundle.putString("content_type", String.valueOf(challengeMode ? 3 : 2));
        bundle.putFloat("item_id", itemId);
        ((MainActivity) getActivity()).logEvent("select_content", bundle);
    }

    private void startChallenge() {
        // Action 0 is the creator path: rejoin with 1 if the room already exists, otherwise create
        // it. Other actions join the room, or rejoin with 2 when already joined. Each path keeps
        // or picks a color and shows a loading dialog first.
        if (challengeAction == 0) {
            if (gameController.isRoomCreated()) {
                if (playerColor == null) {
                    playerColor = colorForIndex(new Random().nextInt(4));
                }
                showLoadingDialog(5);
                gameController.rejoinPrivateRoom(1);
                syncChallenge();
            } else {
                showLoadingDialog(0);
                createChallenge(colorForIndex(new Random().nextInt(4)));
            }
        } else if (!gameController.isJoinedRoom()) {
            showLoadingDialog(0);
            joinChallenge(colorForIndex(new Random().nextInt(4)), gameController.getRoomKey());
        } else {
            if (playerColor == null) {
                playerColor = colorForIndex(new Random().nextInt(4));
            }
            showLoadingDialog(5);
            gameController.rejoinPrivateRoom(2);
        }
    }

    private void syncChallenge() {
        if (playerColor == null) {
            playerColor = colorForIndex(new Random().nextInt(4));
        }
        showLoadingDialog(5);
        reconnectSavedGame();
    }

    private void joinChallenge(Color color, String roomId) {
        playerColor = color;
        searchStage = 1;
        gameController.joinPrivateRoom(roomId);
    }

    private void createChallenge(Color color) {
        playerColor = color;
        searchStage = 1;
        gameController.createPrivateRoom(betRoomId);
    }

    private void startSearchTimer() {
        // The start time is stamped before the old timer is cancelled. The new timer waits
        // searchTime, which is 32000 ms unless restored.
        searchStartTime = System.currentTimeMillis();
        cancelSearchTimer();
        // Handler() binds to the calling thread's looper, so the timeout task runs on that thread.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(searchTimeoutTask, searchTime);
    }

    private void showSearchTimeout(String message) {
        try {
            if (getContext() != null) {
                dismissTimeoutDialog();
                // A lobbyType of 4 means game mode 3, which selects the four-player retry text.
                int lobbyType = gameController.getGameMode() + 1;
                timeoutDialog = new ExitDialog(getContext(), 1);
                timeoutDialog.setTitle(getString(R.string.serachTimeOut));
                // Message priority: the given message, then the team-up text, then the 4-player or
                // standard retry text.
                if (message != null && !message.isEmpty()) {
                    timeoutDialog.setMessage(message);
                } else if (!teamupMode) {
                    if (lobbyType == 4) {
                        timeoutDialog.setMessage(getString(R.string.quickMatchRetry_4P));
                    } else {
                        timeoutDialog.setMessage(getString(R.string.quickMatchRetry));
                    }
                } else {
                    timeoutDialog.setMessage(getString(R.string.matchRetry_temaUpMode));
                }
                timeoutDialog.setYesText(getString(R.string.ok));
                timeoutDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                timeoutDialog.setNoHidden(true);
                timeoutDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            dismissTimeoutDialog();
                            if (getContext() != null && isAdded() && isActive) {
                                dismissLoadingDialog();
                                AppPreferences.getInstance().setLastGameId(null);
                                AppPreferences.getInstance().setSavedGameJson(null);
                                if (gameController != null) {
                                    gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                                    // A team-up creator also deletes the tournament room before
                                    // leaving.
                                    if (teamupMode && teamupCreator) {
                                        gameController.deleteTournamentRoom();
                                    }
                                }
                                exitToMenu(false);
                            }
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissTimeoutDialog();
                        }
                    }

                    public void onClose() {
                    }
                });
                timeoutDialog.setCancelable(false);
                Account account = AppPreferences.getInstance().getUserStats();
                if (account != null) {
                    // Logged as a failed request. The 32 is not recorded, because logMatchRequest
                    // adds time_to_success only on success.
                    logMatchRequest(account.getC(), betRoom != null ? betRoom.getE() : 0L, false, 32,
                            lobbyName.equals("lobby2") ? 2 : 4);
                }
                timeoutDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissTimeoutDialog() {
        if (timeoutDialog != null) {
            if (timeoutDialog.isShowing()) {
                timeoutDialog.dismiss();
            }
            timeoutDialog = null;
        }
    }

    /**
     * Indexes 1..3 map to green, yellow and blue; 0 and any other value fall back to red. Indexes
     * saved from playerColor.ordinal() pass through here, so this mapping must stay in step with
     * the Color declaration order.
     */
    private Color colorForIndex(int index) {
        switch (index) {
            case 1:
                return Color.GREEN;
            case 2:
                return Color.YELLOW;
            case 3:
                return Color.BLUE;
            default:
                return Color.RED;
        }
    }

    private void showExitDialog() {
        try {
            dismissExitDialog();
            exitDialog = new GameExitDialog(getContext(), getActivity(), 1);
            // The fee stays -1 without a controller. The dialog keeps its default message unless
            // the fee is positive.
            long coins = -1L;
            if (gameController != null) {
                coins = gameController.getEntryFee();
            }
            if (coins > 0L) {
                // The coin-loss text appears only while this seat still plays; a finished seat
                // gets the plain exit text.
                if (gameController != null && gameController.isStillPlaying()) {
                    exitDialog.setMessage(Html.fromHtml(getString(R.string.exit_game_loos_coins, LudoUtils.formatCompactNumber(coins, 10000L))));
                } else {
                    exitDialog.setMessage(Html.fromHtml(getString(R.string.exit_game)));
                }
            }
            exitDialog.setListener(new GameExitDialog.GameExitListener() {
                @Override
                public void onConfirm() {
                    if (getActivity() != null && isAdded()) {
                        leaveGame(true);
                        dismissExitDialog();
                    }
                }

                @Override
                public void onCancel() {
                    if (getActivity() != null) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).onExitCancelled();
                        }
                        dismissExitDialog();
                    }
                }
            });
            // Cancelling the dialog works like pressing cancel and also clears the dialog's
            // activity reference.
            exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        if (exitDialog != null) {
                            exitDialog.clearActivity();
                        }
                        if (getActivity() != null) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).onExitCancelled();
                            }
                            dismissExitDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            exitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissExitDialog() {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
    }

    private void showGameOver(List<com.jaldarix.ludo.model.Player> players) {
        boolean empty = players.isEmpty();
        boolean isWinner = false;
        if (!empty) {
            // The first list entry is taken as the winner. An empty list gives no winner and no
            // sound.
            if (!players.get(0).getColor().equals(playerColor)) {
                SoundManager.getInstance().playYouLose(getContext());
            } else {
                isWinner = true;
            }
        }
        if (getContext() != null && isAdded() && isActive) {
            JSONObject object = new JSONObject();
            try {
                object.put("playerCount", players.size());
                object.put("players", new Gson().toJson(players));
                object.put("isCurrentPlayerWinner", isWinner);
                // gameOverMode 2 marks this list-based path; finishGame sends 1.
                object.put("gameOverMode", 2);
                object.put("gameMode", challengeMode ? 3 : 2);
                FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishGame() {
        // Clears the saved game and closes every dialog before building the result.
        AppPreferences.getInstance().setLastGameId(null);
        AppPreferences.getInstance().setSavedGameJson(null);
        dismissExitDialog();
        dismissTimeoutDialog();
        dismissLoadingDialog();
        closeGameDialogs();
        if (gameController != null) {
            FragmentActivity activity = getActivity();
            boolean isWinner = false;
            if (activity != null) {
                ((MainActivity) getActivity()).syncStatus(1, false);
            }
            // The waiting state's getW1 is compared with the signed-in uid. A different value
            // plays the lose sound and an equal one marks a win; a null state or value gives
            // neither.
            if (gameController.getWaitingState() != null && gameController.getWaitingState().getW1() != null
                    && !gameController.getWaitingState().getW1().equals(((MainActivity) getActivity()).getUid())) {
                SoundManager.getInstance().playYouLose(getContext());
            }
            if (gameController.getWaitingState() != null && gameController.getWaitingState().getW1() != null
                    && gameController.getWaitingState().getW1().equals(((MainActivity) getActivity()).getUid())) {
                isWinner = true;
            }
            if (getContext() != null && isAdded() && isActive) {
                JSONObject object = new JSONObject();
                try {
                    object.put("isCurrentPlayerWinner", isWinner);
                    object.put("gameOverMode", 1);
                    object.put("gameMode", challengeMode ? 3 : 2);
                    // All controller values go into the JSON before release() and
                    // removeGameListeners() run below.
                    object.put("mathId", gameController.getGameId());
                    object.put("playerId", gameController.getLocalPlayer());
                    object.put("isCreator", teamupCreator);
                    SavedGame playerKeyMap = gameController.getSavedGame();
                    object.put("player_key_map", playerKeyMap != null ? new Gson().toJson(playerKeyMap) : null);
                    gameController.release();
                    gameController.removeGameListeners();
                    DatabaseReference database = ((MainActivity) getActivity()).getDatabase();
                    if (database != null) {
                        database.getDatabase().goOnline();
                        gameController.switchTimeSync(database);
                    }
                    // Team-up results use screen 18; all other modes use screen 8.
                    if (teamupMode) {
                        FragmentNavigator.getInstance().showScreen(getActivity(), 18, true, "teamup_gameOverScreen", object.toString());
                    } else {
                        FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", object.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void logGameStarted() {
        String country = LudoUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", Integer.valueOf(1));
        String userId = ((MainActivity) getActivity()).getUid();
        user.addProperty("type", userId == null ? "" : userId);
        header.addProperty("callType", Integer.valueOf(0));
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Game Started");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", Integer.valueOf(2));
        data.addProperty("property2", Integer.valueOf(gameController.getRoomVariant()));
        data.addProperty("property3", gameController.getGameId());
        data.addProperty("property4", String.valueOf(LudoUtils.getVersionCode(getContext())));
        if (country == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", country);
        }
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("user", user);
        event.add("data", data);
    }

    private void logGameCompleted() {
        String country = LudoUtils.getCountryCode(getContext());
        JsonObject header = new JsonObject();
        header.addProperty("versionName", "9.20");
        JsonObject user = new JsonObject();
        user.addProperty("uniqueId", Integer.valueOf(1));
        String userId = ((MainActivity) getActivity()).getUid();
        user.addProperty("type", userId == null ? "" : userId);
        header.addProperty("callType", Integer.valueOf(0));
        header.addProperty("callName", "event");
        JsonObject data = new JsonObject();
        data.addProperty("eId", "Game Completed");
        data.addProperty("appNm", "ludo");
        data.addProperty("property1", Integer.valueOf(2));
        data.addProperty("property2", Integer.valueOf(gameController.getRoomVariant()));
        if (gameController.getGameId() != null) {
            data.addProperty("property3", gameController.getGameId());
        }
        data.addProperty("property4", String.valueOf(LudoUtils.getVersionCode(getContext())));
        if (country == null) {
            data.addProperty("country", "");
        } else {
            data.addProperty("country", country);
        }
        JsonObject event = new JsonObject();
        event.add("header", header);
        event.add("user", user);
        event.add("data", data);
    }

    // Maps a message slot ("m1".."m4") to its player key ("p1".."p4").
    private String toPlayerKey(String slot) {
        switch (slot) {
            case "m1":
                return "p1";
            case "m2":
                return "p2";
            case "m3":
                return "p3";
            case "m4":
                return "p4";
            default:
                return null;
        }
    }

    /**
     * Stores by slot m1 to m4, while getMessage reads by key p1 to p4; onChatReceived converts
     * between them.
     */
    private void saveMessage(String message, String slot) {
        switch (slot) {
            case "m1":
                message1 = message;
                break;
            case "m2":
                message2 = message;
                break;
            case "m3":
                message3 = message;
                break;
            case "m4":
                message4 = message;
                break;
            default:
                break;
        }
    }

    private String getMessage(String playerKey) {
        switch (playerKey) {
            case "p1":
                return message1;
            case "p2":
                return message2;
            case "p3":
                return message3;
            case "p4":
                return message4;
            default:
                return null;
        }
    }

    /**
     * Uses the same repeat tagging as tagBoardPlayer, compared against the chat message stored for
     * the local player's key.
     */
    private String tagMapPlayer(String label) {
        if (gameController != null) {
            String last = getMessage(gameController.getLocalPlayer());
            if (last == null) {
                return label;
            }
            if (last.contains("~")) {
                return label;
            }
            if (label.equals(last)) {
                return label + "~";
            }
            return label;
        }
        return label;
    }

    private Player getCurrentBetRoom() {
        // A bet key of 0 or less returns null without a lookup.
        return gameController != null && gameController.getBetKey() > 0 ? findBetRoom(gameController.getBetKey()) : null;
    }

    private void showErrorDialog() {
        try {
            if (getContext() != null) {
                dismissErrorDialog();
                // Has a single OK button: OK pops back to multiPlayerScreen, and cancel only
                // closes the dialog.
                errorDialog = new ExitDialog(getContext(), 1);
                errorDialog.setTitle(getString(R.string.oops));
                errorDialog.setMessage(getString(R.string.multiplayerErrorMessage));
                errorDialog.setNoHidden(true);
                errorDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                errorDialog.setYesText(getString(R.string.ok));
                errorDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissErrorDialog();
                        popToMultiPlayerScreen();
                    }

                    @Override
                    public void onNo() {
                    }

                    public void onClose() {
                    }
                });
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            dismissErrorDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                errorDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    private void popToMultiPlayerScreen() {
        try {
            if (getActivity() != null && getContext() != null && isAdded() && isActive) {
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissAll() {
        // A challenge room is left first only if it was created or joined and no room error is
        // pending.
        if (challengeMode && gameController != null && (gameController.isRoomCreated() || gameController.isJoinedRoom())
                && !roomErrorPending) {
            leaveBeforeMatch();
        }
        dismissErrorDialog();
        closeGameDialogs();
        dismissLoadingDialog();
        dismissTimeoutDialog();
        dismissExitDialog();
    }

    public String getRoomKey() {
        return gameController != null ? gameController.getRoomKey() : null;
    }

    /**
     * Sends status 2 while the game screen shows. enterMenuOverlay sends 3, and leaving sends 1.
     */
    public void enterGameScreen() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).syncStatus(2, true);
        }
    }

    public void enterMenuOverlay() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).syncStatus(3, true);
        }
    }

    private void logGameStart(int gameMode, long coins, String matchId, long bet, int playerCount) {
        if (getActivity() != null) {
            // Skips a null match id or the id last logged in preferences, so each match logs one
            // start. The event is pr_gameStart for game mode 1 and mul_gameStart otherwise.
            String lastMatch = AppPreferences.getInstance().getLastStartedMatch();
            if (matchId != null && (lastMatch == null || lastMatch.isEmpty() || !lastMatch.equals(matchId))) {
                Bundle bundle = new Bundle();
                bundle.putString("UserId", ((MainActivity) getActivity()).getUid());
                bundle.putLong("coins", coins);
                bundle.putString("matchId", matchId);
                bundle.putLong("bet", bet);
                bundle.putInt("no_of_players", playerCount);
                ((MainActivity) getActivity()).logEvent(gameMode == 1 ? "pr_gameStart" : "mul_gameStart", bundle);
                AppPreferences.getInstance().setLastStartedMatch(matchId);
            }
        }
    }

    private void logMatchRequest(long coins, long bet, boolean success, int secondsToSuccess, int playerCount) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("UserId", ((MainActivity) getActivity()).getUid());
            bundle.putLong("coins", coins);
            bundle.putBoolean("success", success);
            bundle.putLong("bet", bet);
            // The elapsed seconds are added only for a successful request.
            if (success) {
                bundle.putInt("time_to_success", secondsToSuccess);
            }
            bundle.putInt("no_of_players", playerCount);
            ((MainActivity) getActivity()).logEvent("mul_matchReq", bundle);
            // Records mathId, the launch match id, as the last requested match; it is null for
            // launches without one.
            AppPreferences.getInstance().setLastRequestedMatch(mathId);
        }
    }

    public void pauseGame() {
        if (gameFragment != null) {
            gameFragment.onHideHook();
        }
    }

    private void cancelSearchTimer() {
        if (timeoutHandler != null) {
            // Removes the pending timeout and drops the handler, so startSearchTimer always posts
            // to a fresh one.
            timeoutHandler.removeCallbacks(searchTimeoutTask);
        }
        timeoutHandler = null;
    }

    /**
     * Uses the same repeat tagging as tagBoardPlayer, compared against the animoji stored for the
     * local player's key.
     */
    private String tagAltPlayer(String playerId) {
        if (gameController != null) {
            String last = getAnimoji(gameController.getLocalPlayer());
            if (last == null) {
                return playerId;
            }
            if (last.contains("~")) {
                return playerId;
            }
            if (playerId.equals(last)) {
                return playerId + "~";
            }
            return playerId;
        }
        return playerId;
    }

    private String getAnimoji(String playerKey) {
        switch (playerKey) {
            case "p1":
                return animoji1;
            case "p2":
                return animoji2;
            case "p3":
                return animoji3;
            case "p4":
                return animoji4;
            default:
                return null;
        }
    }

    /**
     * Stores by slot m1 to m4, while getAnimoji reads by key p1 to p4.
     */
    private void saveAnimoji(String animoji, String slot) {
        switch (slot) {
            case "m1":
                animoji1 = animoji;
                break;
            case "m2":
                animoji2 = animoji;
                break;
            case "m3":
                animoji3 = animoji;
                break;
            case "m4":
                animoji4 = animoji;
                break;
            default:
                break;
        }
    }

    private void dispose(io.reactivex.disposables.Disposable... disposables) {
        for (io.reactivex.disposables.Disposable item : disposables) {
            if (item != null && !item.isDisposed()) {
                item.dispose();
            }
        }
    }

    /**
     * For example, gameId a, isPool true and gameType b give a#1#b. It is then tagged with "~"
     * like tagBoardPlayer, compared against the gift stored for the local player's key.
     */
    private String buildGameFlag(String gameId, boolean isPool, String gameType) {
        String flag = gameId + "#" + (isPool ? 1 : 0) + "#" + gameType;
        if (gameController != null) {
            String last = getGift(gameController.getLocalPlayer());
            if (last == null) {
                return flag;
            }
            if (last.contains("~")) {
                return flag;
            }
            if (flag.equals(last)) {
                return flag + "~";
            }
            return flag;
        }
        return flag;
    }

    private String getGift(String playerKey) {
        switch (playerKey) {
            case "p1":
                return gift1;
            case "p2":
                return gift2;
            case "p3":
                return gift3;
            case "p4":
                return gift4;
            default:
                return null;
        }
    }

    /**
     * Stores by player key p1 to p4, the same key getGift reads.
     */
    private void saveGift(String gift, String playerKey) {
        switch (playerKey) {
            case "p1":
                gift1 = gift;
                break;
            case "p2":
                gift2 = gift;
                break;
            case "p3":
                gift3 = gift;
                break;
            case "p4":
                gift4 = gift;
                break;
            default:
                break;
        }
    }

    private void showReconnectDialog(final SavedGame savedGame, final boolean forceNew) {
        try {
            // Without a context or a saved game, the match is exited and the screen left.
            if (getContext() != null && savedGame != null) {
                dismissReconnectDialog();
                reconnectDialog = new ExitDialog(getContext(), 1);
                reconnectDialog.setYesText("Reconnect");
                reconnectDialog.setNoText("New Game");
                reconnectDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                reconnectDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                reconnectDialog.setMessage(Html.fromHtml(buildReconnectMessage(savedGame)));
                reconnectDialog.setTitle("Old Match");
                reconnectDialog.setCancelable(false);
                reconnectDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        // Reconnect shows loading and asks the controller to reconnect to the
                        // saved match.
                        if (gameController != null) {
                            showLoadingDialog(0);
                            gameController.reconnect();
                        }
                        try {
                            if (getContext() != null) {
                                dismissReconnectDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNo() {
                        // New Game hands the saved game and forceNew to exitOldMatch, then shows
                        // loading.
                        if (gameController != null) {
                            gameController.exitOldMatch(savedGame, forceNew);
                        }
                        try {
                            if (getContext() != null) {
                                dismissReconnectDialog();
                                showLoadingDialog(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onClose() {
                    }
                });
                reconnectDialog.show();
            } else {
                if (gameController != null) {
                    gameController.exitMatch(((MainActivity) getActivity()).getDatabase());
                }
                exitToMenu(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildReconnectMessage(SavedGame savedGame) {
        String message;
        // When getG() is not 1, the room id is parsed from the third "_"-separated piece of
        // getL(). For example, x_y_7 gives room 7. A coin amount is added only when getP() is 2 or
        // 4.
        if (savedGame.getG() != 1) {
            String coinsText = "";
            if (savedGame.getL() != null) {
                String[] parts = savedGame.getL().split("_");
                if (parts.length > 2) {
                    int roomId = Integer.parseInt(parts[2].trim());
                    int players = savedGame.getP();
                    if (players != 2) {
                        if (players == 4) {
                            coinsText = LudoUtils.formatCompactNumber(getBetForRoom(savedGame.getG(), roomId, savedGame.getP()), 10000L) + " coins";
                        }
                    } else {
                        coinsText = LudoUtils.formatCompactNumber(getBetForRoom(savedGame.getG(), roomId, savedGame.getP()), 10000L) + " coins";
                    }
                }
            }
            message = "You have a ongoing " + savedGame.getP() + " players match with " + coinsText + ". Do you want to reconnect?";
        } else {
            message = "You have a ongoing match with friends. Do you want to reconnect?";
        }
        return message;
    }

    private void dismissReconnectDialog() {
        if (reconnectDialog != null) {
            if (reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();
            }
            reconnectDialog = null;
        }
    }

    /**
     * Mode 0 uses table 1 for 4 players and table 0 otherwise; any other mode uses table 2.
     * Returns the matching entry's getE(), or 0 when no entry matches.
     */
    private long getBetForRoom(int mode, int roomId, int players) {
        List<Player> rooms = mode == 0
                ? (players != 4 ? LudoUtils.getScoreEntries(false, 0) : LudoUtils.getScoreEntries(false, 1))
                : LudoUtils.getScoreEntries(false, 2);
        for (Player room : rooms) {
            if (roomId == room.getId()) {
                return room.getE();
            }
        }
        return 0L;
    }

    public void resumeGame() {
        if (gameFragment != null) {
            gameFragment.resumeGame();
        }
    }

    private void forwardToGame(String result) {
        if (gameFragment != null) {
            gameFragment.showPlayerMessage(result);
        }
    }

    public void stopAudio() {
        if (gameFragment != null) {
            // Passes voice state 1 to the board.
            gameFragment.setVoiceChatState(1);
        }
    }

    /**
     * Reads by player key p1 to p4, and returns null for any other key.
     */
    private String getBoardChat(String playerKey) {
        switch (playerKey) {
            case "p1":
                return boardChat1;
            case "p2":
                return boardChat2;
            case "p3":
                return boardChat3;
            case "p4":
                return boardChat4;
            default:
                return null;
        }
    }

    /**
     * Stores by player key, matching getBoardChat.
     */
    private void saveBoardChat(String chat, String playerKey) {
        switch (playerKey) {
            case "p1":
                boardChat1 = chat;
                break;
            case "p2":
                boardChat2 = chat;
                break;
            case "p3":
                boardChat3 = chat;
                break;
            case "p4":
                boardChat4 = chat;
                break;
            default:
                break;
        }
    }

    private void startTeamup() {
        // Action 0 makes this player the team-up creator: if the room exists, watch its lobby and
        // replay onTournamentRoomCreated, otherwise create it. Other actions join the room, or on
        // rejoin watch the lobby and replay onTournamentRoomJoined.
        if (challengeAction == 0) {
            // teamupCreator decides who deletes the tournament room on leave or timeout.
            teamupCreator = true;
            if (gameController.isRoomCreated()) {
                if (playerColor == null) {
                    playerColor = colorForIndex(new Random().nextInt(4));
                }
                showLoadingDialog(5);
                gameController.watchLobby(gameController.getRoomKey());
                matchListener.onTournamentRoomCreated(gameController.getRoomKey());
            } else {
                showLoadingDialog(0);
                createTeamupRoom(colorForIndex(new Random().nextInt(4)));
            }
        } else if (!gameController.isJoinedRoom()) {
            showLoadingDialog(0);
            joinTeamupRoom(colorForIndex(new Random().nextInt(4)), gameController.getRoomKey());
        } else {
            if (playerColor == null) {
                playerColor = colorForIndex(new Random().nextInt(4));
            }
            showLoadingDialog(5);
            gameController.watchLobby(gameController.getRoomKey());
            matchListener.onTournamentRoomJoined(gameController.getRoomKey());
        }
    }

    private void joinTeamupRoom(Color color, String roomId) {
        playerColor = color;
        searchStage = 1;
        gameController.joinTournamentRoom(roomId);
    }

    private void createTeamupRoom(Color color) {
        playerColor = color;
        searchStage = 1;
        gameController.createTournamentRoom(betRoomId);
    }

    private void showTeamupRoom() {
        // The invite screen gets its fee from getElapsedTime (the bet room's getE()) and its team
        // id from getLabel (the room key), and uses gameViewCallback as its listener. It replaces
        // the board without clearing gameFragment.
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        fragment.setRoomFee(gameViewCallback.getElapsedTime());
        fragment.setTeamId(gameViewCallback.getLabel());
        fragment.setListener(gameViewCallback);
        getChildFragmentManager().beginTransaction().replace(R.id.gameViewHolder, fragment).commitAllowingStateLoss();
    }

    public void refreshAudio() {
        if (gameFragment != null) {
            gameFragment.refreshAudio();
        }
    }

    public void update() {
    }
}
