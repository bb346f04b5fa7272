/*
 * Drives one client's side of an online Ludo match over the Firebase Realtime Database: it gets a
 * match by calling the MatchRequested function, by joining a private room under R/<key> or by
 * joining a tournament room under T/<key>, then waits for a server-assigned game under ps/<uid>.
 * Once psListener receives a game id, setupSavedGame picks that game's database instance, syncs
 * server time and watches G/<id>/s. When the status reaches 2, fetchOverview loads player data and
 * attaches the move, dice, board, chat, animoji and gift listeners, which report to the BoardView
 * callback. Turns are tracked by turnIndex and lastTurnUser and timed by a static Handler that
 * calls onTurnTimeUp, so a stale timeout is ignored. On disconnect the game listeners are torn
 * down, and on reconnect the whole path is rebuilt from the saved-game JSON kept in
 * AppPreferences.
 */
package com.jaldarix.ludo.board;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.MatchData;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.ChatMessage2;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.game.MatchSnapshot;
import com.jaldarix.ludo.game.PlayerInfo;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.model2.BoardStateNode;
import com.jaldarix.ludo.model2.DiceStateNode;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.signalling.WebRtcCallClient;
import com.jaldarix.ludo.util.Tracker2;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.FirebaseHolder;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener is held in a field so the same object passed to add...EventListener can later be
 * passed to removeEventListener; every listenX method has a removeX partner that uses the same
 * reference field. The send methods return silently when gameId is null, and the move and dice
 * senders also return when isConnected is false, so callers get no error when a write is dropped.
 */
public class OnlineMatchController {

    /**
     * Static, so the constructor of a newer controller replaces the handler of an older one.
     * release sets it to null, after which startTurnTimer and stopTurnTimer do nothing until
     * another controller is constructed.
     */
    private static TurnTimerHandler timerHandler;
    /**
     * Static, so every controller instance shares it. Null means no game is attached, and most
     * listen and send methods test it before touching G/<gameId>. connectGameServer and
     * syncTimeAndListenStatus set it; release and match status 3 clear it.
     */
    private static String gameId;
    /**
     * Root of the game database. It is not final because connectGameServer replaces it with the
     * instance that matches the saved game's server id, and reconnect takes it again from
     * MainActivity.
     */
    private DatabaseReference database;
    /**
     * Root of the matchmaking database, which holds ps/<uid>, the R and T room nodes and the M_
     * and G_ matching nodes. It never changes after construction.
     */
    private final DatabaseReference matchDatabase;
    private DatabaseReference roomRef;
    private DatabaseReference connectedRef;
    private DatabaseReference playersRef, diceRef;
    private DatabaseReference matchingRef;
    /**
     * These references are kept only so that their listeners can be detached again; chat, animoji,
     * gift and board-chat each use up to four references, one per seat path m1 to m4 or p1 to p4.
     */
    private Query moveRef, statusRef, waitingRef, chatRef1, chatRef2, chatRef3, chatRef4, publicChatRef, pmChatRef;
    private Query psRef, animojiRef1, animojiRef2, animojiRef3, animojiRef4, giftRef1, giftRef2, giftRef3, giftRef4;
    private Query bdChatRef1, bdChatRef2, bdChatRef3, bdChatRef4;
    private Query diceStateRef, boardRef;
    private Query lobbyRef;
    private final FirebaseFunctions functions;
    private FirebaseAuth auth;
    /**
     * Seat key of this client, "p1" to "p4", copied from the saved game's w value in
     * connectGameServer. It stays empty until a game is assigned, and a switch on it throws if it
     * is ever null.
     */
    private String localPlayer = "";
    /**
     * Last value read from G/<id>/s, or -1 before any value arrives. leavePrivateRoom releases the
     * room seat only while this is below 2.
     */
    private int matchStatusCode = -1;
    private String roomKey;
    private boolean isHost;
    /**
     * Last decoded G/<id>/O/W node, passed to onMatchEnded when the status becomes 4.
     */
    private CoinDistribution waitingState;
    /**
     * Last decoded G/<id>/O/P node. getNextPlayer, sendMove, exitMatch and markExitedTokens read
     * each seat's status from it, where 1 and 2 count as still playing, 3 is written on exit and 4
     * on finishing. It can be null before the first snapshot arrives.
     */
    private PlayerSet playersState;
    private BoardView callback;
    /**
     * statsFetching blocks a second fetchOverview read while one is pending. isGoldMatch is set
     * when gameMode is 3 and changes the turn order and finishing rules. wasConnected keeps the
     * previous connection state, so only a change from false to true triggers reconnect.
     */
    private boolean statsFetching, isGoldMatch, wasConnected = true;
    private int gameMode;
    /**
     * matchMode 0 selects the client-driven M and D nodes; any other value selects the Z and Y
     * nodes, and moves then go out as commands on X. playerSlot decides whether skipTurn records
     * the timed-out seat in the a or the z value.
     */
    private int matchMode, playerSlot;
    /**
     * Expected to be the hosting MainActivity: startVoiceCall casts it to MainActivity, and the
     * timer handler built from the same context casts it to Activity.
     */
    private final Context appContext;
    /**
     * Filled from the l entry of a successful MatchRequested result.
     */
    private String roomLink;

    private boolean matchStarted = false;
    /**
     * isConnected mirrors .info/connected and gates every move and dice write. skipConnectionEvent
     * makes connectedListener ignore its first event after listenConnection attaches it.
     */
    private boolean isConnected = true, skipConnectionEvent;
    private boolean listening;
    private boolean roomCreated;
    /**
     * Set by onDisconnected. The next board or move update delivers the board to the callback and
     * clears the flag.
     */
    private boolean resyncPending;
    /**
     * seatCount is one less than the number of players: 1 for two players, 2 for three and 3 for
     * four, as seatCountFor maps it. It decides whether the third and fourth seat chat, animoji,
     * gift and board-chat paths are watched. audioState must be 1 for voice chat to be offered.
     */
    private int seatCount = 1, audioState;
    /**
     * betKey names the matching node and the room fee entry. undoCount is only stored and
     * returned. roomVariant is copied from the saved game's p value in seatCountFor.
     */
    private int betKey, undoCount, roomVariant;
    /**
     * Either "2" or "4". leaveMatchingNode uses it to build the node name M_<roomType>_<betKey>
     * and to decide how many uid slots that node has.
     */
    private String roomType = "2";
    /**
     * Counter from the last dice value received. While it is below the current move counter the
     * local player gets the shorter 15000 ms budget; once a dice value for this counter has
     * arrived the budget is 30000 ms.
     */
    private int lastDiceCounter = -1;
    /**
     * Timeout in milliseconds last computed for the current turn. It is also passed to the
     * callback as text with each board and dice update.
     */
    private long turnTimeoutMs = 15000L;
    /**
     * Counter and value of the last undo written by sendDiceState. diceStateListener ignores a
     * snapshot that matches both, because the write's completion has already called onDiceState
     * for it.
     */
    private int undoCounter = -1, lastDiceValue;
    private boolean joinedRoom;
    /**
     * Seat key that holds the current turn, as last received. sendMove and sendDice write only
     * while it equals localPlayer.
     */
    private String lastTurnUser = "";
    /**
     * Key of the newest message seen during the bulk chat load. chatEventListener skips a child
     * with this key, because the limitToLast(1) query first reports that same message.
     */
    private String playerName1, playerName2, playerName3, playerName4, lastChatKey;
    /**
     * Per-player stats from G/<id>/O, filled by fetchOverview. getAccount, getColor and
     * getPlayerInfo return null or defaults until it is set.
     */
    private MatchData userStats;
    /**
     * Saved game assigned through ps. It supplies the server id, the mode values and, in matchMode
     * 0, the other players' names and avatars.
     */
    private SavedGame gameState;
    /**
     * Last decoded G/<id>/M record. putTokenChanges compares the outgoing move against it without
     * a null check, so a move can only be sent after a move snapshot has arrived.
     */
    private BoardRecord lastMoveState;
    private WebRtcCallClient callClient;
    /**
     * Server timestamp at which the current turn started. It is cast to long whenever the dice and
     * restart paths recompute the time left.
     */
    private Object turnStartTime;
    /**
     * Turn counter last accepted from the server. Outgoing moves write turnIndex + 1, and each
     * queued timeout carries the value it was armed with so it can tell whether the turn has moved
     * on.
     */
    private int turnIndex = 0;
    /**
     * Trace of the game id and of each dice value sent and received, returned by getDebugLog.
     */
    private StringBuilder debugLog;

    /**
     * Stores the injected database, auth and functions handles and builds a new static timer
     * handler bound to this instance through weak references. The context must be an Activity for
     * timeouts to be delivered.
     */
    public OnlineMatchController(Context context, DatabaseReference databaseSession, FirebaseAuth authInstance,
            DatabaseReference matchDatabaseSession, FirebaseFunctions cloudFunctions) {
        this.appContext = context;
        this.database = databaseSession;
        this.matchDatabase = matchDatabaseSession;
        this.auth = authInstance;
        this.functions = cloudFunctions;
        listening = true;
        debugLog = new StringBuilder();
        // Replaces any handler left by an earlier controller. Messages already queued on the old
        // handler still point to the old controller.
        timerHandler = new TurnTimerHandler(context, OnlineMatchController.this);
    }

    /**
     * Watches ps/<uid> on the matchmaking database. When isM() is true the client is still
     * waiting. An id other than "1" means a game was assigned, so the matchmaking listeners are
     * dropped and setupSavedGame connects to the game. An id equal to "1" is reported as a failed
     * request.
     */
    private ValueEventListener psListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            ToastManager.getInstance().showToast("PS NODE, RECEIVED DATA :\n" + dataSnapshot);
            ToastManager.getInstance().showToast("Player Status Changed. : " + dataSnapshot);
            DebugLog.log("###", "player status : " + dataSnapshot);
            // A missing value also arrives after exitMatch or clearPlayerStatus deletes the node,
            // and it is ignored.
            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                return;
            }

            SavedGame savedGame = dataSnapshot.getValue(SavedGame.class);
            if (savedGame != null) {
                // Reset to true on every non-null saved game, whatever branch follows.
                listening = true;
                if (savedGame.isM()) {
                    ToastManager.getInstance().showToast("waiting for other player");
                } else if (savedGame.getId() != null && !savedGame.getId().equalsIgnoreCase("1")) {
                    DebugLog.log("###", "ps node with game id received: " + new Gson().toJson(savedGame));
                    // Both listeners are removed before setup starts, so a later write to ps/<uid>
                    // for the same game cannot run setupSavedGame a second time.
                    removePlayerStatusListener();
                    removeMatchingNodeListener();
                    if (auth != null && auth.getCurrentUser() != null) {
                        // Stores the uid of the player for whom the game was assigned, before the
                        // game is set up.
                        AppPreferences.getInstance().setUserUid(auth.getCurrentUser().getUid());
                    }
                    ToastManager.getInstance().showToast("Match created.");
                    setupSavedGame(savedGame);
                } else if (savedGame.getId() != null && savedGame.getId().equalsIgnoreCase("1")) {

                    if (callback != null) {
                        callback.onMatchRequestFailed(null);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Calls goOnline first, because clearStatusAndRequest and switchTimeSync can take databases
     * offline. The previous ps listener is removed so that only one stays attached.
     */
    private void listenPlayerStatus() {
        matchDatabase.getDatabase().goOnline();
        removePlayerStatusListener();
        if (auth != null && auth.getCurrentUser() != null) {
            psRef = matchDatabase.child("ps").child(auth.getCurrentUser().getUid());
            DebugLog.log("###", "Now setting ps listener.");
            psRef.addValueEventListener(psListener);
        }
    }

    /**
     * psRef is kept after removal; listenPlayerStatus replaces it on the next call.
     */
    private void removePlayerStatusListener() {
        if (psRef != null) {
            DebugLog.log("###", "Now removing previous ps listener.");
            psRef.removeEventListener(psListener);
        }
    }

    /**
     * Entry point for an assigned game, called from psListener and from reconnect. It saves the
     * game as JSON so reconnect can rebuild it, copies the mode and seat values into fields, keeps
     * or resets the undo bookkeeping, stops time sync and connection watching, and lets
     * connectGameServer start them again for the chosen database. A null saved game makes the
     * callback exit.
     */
    public void setupSavedGame(SavedGame savedGame) {
        if (savedGame != null) {
            DebugLog.log("###", "Now settingUp Ps params.");
            AppPreferences.getInstance().setSavedGameJson(new Gson().toJson(savedGame));
            if (callback != null) {
                callback.onMatchState(2);
            }
            // gameState must be assigned before seatCountFor(SavedGame) runs, because that method
            // reads this field and not its argument.
            gameState = savedGame;
            seatCount = seatCountFor(savedGame);
            gameMode = savedGame.getG();
            matchMode = savedGame.getA();
            // Gold mode is gameMode 3. It switches getNextPlayer to the gold turn order and
            // sendMove to the team finishing rule.
            isGoldMatch = gameMode == 3;
            playerSlot = savedGame.getZ();
            // The same server id and the same game id as the stored undo game mean the game is
            // being resumed, so the undo attempt count is kept. Example: a stored server 5 with
            // game "x" and a saved game on server 5 with id "x" keeps the count; any difference
            // resets it to 0 for the new game.
            if (AppPreferences.getInstance().getLastServerId() == savedGame.getS()
                    && savedGame.getId().equals(AppPreferences.getInstance().getUndoGameId())) {
                // On a resume, the game id is appended to the debug trace only once per
                // controller.
                if (debugLog.toString().isEmpty()) {
                    debugLog.append(savedGame.getId());
                }
            } else {
                AppPreferences.getInstance().setUndoAttempts(0);
                AppPreferences.getInstance().setUndoGameId(savedGame.getId());
                debugLog.append(savedGame.getId());
            }
            AppPreferences.getInstance().setLastGameId(savedGame.getId());
            AppPreferences.getInstance().setLastServerId(savedGame.getS());
            // Time sync and the connection listener are stopped here so that connectGameServer and
            // the later status 2 can start them again on the newly chosen database.
            ServerTimeSync.getInstance().stopServerTimeSync();
            removeConnectedListener();

            // Treats the client as connected, so the first false from .info/connected counts as a
            // drop.
            wasConnected = true;
            connectGameServer(savedGame);
            // Only the client in seat p1 with playerSlot 1 logs this ad state, so the event is
            // recorded once per game.
            if (localPlayer != null && localPlayer.equals("p1") && playerSlot == 1) {
                Tracker2.logAdState(savedGame.getId(), 0);
            }
        } else {
            if (callback != null) {
                callback.onExit();
            }
        }
    }


    /**
     * Chooses the game database from the saved game's server id. Id 1 keeps the injected database;
     * ids 3, 4 and 7 use named string resources; any other id is formatted into the
     * game_db_instance resource, so id 12 uses that resource with "12". Each branch then records
     * gameId and localPlayer and starts time sync, which later attaches the status listener.
     */
    private void connectGameServer(SavedGame savedGame) {
        Log.e("###", "assignedServer : " + savedGame.getS());
        // For a gold match, deleteTournamentRoom removes T/<roomKey> and forgets the key, if a key
        // is held.
        if (isGoldMatch) {
            deleteTournamentRoom();
        }
        // Long.parseLong("1") is just the number 1, so this branch keeps the database that was
        // passed to the constructor.
        if (savedGame.getS() == Long.parseLong("1")) {
            database.getDatabase().goOnline();
            gameId = savedGame.getId();
            localPlayer = savedGame.getW();
            syncTimeAndListenStatus(gameId);
        } else if (savedGame.getS() == Long.parseLong("3")) {
            database = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
            database.getDatabase().goOnline();
            gameId = savedGame.getId();
            localPlayer = savedGame.getW();
            syncTimeAndListenStatus(gameId);
        } else if (savedGame.getS() == Long.parseLong("4")) {
            database = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
            database.getDatabase().goOnline();
            gameId = savedGame.getId();
            localPlayer = savedGame.getW();
            syncTimeAndListenStatus(gameId);
        } else if (savedGame.getS() == Long.parseLong("7")) {
            database = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
            database.getDatabase().goOnline();
            gameId = savedGame.getId();
            localPlayer = savedGame.getW();
            syncTimeAndListenStatus(gameId);
        } else {
            database = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.game_db_instance,
                    String.valueOf(savedGame.getS()))).getReference();
            database.getDatabase().goOnline();
            gameId = savedGame.getId();
            localPlayer = savedGame.getW();
            syncTimeAndListenStatus(gameId);
        }

    }

    /**
     * Copies G/<id>/O/P into playersState and forwards it to the callback. The p1 client also logs
     * an ad state whenever any seat has status 2.
     */
    private ValueEventListener playersListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null) {
                playersState = dataSnapshot.getValue(PlayerSet.class);
                DebugLog.log("###", "playersChanged : " + dataSnapshot.toString());
                ToastManager.getInstance().showToast("P NODE, RECEIVED DATA :\n" + dataSnapshot);

                // Runs on every change to the players node, so p1 can log this state more than
                // once per game.
                if (localPlayer != null && localPlayer.equals("p1") && playersState != null && (

                        (playersState.getP1() != null && playersState.getP1().getS() == 2) ||
                                (playersState.getP2() != null && playersState.getP2().getS() == 2) ||
                                (playersState.getP3() != null && playersState.getP3().getS() == 2) ||
                                (playersState.getP4() != null && playersState.getP4().getS() == 2)) && gameId != null) {
                    Tracker2.logAdState(gameId, 1);
                }

                if (callback != null) {
                    callback.onPlayersChanged(playersState);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public void setCallback(BoardView boardView) {
        this.callback = boardView;
    }

    /**
     * Sets up a two-player request with seatCount 1 and roomType "2". Chat mode 1 is sent only
     * when canUseVoiceChat passes; otherwise 0 is sent.
     */
    public void requestTwoPlayerMatch(int betKey, boolean goldMode) {
        this.seatCount = 1;
        this.roomType = "2";
        this.betKey = betKey;
        if (canUseVoiceChat()) {
            requestMatch(this.betKey, 2, 1, goldMode);
        } else {
            requestMatch(this.betKey, 2, 0, goldMode);
        }
    }

    /**
     * Voice needs all of these: RECORD_AUDIO granted (checkSelfPermission returns 0,
     * PERMISSION_GRANTED), auth state 5, audioState 1, voice chat server "1", non-empty turn data,
     * and isRestricted false. auth must not be null here, because its current user is read without
     * a check.
     */
    private boolean canUseVoiceChat() {
        String callLevel;
        int loginState = AuthManager.getInstance().getAuthState(auth.getCurrentUser());
        callLevel = VoiceChatPrefs.getVoiceChatServer();
        Log.e("SignallingClient", "logInState " + loginState);
        String gems = VoiceChatPrefs.getTurnData();
        return ContextCompat.checkSelfPermission(appContext, "android.permission.RECORD_AUDIO") == 0
                && loginState == 5 && audioState == 1 && callLevel != null
                && callLevel.equals("1") && gems != null && gems.length() > 0 && !isRestricted();
    }

    /**
     * The same permission, server and turn-data checks as canUseVoiceChat, without the login,
     * audio and restriction checks. startVoiceCall uses it to choose how the call client starts.
     */
    private boolean hasVoicePermission() {
        String callLevel = VoiceChatPrefs.getVoiceChatServer();
        String gems = VoiceChatPrefs.getTurnData();
        return ContextCompat.checkSelfPermission(appContext, "android.permission.RECORD_AUDIO") == 0
                && callLevel != null && callLevel.equals("1") && gems != null && gems.length() > 0;
    }

    /**
     * Four-player requests always send chat mode 0, so they never ask for voice.
     */
    public void requestFourPlayerMatch(int betKey, boolean goldMode) {
        this.seatCount = 3;
        this.roomType = "4";
        this.betKey = betKey;
        requestMatch(this.betKey, 4, 0, goldMode);
    }

    /**
     * Puts the UI into the searching state and waits for an assignment without calling
     * MatchRequested. A count of 4 selects the four-player setup and also watches the M_4_<betKey>
     * matching node; any other positive count is treated as two players. A count of zero or less
     * is reported as a failed request.
     */
    public void startMatchWaiting(int count, int betKey) {
        if (count > 0) {
            roomType = count == 4 ? "4" : "2";
            seatCount = roomType.equals("4") ? 3 : 1;
            if (callback != null) {
                callback.onSearchStarted();
            }
            if (callback != null) {
                callback.onSearchStarted();
                callback.onMatchState(1);
            }
            if (count == 4) {
                listenMatchingNode("m".toUpperCase() + "_" + count + "_" + betKey);
            }
            listenPlayerStatus();
        } else {
            if (callback != null) {
                callback.onMatchRequestFailed(null);
            }
        }
    }

    /**
     * Writes a move for matchMode 0 when the local player holds the turn; other modes forward it
     * to sendMoveCommand. The next holder comes from getNextPlayer, stays with the mover for an
     * extra turn, or becomes "" when the finishing move leaves at most one active opponent. A
     * finishing move is written at G/<id> with M/ paths together with the mover's status 4; any
     * other move is written at G/<id>/M.
     */
    public void sendMove(BoardRecord gameState, boolean extraTurn, boolean finished, int move, String playerKey) {

        if (matchMode == 0) {
            if (!isConnected) {
                return;
            }
            // The counter is read once and written as index + 1. Example: turnIndex 7 writes c 8,
            // which onMoveReceived on every client accepts as a new turn because 8 is greater than
            // 7.
            int index = turnIndex;
            if (lastTurnUser.equals(localPlayer) && gameId != null) {

                HashMap<String, Object> updateBoard = new HashMap<>();

                String nextTurnUser = getNextPlayer(gameState.getU());
                boolean isSixReleased = false;
                // With two players, the first to finish ends the turn cycle, so no next holder is
                // written.
                if (finished && seatCount == 1) {
                    nextTurnUser = "";
                } else if (finished && seatCount > 1) {

                    // Counts the opponents with status 1 or 2, leaving out localPlayer. Example:
                    // p1 finishes while p2 has 1, p3 has 3 and p4 has 2, so the count is 2 and the
                    // turn passes on; with only p2 still active the count is 1 and the next holder
                    // becomes "".
                    int activePlayers;
                    if (!isGoldMatch) {
                        activePlayers = 0;
                        if (playersState.getP1() != null && !localPlayer.equals("p1")
                                && (playersState.getP1().getS() == 1 || playersState.getP1().getS() == 2)) {
                            activePlayers = 1;
                        }
                        if (playersState.getP2() != null && !localPlayer.equals("p2")
                                && (playersState.getP2().getS() == 1 || playersState.getP2().getS() == 2)) {
                            activePlayers++;
                        }
                        if (playersState.getP3() != null && !localPlayer.equals("p3")
                                && (playersState.getP3().getS() == 1 || playersState.getP3().getS() == 2)) {
                            activePlayers++;
                        }
                        if (playersState.getP4() != null && !localPlayer.equals("p4")
                                && (playersState.getP4().getS() == 1 || playersState.getP4().getS() == 2)) {
                            activePlayers++;
                        }

                    } else {
                        /* ### LOGIC FOR GOLD MATCH, to finish match, one team must have all counters at one party ### */

                        int team1Count = countHomeTokens(gameState, playerKey);
                        // Gold rule: the mover's seat and its teammate (p1 with p3, p2 with p4)
                        // must both have four tokens home. Only then does the match end for this
                        // move and isSixReleased allow status 4; otherwise activePlayers is 2 so
                        // play continues.
                        int team2Count = countHomeTokens(gameState, getTeammate(playerKey));
                        if (team1Count == team2Count && team2Count == 4) {
                            activePlayers = 1;
                            isSixReleased = true;
                        } else {
                            activePlayers = 2;
                        }

                    }
                    if (activePlayers <= 1) {
                        nextTurnUser = "";
                    }

                }
                // An extra turn keeps the mover as the next holder, but only when the move does
                // not finish.
                if (!finished && extraTurn) {
                    nextTurnUser = gameState.getU();
                }

                // The d value collects the moves made while the same seat keeps the turn, and is
                // cleared when the turn passes. Example: d "6" and move 3 give "6,3"; if the turn
                // then goes to another seat, d is written as null.
                if (gameState.getU().equalsIgnoreCase(nextTurnUser)) {
                    if (gameState.getD() != null && !gameState.getD().isEmpty()) {
                        gameState.setD(gameState.getD() + "," + move);
                    } else {
                        gameState.setD(String.valueOf(move));
                    }
                } else {
                    gameState.setD(null);
                }
                // All M/ paths and O/P/<seat>/s go into one updateChildren call on G/<id>, so the
                // move and the status change are applied together as one multi-path update.
                if (finished) {
                    updateBoard.put("M/u", nextTurnUser);
                    updateBoard.put("M/c", index + 1);
                    updateBoard.put("M/t", ServerValue.TIMESTAMP);
                    updateBoard.put("M/m", gameState.getM());
                    updateBoard.put("M/d", gameState.getD());
                    // markExitedTokens runs before the diff, so the tokens of players who left are
                    // written at their fixed values.
                    if (seatCount > 1) {
                        markExitedTokens(gameState);
                    }
                    putTokenChanges(updateBoard, gameState, finished);
                    // Outside gold mode, finishing always marks this seat with status 4; in gold
                    // mode only when the whole team is home.
                    if (!isGoldMatch) {
                        updateBoard.put("O/P/" + localPlayer + "/s", 4);
                    } else if (isSixReleased) {
                        updateBoard.put("O/P/" + localPlayer + "/s", 4);
                    }
                    DebugLog.log("###", "sending move :\n" + updateBoard);
                    database.child("G").child(gameId).updateChildren(updateBoard);
                } else {
                    // The map is rooted at G/<id>/M here, so the keys have no M/ prefix and
                    // putTokenChanges receives false.
                    updateBoard.put("u", nextTurnUser);
                    updateBoard.put("c", index + 1);
                    updateBoard.put("t", ServerValue.TIMESTAMP);
                    updateBoard.put("m", gameState.getM());
                    updateBoard.put("d", gameState.getD());
                    if (seatCount > 1) {
                        markExitedTokens(gameState);
                    }
                    putTokenChanges(updateBoard, gameState, finished);
                    DebugLog.log("###", "sending move :\n" + updateBoard);
                    database.child("G").child(gameId).child("M").updateChildren(updateBoard);
                }
            }
        } else {
            if (!isConnected) {
                return;
            }
            if (lastTurnUser.equals(localPlayer) && gameId != null) {
                sendMoveCommand(gameState, move);
            }
        }
    }

    // Only token positions that differ from the last received move are written.
    private void putTokenChanges(HashMap<String, Object> board, BoardRecord gameState, boolean isTurnChanged) {

        // The M/ prefix is used when the update map is rooted at G/<id> for a finishing move, and
        // no prefix when it is rooted at G/<id>/M. A token is skipped when its last received value
        // is null. Example: last e 5 and new e 11 puts "e" with 11, or "M/e" with 11 for a
        // finishing move.
        String path = "";
        if (isTurnChanged) {
            path = "M/";
        }
        if (lastMoveState.getE() != null && !lastMoveState.getE().equals(gameState.getE())) {
            board.put(path + "e", gameState.getE());
        }
        if (lastMoveState.getF() != null && !lastMoveState.getF().equals(gameState.getF())) {
            board.put(path + "f", gameState.getF());
        }
        if (lastMoveState.getG() != null && !lastMoveState.getG().equals(gameState.getG())) {
            board.put(path + "g", gameState.getG());
        }
        if (lastMoveState.getH() != null && !lastMoveState.getH().equals(gameState.getH())) {
            board.put(path + "h", gameState.getH());
        }
        if (lastMoveState.getI() != null && !lastMoveState.getI().equals(gameState.getI())) {
            board.put(path + "i", gameState.getI());
        }
        if (lastMoveState.getJ() != null && !lastMoveState.getJ().equals(gameState.getJ())) {
            board.put(path + "j", gameState.getJ());
        }
        if (lastMoveState.getK() != null && !lastMoveState.getK().equals(gameState.getK())) {
            board.put(path + "k", gameState.getK());
        }
        if (lastMoveState.getL() != null && !lastMoveState.getL().equals(gameState.getL())) {
            board.put(path + "l", gameState.getL());
        }
        if (lastMoveState.getN() != null && !lastMoveState.getN().equals(gameState.getN())) {
            board.put(path + "n", gameState.getN());
        }
        if (lastMoveState.getO() != null && !lastMoveState.getO().equals(gameState.getO())) {
            board.put(path + "o", gameState.getO());
        }
        if (lastMoveState.getP() != null && !lastMoveState.getP().equals(gameState.getP())) {
            board.put(path + "p", gameState.getP());
        }
        if (lastMoveState.getQ() != null && !lastMoveState.getQ().equals(gameState.getQ())) {
            board.put(path + "q", gameState.getQ());
        }
        if (lastMoveState.getR() != null && !lastMoveState.getR().equals(gameState.getR())) {
            board.put(path + "r", gameState.getR());
        }
        if (lastMoveState.getS() != null && !lastMoveState.getS().equals(gameState.getS())) {
            board.put(path + "s", gameState.getS());
        }
        if (lastMoveState.getV() != null && !lastMoveState.getV().equals(gameState.getV())) {
            board.put(path + "v", gameState.getV());
        }
        if (lastMoveState.getW() != null && !lastMoveState.getW().equals(gameState.getW())) {
            board.put(path + "w", gameState.getW());
        }
    }

    /**
     * Writes the rolled value as "<dice>~<counter>" to G/<id>/D, only for the turn holder and only
     * when counter equals turnIndex. Example: dice 4 at counter 12 writes "4~12". Values of 7 or
     * more are written as "1~<counter>", and the value itself goes to wd_<seat> in the same
     * update.
     */
    public void sendDice(int dice, int counter) {
        if (!isConnected) {
            return;
        }

        int index = turnIndex;
        if (lastTurnUser.equals(localPlayer) && gameId != null) {
            if (counter != index) {
                return;
            } else {
                if (dice < 7) {
                    debugLog.append("\nsending Dice: ").append(dice).append(",").append(counter).append(",").append(lastTurnUser);
                    database.child("G").child(gameId).child("D").setValue(dice + "~" + index);
                } else {
                    Map<String, Object> diceUpdate = new HashMap<>();
                    diceUpdate.put("D", "1" + "~" + index);
                    diceUpdate.put("wd_" + localPlayer, localPlayer + "~" + dice);
                    database.child("G").child(gameId).updateChildren(diceUpdate);
                }
            }
        }
    }

    /**
     * Stops the timer and the listeners. If this seat is still playing and holds the turn, the
     * turn is passed to the next player with counter turnIndex + 1. The seat is then marked status
     * 3, and ps/<uid> is deleted so no old assignment remains.
     */
    public void exitMatch(DatabaseReference databaseSession) {
        if (gameId != null) {
            stopTurnTimer();
            removeGameListeners();

            // playersState still holds the last snapshot after the listeners are removed, so the
            // seat status read here is the last one received.
            PlayerInfo playerInfo = null;
            if (localPlayer != null && playersState != null) {
                switch (localPlayer) {
                    case "p1":
                        playerInfo = playersState.getP1();
                        break;
                    case "p2":
                        playerInfo = playersState.getP2();
                        break;
                    case "p3":
                        playerInfo = playersState.getP3();
                        break;
                    case "p4":
                        playerInfo = playersState.getP4();
                        break;
                    default:
                        break;
                }
            }

            // Passing the turn only while holding it avoids writing over a turn that belongs to
            // someone else; the move m value is cleared so no animation is replayed.
            if (playerInfo != null && (playerInfo.getS() == 1 || playerInfo.getS() == 2) && lastTurnUser != null
                    && localPlayer != null && lastTurnUser.equals(localPlayer)) {
                String nextTurnUser = getNextPlayer(lastTurnUser);
                if (nextTurnUser != null) {
                    HashMap<String, Object> updateBoard = new HashMap<>();
                    updateBoard.put("M/u", nextTurnUser);
                    updateBoard.put("M/m", "");
                    updateBoard.put("M/c", turnIndex + 1);
                    updateBoard.put("M/t", ServerValue.TIMESTAMP);
                    database.child("G").child(gameId).updateChildren(updateBoard);
                }
            }

            // A seat that is still playing reports exit success or failure only after the status
            // write completes.
            if (playerInfo != null && (playerInfo.getS() == 1 || playerInfo.getS() == 2)) {
                database.child("G").child(gameId).child("O").child("P").child(localPlayer).child("s").setValue(Integer.valueOf(3))
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            ToastManager.getInstance().showToast("exit success");
                            if (callback != null) {
                                callback.onExitResult(true);
                            }
                        } else {
                            ToastManager.getInstance().showToast("exit fail");
                            if (callback != null) {
                                callback.onExitResult(false);
                            }
                        }
                    }
                });
            } else {
                // A seat that is no longer playing is still marked status 3, without waiting, and
                // the exit is reported as successful at once.
                if (gameId != null && localPlayer != null) {
                    if (!localPlayer.isEmpty()) {
                        database.child("G").child(gameId).child("O").child("P").child(localPlayer).child("s").setValue(Integer.valueOf(3));

                    }
                }
                ToastManager.getInstance().showToast("exit success player is not playing anymore.");
                if (callback != null) {
                    callback.onExitResult(true);
                }

            }
        }

        // Runs even when no game was attached, so a pending assignment under ps is cleared as
        // well.
        if (auth != null && auth.getCurrentUser() != null) {
            matchDatabase.getDatabase().goOnline();
            matchDatabase.child("ps").child(auth.getCurrentUser().getUid()).removeValue();
        }
    }

    public void cancelMatching() {
        leaveMatchingNode(betKey);
    }

    /**
     * True when the signed-in uid equals any of the four seat values of the room. Returns false
     * for a null room or when no user is signed in.
     */
    private boolean isInRoom(Details details) {
        boolean flag = false;
        if (details != null && auth.getCurrentUser() != null) {
            String uid = auth.getCurrentUser().getUid();
            if (details.getP1() != null && details.getP1().equals(uid)) {
                flag = true;
            }

            if (!flag) {
                if (details.getP2() != null && details.getP2().equals(uid)) {
                    flag = true;
                }
                if (!flag) {
                    if (details.getP3() != null && details.getP3().equals(uid)) {
                        flag = true;
                    }
                    if (!flag) {
                        if (details.getP4() != null && details.getP4().equals(uid)) {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    public CoinDistribution getWaitingState() {
        return waitingState;
    }

    /**
     * Stops voice and resets the turn counter, the static timer handler and the static game id.
     * After this, startTurnTimer and stopTurnTimer do nothing until a new controller constructs a
     * handler.
     */
    public void release() {
        stopVoiceCall();
        turnIndex = 0;
        timerHandler = null;
        gameId = null;
    }

    public String getGameId() {
        return gameId;
    }

    public void setResyncPending(boolean resync) {
        this.resyncPending = resync;
    }


    public String getLocalPlayer() {
        return localPlayer;
    }

    public boolean isJoinedRoom() {
        return joinedRoom;
    }

    public void setJoinedRoom(boolean joinedRoom) {
        this.joinedRoom = joinedRoom;
    }


    public int getSeatCount() {
        return seatCount;
    }

    public void setAudioState(int soundMode) {
        this.audioState = soundMode;
    }

    /**
     * True only when the saved game's go value is 1. p1 also uses this value to decide on gold
     * tracking in fetchOverview.
     */
    public boolean isGoEnabled() {
        return (gameState != null && gameState.getGo() == 1);
    }

    /**
     * Reads the saved game's l value, splits it on "_" and parses the third part as the bet id;
     * for a value shaped x_y_3 the id is 3, and LudoUtils gives its fee. Returns -1 when there is
     * no saved game, id or l value. A value with fewer than three parts, or a non-numeric third
     * part, throws.
     */
    public long getEntryFee() {
        long entryFee = -1;
        if (gameState != null) {
            if (gameState.getId() != null && gameState.getL() != null) {
                int id = Integer.parseInt(gameState.getL().split("_")[2]);
                entryFee = LudoUtils.getBetEntryFee(id);
            }
        }
        return entryFee;
    }

    /**
     * True for status 1 or 2, and also when localPlayer or playersState is null, that is, before
     * the players are known. False for a seat key outside p1 to p4 or for a seat that has no
     * entry.
     */
    public boolean isStillPlaying() {
        PlayerInfo playerInfo = null;

        if (localPlayer != null && playersState != null) {
            switch (localPlayer) {
                case "p1":
                    playerInfo = playersState.getP1();
                    break;
                case "p2":
                    playerInfo = playersState.getP2();
                    break;
                case "p3":
                    playerInfo = playersState.getP3();
                    break;
                case "p4":
                    playerInfo = playersState.getP4();
                    break;
                default:
                    break;
            }
        }

        boolean allow = localPlayer == null || playersState == null || (playerInfo != null && (playerInfo.getS() == 1 || playerInfo
                .getS() == 2));
        return allow;
    }

    /**
     * Handles each G/<id>/M snapshot in matchMode 0. A counter above turnIndex, or a counter of 0,
     * starts a new turn: lastTurnUser, turnIndex and turnStartTime are taken from it, the timer is
     * re-armed and the callback gets a copy. A counter equal to turnIndex only re-arms the timer,
     * -2 reports a skipped turn, and any other lower counter is ignored.
     */
    private void onMoveReceived(BoardRecord gameState) {
        if (!isConnected) {
            return;
        }
        if (callback != null) {
            callback.setSyncing(false);
        }
        // Exited players' tokens are moved to their fixed values before the comparison and the
        // copy, so the board never shows them in play.
        if (seatCount > 1) {
            markExitedTokens(gameState);
        }
        // Example: with turnIndex 9, counter 9 re-arms the timer, 10 becomes the new turn, 8 is
        // ignored and -2 is a skip.
        if (gameState.getC() <= turnIndex && gameState.getC() != 0) {
            if (gameState.getC() == turnIndex) {
                Object firebaseServerTime = gameState.getT();
                if (firebaseServerTime != null) {
                    // timeDiff is the converted server turn start minus the synced local time now,
                    // so it becomes more negative as the turn runs. Example: a turn that started
                    // 4000 ms ago gives -4000.
                    long timeDiff = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) firebaseServerTime)
                            - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                    stopTurnTimer();
                    if (gameState.getU().equals(localPlayer)) {
                        // The local holder gets 15000 ms minus the time already used, kept between
                        // 0 and 15000. Example: 4000 ms used gives 11000; 20000 ms used gives 0,
                        // so the timeout fires at once.
                        turnTimeoutMs = timeDiff + 15000L;
                        if (turnTimeoutMs > 15000L) {
                            turnTimeoutMs = 15000L;
                        } else if (turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 0L;
                        }
                    } else if (!gameState.getU().isEmpty()) {
                        // Another seat's turn gets 30000 ms minus the time used, reset to the full
                        // 30000 when the result falls outside 1 to 30000, and then 2000 ms more.
                        // Example: 5000 ms used gives 27000; 40000 ms used gives 30000 + 2000 =
                        // 32000.
                        turnTimeoutMs = timeDiff + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 30000L;
                        }
                        turnTimeoutMs += 2000L;
                    }
                    // An empty holder means the game has no next player, so no timer is armed.
                    if (!gameState.getU().equals("")) {
                        startTurnTimer(turnTimeoutMs, lastTurnUser);
                    }
                }
            } else if (gameState.getC() == -2 && callback != null) {
                callback.onTurnSkipped(gameState.getC(), gameState.getTc());
            }
        } else {
            // Accepting the new counter here is what makes sendMove and sendDice treat this client
            // as the holder when u equals localPlayer.
            lastTurnUser = gameState.getU();
            turnIndex = gameState.getC();
            Object firebaseServerTime = gameState.getT();
            if (firebaseServerTime != null) {
                turnStartTime = firebaseServerTime;
                long timeDiff = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) firebaseServerTime)
                        - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                stopTurnTimer();
                if (gameState.getU().equals(localPlayer)) {
                    // While no dice value has been seen for this counter (lastDiceCounter is
                    // lower), the shorter 15000 ms budget applies; after the dice, the 30000 ms
                    // budget applies. Example: lastDiceCounter 10 and counter 11 gives 15000 minus
                    // the time used.
                    if (lastDiceCounter < gameState.getC()) {
                        turnTimeoutMs = timeDiff + 15000L;
                        if (turnTimeoutMs > 15000L) {
                            turnTimeoutMs = 15000L;
                        } else if (turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 0L;
                        }
                    } else {
                        turnTimeoutMs = timeDiff + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 30000L;
                        }
                    }
                } else if (!gameState.getU().isEmpty()) {
                    turnTimeoutMs = timeDiff + 30000L;
                    if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                        turnTimeoutMs = 30000L;
                    }
                    turnTimeoutMs += 2000L;
                }
            }
            if (!gameState.getU().equals("")) {
                startTurnTimer(turnTimeoutMs, lastTurnUser);
            }
            // Both branches deliver a copy of the board to the callback and leave resyncPending
            // false. The callback is not null-checked here.
            if (!resyncPending) {
                if (resyncPending) {
                    resyncPending = false;
                }
                callback.onBoardUpdate(copyState(gameState), String.valueOf(turnTimeoutMs), 0, matchMode, 0);
            } else if (resyncPending) {
                resyncPending = false;
                callback.onBoardUpdate(copyState(gameState), String.valueOf(turnTimeoutMs), 0, matchMode, 0);
            }
        }
    }

    // Tokens of players who left the match (status 3) are moved to fixed off-board positions.
    private void markExitedTokens(BoardRecord gameState) {
        if (playersState != null) {
            // Seat p1 owns tokens e to h, p2 owns i to l, p3 owns n to q and p4 owns r, s, v and
            // w. The values 77 to 92 are given in that same order, four per seat, and the passed
            // record is changed in place.
            if (playersState.getP1() != null && playersState.getP1().getS() == 3) {
                gameState.setE(77);
                gameState.setF(78);
                gameState.setG(79);
                gameState.setH(80);
            }
            if (playersState.getP2() != null && playersState.getP2().getS() == 3) {
                gameState.setI(81);
                gameState.setJ(82);
                gameState.setK(83);
                gameState.setL(84);
            }
            if (playersState.getP3() != null && playersState.getP3().getS() == 3) {
                gameState.setN(85);
                gameState.setO(86);
                gameState.setP(87);
                gameState.setQ(88);
            }
            if (playersState.getP4() != null && playersState.getP4().getS() == 3) {
                gameState.setR(89);
                gameState.setS(90);
                gameState.setV(91);
                gameState.setW(92);
            }
        }
    }

    /**
     * Copies the turn values and the sixteen token fields into a new record, so the callback works
     * on its own object and not on the record held in lastMoveState.
     */
    private BoardRecord copyState(BoardRecord gameState) {
        BoardRecord copy = new BoardRecord();
        copy.setM(gameState.getM());
        copy.setU(gameState.getU());
        copy.setC(gameState.getC());
        copy.setT(gameState.getT());
        copy.setSk(gameState.getSk());
        copy.setD(gameState.getD());
        copy.setE(gameState.getE());
        copy.setF(gameState.getF());
        copy.setG(gameState.getG());
        copy.setH(gameState.getH());
        copy.setI(gameState.getI());
        copy.setJ(gameState.getJ());
        copy.setK(gameState.getK());
        copy.setL(gameState.getL());
        copy.setN(gameState.getN());
        copy.setO(gameState.getO());
        copy.setP(gameState.getP());
        copy.setQ(gameState.getQ());
        copy.setR(gameState.getR());
        copy.setS(gameState.getS());
        copy.setV(gameState.getV());
        copy.setW(gameState.getW());
        return copy;
    }

    /**
     * keepSynced(false) stops the SDK from keeping this path cached after the listener is removed.
     * The old listener is detached only while gameId is set.
     */
    private void listenMoves(String id) {
        if (moveRef != null && gameId != null) {
            DebugLog.log("###", "now removing moveListener");
            moveRef.removeEventListener(moveListener);
            moveRef = null;
        }
        if (id != null && !id.isEmpty()) {
            moveRef = database.child("G").child(id).child("M");
            moveRef.keepSynced(false);
            moveRef.addValueEventListener(moveListener);
        }
    }

    /**
     * Replaces any earlier players listener before attaching the new one, so playersListener is
     * never registered twice on the same field.
     */
    private void listenPlayers(String id) {
        if (playersRef != null) {
            playersRef.removeEventListener(playersListener);
        }
        if (id != null && !id.isEmpty()) {
            playersRef = database.child("G").child(id).child("O").child("P");
            playersRef.keepSynced(false);
            playersRef.addValueEventListener(playersListener);
        }
    }

    /**
     * The D node carries values shaped "<dice>~<counter>", which diceListener splits.
     */
    private void listenDice(String id) {
        removeDiceListener();
        if (id != null && !id.isEmpty()) {
            diceRef = database.child("G").child(id).child("D");
            diceRef.keepSynced(false);
            diceRef.addValueEventListener(diceListener);
        }
    }

    private void removeDiceListener() {
        if (diceRef != null && gameId != null) {
            diceRef.removeEventListener(diceListener);
        }
    }

    /**
     * The status listener is attached only from onFetched, and it leads to all other game
     * listeners through status 2. This way the move and dice listeners convert server timestamps
     * only after an offset has been fetched. A failed fetch makes the callback exit.
     */
    private void syncTimeAndListenStatus(String newGameId) {
        gameId = newGameId;
        if (statusRef != null && gameId != null) {
            removeStatusListener();
        }
        ServerTimeSync.getInstance().setOffsetListener(new ServerTimeSync.OffsetListener() {
            @Override
            public void onFetched() {
                if (gameId != null && !gameId.isEmpty()) {
                    if (statusRef != null && gameId != null) {
                        removeStatusListener();
                    }
                    // removeAllListeners also drops the ps, matching, room and lobby listeners,
                    // because a game is now attached.
                    removeAllListeners();
                    statusRef = database.child("G").child(gameId).child("s");
                    statusRef.addValueEventListener(statusListener);
                }
            }

            @Override
            public void onFetchFailed() {
                if (callback != null) {
                    callback.onExit();
                }
            }
        });
        ServerTimeSync.getInstance().startServerTimeSync(database.getDatabase());
    }

    private void removeStatusListener() {
        if (statusRef != null) {
            statusRef.removeEventListener(statusListener);
            statusRef = null;
        }
    }

    /**
     * Reads G/<id>/O once, after status 2. It stores the stats, names and seat states, checks the
     * app version lead, starts or reports voice and passes the colors. Only then does it attach
     * the game listeners, so getPlayerInfo and getColor have data before the first chat or move
     * arrives. statsFetching blocks a second read while one is pending and is cleared on both
     * outcomes.
     */
    private void fetchOverview(final String id) {
        if (!statsFetching && id != null && !id.isEmpty()) {
            statsFetching = true;
            database.child("G").child(id).child("O").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    DebugLog.log("### ", "userStats dataSnapshot " + dataSnapshot);
                    ToastManager.getInstance().showToast("O NODE, RECEIVED DATA :\n" + dataSnapshot);
                    statsFetching = false;
                    if (dataSnapshot != null && dataSnapshot.getKey() != null) {
                        MatchSnapshot overview = dataSnapshot.getValue(MatchSnapshot.class);
                        if (overview != null) {
                            if (overview.getU() != null) {
                                userStats = overview.getU();
                                // Called only when stats are present; the version lead prompt is
                                // shown at most once per game id, as checkVersionLead checks.
                                checkVersionLead(userStats);
                                if (localPlayer != null && localPlayer.equals("p1") && gameState != null
                                        && gameState.getGo() == 1) {
                                    Tracker2.logGoldState(id, userStats.getB(), 1);
                                }
                            }
                            playerName1 = overview.getU1();
                            playerName2 = overview.getU2();
                            playerName3 = overview.getU3();
                            playerName4 = overview.getU4();
                            playersState = overview.getP();
                            if (callback != null) {
                                callback.onPlayersChanged(playersState);
                            }
                            // Exceptions here, such as a null voice server setting or null
                            // userStats, are caught so that attachGameListeners still runs.
                            try {
                                if (overview.getC() != null && overview.getC().intValue() == 1
                                        && VoiceChatPrefs.getVoiceChatServer().equals("1")) {
                                    startVoiceCall(id);
                                } else if (callback != null) {
                                    callback.onVoiceState(1);
                                }
                                if (callback != null) {
                                    callback.onColors(userStats.getCl1(), userStats.getCl2(), userStats.getCl3(),
                                            userStats.getCl4());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            attachGameListeners();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    statsFetching = false;
                }
            });
        }
    }

    /**
     * matchMode 0 watches the M and D nodes; other modes watch the Z and Y nodes. The chat,
     * animoji, gift and board-chat paths are watched in every mode, gated by seatCount.
     */
    private void attachGameListeners() {
        listenWaiting(gameId);
        listenPlayers(gameId);
        if (matchMode == 0) {
            listenMoves(gameId);
            listenDice(gameId);
        } else {
            listenBoard(gameId);
            listenDiceState(gameId);
        }
        listenChat(gameId);
        listenAnimoji(gameId);
        listenGifts(gameId);
        listenBdChat(gameId);
        // gameMode 1 loads the PM chat node; every other mode loads PC. Both feed
        // chatEventListener.
        if (gameMode == 1) {
            loadPmChat();
        } else {
            loadPublicChat();
        }
    }

    /**
     * Casts the context to MainActivity, so a context of another type ends in the catch and no
     * call is made. With voice permission the client is created with mode 3 and loads ICE servers;
     * without it the client is created with mode 1 and starts the call directly.
     */
    private void startVoiceCall(String id) {
        try {
            if (appContext != null) {
                MainActivity activity = (MainActivity) appContext;
                if (activity != null) {
                    if (hasVoicePermission()) {
                        callClient = new WebRtcCallClient(activity, 3, id, localPlayer, callback);
                        callClient.loadIceServers();
                        if (callback != null) {
                            callback.onVoiceState(3);
                        }
                        // Only p1 logs this video cache state, so the event is recorded once per
                        // game.
                        if (id != null && localPlayer != null && localPlayer.equals("p1")) {
                            Tracker2.logVideoCacheState(id, 0);
                        }
                    } else {
                        callClient = new WebRtcCallClient(activity, 1, id, localPlayer, callback);
                        callClient.startCall();
                        if (callback != null) {
                            callback.onVoiceState(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleCallMute() {
        if (callClient != null) {
            callClient.toggleMic();
        }
    }

    /**
     * Exceptions from destroy are caught, so teardown paths such as onDisconnected keep going.
     */
    private void stopVoiceCall() {
        try {
            if (callClient != null) {
                callClient.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastMoveState is set before onMoveReceived runs, and even when it returns early while
     * disconnected, so putTokenChanges compares against the newest server copy.
     */
    private ValueEventListener moveListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                DebugLog.log("###", "moveListener : " + dataSnapshot);
                ToastManager.getInstance().showToast("M NODE, RECEIVED DATA :\n" + dataSnapshot);

                BoardRecord gameState = dataSnapshot.getValue(BoardRecord.class);

                if (gameState != null) {
                    lastMoveState = gameState;
                    onMoveReceived(gameState);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Reads the D value "<dice>~<counter>". For the local holder with a known turn start, the
     * timer is re-armed with 30000 ms minus the time used, kept between 0 and 30000; example:
     * 12000 ms used gives 18000. Otherwise the current turnTimeoutMs is reported. A value without
     * "~" is ignored.
     */
    private ValueEventListener diceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "diceListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("DICE NODE, RECEIVED DATA :\n" + dataSnapshot);
            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                return;
            }

            String diceData = dataSnapshot.getValue(String.class);
            if (diceData != null) {
                long clockTime;
                long convertedTime;
                if (lastTurnUser.equals(localPlayer)) {
                    if (turnStartTime != null) {
                        long firebaseServerTime = (long) turnStartTime;
                        convertedTime = ServerTimeSync.getInstance().convertServerTimestampToLocal(firebaseServerTime);
                        long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                        long timeDiff = convertedTime - now;
                        stopTurnTimer();
                        long msStarting = timeDiff + 30000L;
                        if (msStarting > 30000L) {
                            msStarting = 30000L;
                        } else if (msStarting <= 0) {
                            msStarting = 0;
                        }
                        clockTime = msStarting;
                        if (!lastTurnUser.isEmpty()) {
                            startTurnTimer(clockTime, lastTurnUser);
                        }
                    } else {
                        clockTime = turnTimeoutMs;
                    }
                } else {
                    clockTime = turnTimeoutMs;
                }

                String value[] = diceData.split("~");
                if (value.length > 1) {
                    // Recording the counter switches onMoveReceived and boardListener to the 30000
                    // ms budget for this turn.
                    lastDiceCounter = Integer.valueOf(value[1]);
                    debugLog.append("\nReceived Dice: ").append(value[0]).append(",").append(value[1]).append(",").append(lastTurnUser);
                    callback.onDiceReceived(diceData, String.valueOf(clockTime));
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Reads the match status at G/<id>/s. A missing value makes the callback exit. Status 2 starts
     * the match: connection watching begins and fetchOverview attaches the game listeners. Status
     * 3 drops the listeners and clears gameId. Status 4 drops the listeners and reports the end
     * with the last waiting state.
     */
    private ValueEventListener statusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "statusListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("Match Status Changed");
            ToastManager.getInstance().showToast("PLAYER NODE (p in G/O), RECEIVED DATA :\n" + dataSnapshot);

            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                if (callback != null) {
                    callback.onExit();
                }
                return;
            }
            Integer status = dataSnapshot.getValue(Integer.class);
            if (status != null) {
                matchStatusCode = status;

                if (callback != null) {
                    callback.onMatchStatus(status);
                }
                if (status == 2) {
                    if (callback != null) {
                        callback.onMatchState(3);
                    }
                    // Connection watching starts only once the match has begun, so a drop before
                    // status 2 triggers no reconnect.
                    listenConnection();
                    matchStarted = true;
                    ToastManager.getInstance().showToast("Match started");
                    fetchOverview(gameId);
                } else if (status == 3) {
                    // removeGameListeners returns early when gameId is null, so gameId is cleared
                    // only after the listeners are gone.
                    stopTurnTimer();
                    removeGameListeners();
                    gameId = null;
                } else if (status == 4) {
                    stopTurnTimer();
                    removeGameListeners();
                    if (callback != null) {
                        callback.onMatchEnded(waitingState);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onExit();
                }
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            DebugLog.log("###", databaseError.getMessage());
        }
    };

    /**
     * Shared by the m1 to m4 chat paths. The snapshot key tells the callback which seat sent the
     * message; the callback must be set.
     */
    private ValueEventListener chatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "chatListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("CHAT NODE, RECEIVED DATA :\n" + dataSnapshot);
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                String data = dataSnapshot.getValue(String.class);
                if (data != null) {
                    callback.onChatReceived(data, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ValueEventListener waitingListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                DebugLog.log("###", "playersChanged : " + dataSnapshot.toString());
                ToastManager.getInstance().showToast("W NODE, RECEIVED DATA :\n" + dataSnapshot);
                // The whole waiting node is replaced on each change, and statusListener hands the
                // last copy to onMatchEnded.
                waitingState = dataSnapshot.getValue(CoinDistribution.class);
                callback.onWaitingChanged(waitingState);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Watches .info/connected. Every value updates isConnected and the callback. The first value
     * after listenConnection is skipped, so the state at attach time causes no action. After that,
     * false tears the game down through onDisconnected, and a true that follows a false rebuilds
     * it through reconnect. Example: attach true (skipped), false (listeners removed), true
     * (reconnect).
     */
    private ValueEventListener connectedListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot.getValue() == null || dataSnapshot.getValue(Boolean.class) == null) {
                return;
            }
            Boolean connected = dataSnapshot.getValue(Boolean.class);
            if (connected != null) {
                isConnected = connected;

                if (callback != null) {
                    callback.onConnectionChanged(connected.booleanValue());
                }
                if (!skipConnectionEvent) {
                    if (isConnected) {
                        if (!wasConnected) {
                            wasConnected = true;
                            reconnect();
                        }
                    } else {
                        onDisconnected();
                        wasConnected = false;
                    }
                } else {
                    skipConnectionEvent = false;
                }

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public SavedGame getSavedGame() {
        return gameState;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public boolean isRoomCreated() {
        return roomCreated;
    }

    public void setRoomCreated(boolean roomCreated) {
        this.roomCreated = roomCreated;
    }

    /**
     * Creates a four-player private room under a fresh key. If checkRoomKey finds the key taken,
     * it calls this method again, so a new key is tried until a free one is found.
     */
    public void createPrivateRoom(int betKey) {
        seatCount = 3;
        roomType = "4";
        this.betKey = betKey;
        roomKey = generateRoomKey();
        checkRoomKey(roomKey);
    }

    // Four random digits followed by the last four digits of the current time.
    private String generateRoomKey() {
        // Four SecureRandom digits followed by the current time in milliseconds modulo 10000,
        // padded to four digits. Example: 1234567890005 ms gives "0005", so a key looks like
        // "3817" followed by "0005".
        StringBuilder key = new StringBuilder();
        Random rand = new SecureRandom();

        for (int i = 0; i < 4; i++) {
            key.append(rand.nextInt(10));
        }
        Calendar cal = Calendar.getInstance();
        long millis = cal.getTimeInMillis();
        long reverse = millis % 10000;
        String modified = String.format(Locale.ENGLISH, "%04d", reverse);

        key.append(modified);
        return key.toString().trim();
    }

    /**
     * Reads R/<key> once. An empty node means the key is free; a taken key retries with a new one,
     * and a read error is reported as room error 4.
     */
    private void checkRoomKey(final String key) {
        if (key != null) {
            matchDatabase.child("R").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ToastManager.getInstance().showToast("ROOM NODE, RECEIVING DATA :\n" + dataSnapshot);
                    if (dataSnapshot.getValue() == null) {
                        createRoom(key);
                    } else {
                        createPrivateRoom(betKey);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (callback != null) {
                        callback.onRoomError(4);
                    }
                }
            });
        }
    }

    /**
     * Writes the room under R/<key> with the creator in seat 1, four places and status 0. The old
     * ps entry and the saved-game JSON are cleared first, so a stale assignment is not picked up.
     * On success this client becomes host, watches the room and waits for an assignment through
     * ps; a failure is room error 4. The callback must be set, because clearPlayerStatus reads its
     * activity.
     */
    private void createRoom(final String key) {
        final PlayerProfile model = AppPreferences.getInstance().getUserData();
        if (auth != null && auth.getCurrentUser() != null && model != null) {
            clearPlayerStatus();
            AppPreferences.getInstance().setSavedGameJson(null);
            final Details details = new Details();
            String currentUser = auth.getCurrentUser().getUid();
            details.setC(currentUser);
            details.setP1(currentUser);
            details.setP1a(model.getA());
            details.setP1n(model.getN());
            details.setP1s(getPlayerStatusFlag());
            details.setC1(model.getC());
            details.setV1(920);
            details.setH1(canUseVoiceChat() ? 1 : 0);
            details.setB(betKey);
            // Four places make seatCountFor return 3 when others join, so all four seat paths get
            // watched.
            details.setN(4);
            details.setS(0);
            details.setP1p(payModeFlag(model.getP()));

            Map<String, Object> map = new HashMap<>();
            map.put(key, details);
            setRoomKey(key);

            ToastManager.getInstance().showToast("ROOM NODE, SENDING DATA :\n" + new Gson().toJson(map));
            matchDatabase.child("R").updateChildren(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        roomCreated = true;
                        isHost = true;
                        if (callback != null) {
                            callback.onRoomCreated(getRoomKey());
                        }
                        listenRoom();
                        AppPreferences.getInstance().setRoomAttempts(0);
                        listenPlayerStatus();
                    } else {
                        if (callback != null) {
                            callback.onRoomError(4);
                        }
                    }

                }
            });
        }
    }

    /**
     * Claims a seat in R/<key> inside a transaction, so two joiners cannot take the same seat. It
     * aborts when the room has started (status above 0), when the stored coin balance is below the
     * fee, or when no seat fits. A player already seated leaves the room unchanged. onComplete
     * then judges success by whether the uid appears in the final room.
     */
    public void joinPrivateRoom(final String key) {
        clearPlayerStatus();
        AppPreferences.getInstance().setSavedGameJson(null);
        matchDatabase.child("R").child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A transaction can first run on a local cache that has no value. Returning
                // success then lets it run again with the server value; a room that really does
                // not exist ends with null data and error code 3.
                Details details = mutableData.getValue(Details.class);
                if (details == null) {
                    return Transaction.success(mutableData);
                }
                if (details.getS() > 0) {
                    return Transaction.abort();
                }
                PlayerProfile profile = AppPreferences.getInstance().getUserData();

                String uid = auth.getCurrentUser().getUid();

                if (!isInRoom(details)) {
                    // Fee from score list 3. If no entry matches the room's bet, the fee is 0 and
                    // the coin check always passes.
                    long term = getRoomEntryFee(details, false);
                    Account myAccount = AppPreferences.getInstance().getUserStats();
                    if (myAccount == null || term > myAccount.getC()) {
                        return Transaction.abort();
                    }
                    // Set inside the transaction, so it can be written more than once if the
                    // transaction runs again.
                    seatCount = seatCountFor(details);

                    // Seat 1 is refilled only for the room's creator. Seat 3 needs more than two
                    // places and seat 4 more than three. Example: a two-place room with seats 1
                    // and 2 taken aborts, and onComplete reports it as full or short of coins.
                    if (details.getP1() == null && details.getC().equals(uid)) {
                        details.setP1(uid);
                        details.setP1a(profile.getA());
                        details.setP1n(profile.getN());
                        details.setC1(profile.getC());
                        details.setV1(920);
                        details.setP1s(getPlayerStatusFlag());
                        details.setH1(canUseVoiceChat() ? 1 : 0);
                        details.setP1p(payModeFlag(profile.getP()));
                    } else if (details.getP2() == null) {
                        details.setP2(uid);
                        details.setP2a(profile.getA());
                        details.setP2n(profile.getN());
                        details.setC2(profile.getC());
                        details.setV2(920);
                        details.setP2s(getPlayerStatusFlag());
                        details.setH2(canUseVoiceChat() ? 1 : 0);
                        details.setP2p(payModeFlag(profile.getP()));
                    } else if (details.getN() > 2 && details.getP3() == null) {
                        details.setP3(uid);
                        details.setP3a(profile.getA());
                        details.setP3n(profile.getN());
                        details.setC3(profile.getC());
                        details.setV3(920);
                        details.setP3s(getPlayerStatusFlag());
                        details.setH3(canUseVoiceChat() ? 1 : 0);
                        details.setP3p(payModeFlag(profile.getP()));
                    } else if (details.getN() > 3 && details.getP4() == null) {
                        details.setP4(uid);
                        details.setP4a(profile.getA());
                        details.setP4n(profile.getN());
                        details.setC4(profile.getC());
                        details.setV4(920);
                        details.setP4s(getPlayerStatusFlag());
                        details.setH4(canUseVoiceChat() ? 1 : 0);
                        details.setP4p(payModeFlag(profile.getP()));
                    } else {
                        return Transaction.abort();
                    }
                    mutableData.setValue(details);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // The final room is checked even after an abort, so error code 1 means full and 2
                // means not enough coins.
                Details details = dataSnapshot.getValue(Details.class);
                Account account = AppPreferences.getInstance().getUserStats();

                if (databaseError == null) {
                    if (details != null) {
                        if (isInRoom(details)) {
                            // Success, the player is in the room.
                            joinedRoom = true;
                            // Host means this uid is the room's creator, which can also hold for
                            // someone rejoining their own room.
                            isHost = isRoomOwner(details);
                            betKey = details.getB();
                            roomType = details.getN() == 2 ? "2" : "4";
                            if (callback != null) {
                                callback.onRoomJoined(getRoomKey());
                            }
                            listenRoom();
                            AppPreferences.getInstance().setRoomAttempts(0);
                            listenPlayerStatus();
                        } else {
                            long term = getRoomEntryFee(details, false);
                            int code;
                            if (account == null || term > account.getC()) {
                                // Failed, Not Enough Coins
                                code = 2;
                            } else {
                                // Failed, Room Full
                                code = 1;
                            }
                            if (callback != null) {
                                callback.onRoomError(code);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onRoomError(3);
                        }
                    }
                } else {
                    int code;
                    if (details != null) {
                        long term = getRoomEntryFee(details, false);
                        if (account == null || term > account.getC()) {
                            // Failed, Not Enough Coins
                            code = 2;
                        } else {
                            // Failed, Room Full
                            code = 1;
                        }
                    } else {
                        code = 3;
                    }
                    if (callback != null) {
                        callback.onRoomError(code);
                    }
                }
            }
        });

    }

    /**
     * Handles new chat messages from the limitToLast(1) queries on PC or PM. The first child
     * reported is the message already shown by the bulk load; it matches lastChatKey and is
     * skipped. The last flag true marks a live message.
     */
    private ChildEventListener chatEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot != null && dataSnapshot.getValue() != null
                    && (lastChatKey == null || !lastChatKey.equalsIgnoreCase(dataSnapshot.getKey()))) {
                ChatMessage2 chatMessage = dataSnapshot.getValue(ChatMessage2.class);
                if (chatMessage != null && callback != null) {
                    String[] playerInfo = getPlayerInfo(chatMessage.getS());
                    // The first two values from getPlayerInfo are the avatar and the name; null is
                    // passed when fewer than two are available.
                    callback.onPublicMessage(chatMessage, playerInfo != null && playerInfo.length > 1 ? playerInfo[0] : null, playerInfo != null &&
                            playerInfo.length > 1 ? playerInfo[1] : null, true);
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Applies room updates only while this uid is still seated. It refreshes seatCount and betKey
     * and forwards the room; the callback must be set.
     */
    private ValueEventListener roomListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            ToastManager.getInstance().showToast("ROOM NODE, RECEIVING DATA :\n" + dataSnapshot);
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                String roomIdKey = dataSnapshot.getKey();
                if (roomIdKey.equals(roomKey)) {
                    Details details = dataSnapshot.getValue(Details.class);
                    if (details != null && isInRoom(details)) {
                        seatCount = seatCountFor(details);
                        betKey = details.getB();
                        callback.onRoomUpdated(details);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Names come from fetchOverview. Any key other than p2, p3 or p4 returns the p1 name, and a
     * null key throws in the switch.
     */
    public String getPlayerName(String playerKey) {

        switch (playerKey) {
            case "p2":
                return playerName2;
            case "p3":
                return playerName3;
            case "p4":
                return playerName4;
            default:
                return playerName1;
        }
    }

    /**
     * The m1 and m2 paths are always watched; m3 is added when seatCount is above 1 and m4 when it
     * is above 2. Example: a three-player game has seatCount 2, so m1 to m3 are watched.
     */
    private void listenChat(String gameId) {
        removeChatListeners();
        if (gameId != null && !gameId.isEmpty()) {
            chatRef1 = database.child("G").child(gameId).child("C").child("m1");
            chatRef1.addValueEventListener(chatListener);
            chatRef2 = database.child("G").child(gameId).child("C").child("m2");
            chatRef2.addValueEventListener(chatListener);
            if (seatCount > 1) {
                chatRef3 = database.child("G").child(gameId).child("C").child("m3");
                chatRef3.addValueEventListener(chatListener);

                if (seatCount > 2) {
                    chatRef4 = database.child("G").child(gameId).child("C").child("m4");
                    chatRef4.addValueEventListener(chatListener);
                }
            }
        }
    }


    private void removeChatListeners() {
        if (chatRef1 != null) {
            chatRef1.removeEventListener(chatListener);
            chatRef1 = null;
        }
        if (chatRef2 != null) {
            chatRef2.removeEventListener(chatListener);
            chatRef2 = null;
        }
        if (chatRef3 != null) {
            chatRef3.removeEventListener(chatListener);
            chatRef3 = null;
        }
        if (chatRef4 != null) {
            chatRef4.removeEventListener(chatListener);
            chatRef4 = null;
        }
    }

    /**
     * Returns the avatar, the name and further values for a seat. In matchMode 0 the own seat
     * comes from the local profile, with three entries, and the other seats come from the saved
     * game plus userStats. Other modes read userStats alone. An unknown key is treated as p1, and
     * null is returned when the needed source is missing.
     */
    public String[] getPlayerInfo(String playerKey) {

        switch (playerKey) {
            case "p2":
                if (matchMode == 0) {
                    if (localPlayer.equals("p2")) {
                        return getOwnProfileInfo();
                    } else if (gameState != null) {
                        return new String[]{gameState.getAv2(), gameState.getN2(), gameState.getC2(), String.valueOf(userStats != null ? userStats
                                .getP2() : null)};
                    }
                } else if (userStats != null) {
                    return new String[]{userStats.getAv2(), userStats.getN2(), userStats.getCu2(), userStats.getP2()};
                }
                break;

            case "p3":
                if (matchMode == 0) {
                    if (localPlayer.equals("p3")) {
                        return getOwnProfileInfo();
                    } else if (gameState != null) {
                        return new String[]{gameState.getAv3(), gameState.getN3(), gameState.getC3(), String.valueOf(userStats != null ? userStats
                                .getP3() : null)};
                    }
                } else if (userStats != null) {
                    return new String[]{userStats.getAv3(), userStats.getN3(), userStats.getCu3(), userStats.getP3()};
                }
                break;
            case "p4":
                if (matchMode == 0) {
                    if (localPlayer.equals("p4")) {
                        return getOwnProfileInfo();
                    } else if (gameState != null) {
                        return new String[]{gameState.getAv4(), gameState.getN4(), gameState.getC4(), String.valueOf(userStats != null ? userStats
                                .getP4() : null)};
                    }
                } else if (userStats != null) {
                    return new String[]{userStats.getAv4(), userStats.getN4(), userStats.getCu4(), userStats.getP4()};
                }
                break;
            default:
                if (matchMode == 0) {
                    if (localPlayer.equals("p1")) {
                        return getOwnProfileInfo();
                    } else if (gameState != null) {
                        return new String[]{gameState.getAv1(), gameState.getN1(), gameState.getC1(), String.valueOf(userStats != null ? userStats
                                .getP1() : null)};
                    }
                } else if (userStats != null) {
                    return new String[]{userStats.getAv1(), userStats.getN1(), userStats.getCu1(), userStats.getP1()};
                }
                break;
        }
        return null;
    }

    /**
     * Without a stored profile, the name is "" and the avatar is "default_avatar".
     */
    private String[] getOwnProfileInfo() {
        String userName = "";
        String cu = null;
        String avatar = "default_avatar";
        PlayerProfile profile = AppPreferences.getInstance().getUserData();

        if (profile != null) {
            userName = profile.getN();
            avatar = profile.getA();
            cu = profile.getC();
        }
        return new String[]{avatar, userName, cu};
    }

    /**
     * Builds an Account from the seat's numbered fields in userStats. An unknown key reads seat 1,
     * and null is returned before fetchOverview has run.
     */
    public Account getAccount(String playerKey) {
        if (userStats != null) {
            switch (playerKey) {
                case "p2": {
                    Account account = new Account();
                    account.setM(userStats.getM2());
                    account.setCM(userStats.getCM2());
                    account.setL(userStats.getL2());
                    account.setV(userStats.getV2());
                    account.setE(userStats.getE2());
                    account.setG(userStats.isG2());
                    account.setCr(userStats.getCr2());
                    account.setC(userStats.getC2());
                    return account;
                }

                case "p3": {
                    Account account = new Account();
                    account.setM(userStats.getM3());
                    account.setCM(userStats.getCM3());
                    account.setL(userStats.getL3());
                    account.setV(userStats.getV3());
                    account.setE(userStats.getE3());
                    account.setG(userStats.isG3());
                    account.setCr(userStats.getCr3());
                    account.setC(userStats.getC3());
                    return account;
                }
                case "p4": {
                    Account account = new Account();
                    account.setM(userStats.getM4());
                    account.setCM(userStats.getCM4());
                    account.setL(userStats.getL4());
                    account.setV(userStats.getV4());
                    account.setE(userStats.getE4());
                    account.setG(userStats.isG4());
                    account.setCr(userStats.getCr4());
                    account.setC(userStats.getC4());
                    return account;
                }

                default: {
                    Account account = new Account();
                    account.setM(userStats.getM1());
                    account.setCM(userStats.getCM1());
                    account.setL(userStats.getL1());
                    account.setV(userStats.getV1());
                    account.setE(userStats.getE1());
                    account.setG(userStats.isG1());
                    account.setCr(userStats.getCr1());
                    account.setC(userStats.getC1());
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Maps p2, p3 and p4 to their numbered colors and any other key to the first. Returns 0 before
     * userStats is loaded.
     */
    public int getColor(String playerKey) {
        int status = 0;
        if (userStats != null) {
            switch (playerKey) {
                case "p2":
                    status = 0;
                    break;
                case "p3":
                    status = 1;
                    break;
                case "p4":
                    status = 2;
                    break;
                default:
                    status = -1;
                    break;
            }

            switch (status) {
                case 0:
                    return userStats.getCl2();
                case 1:
                    return userStats.getCl3();
                case 2:
                    return userStats.getCl4();
                default:
                    return userStats.getCl1();
            }
        }
        return 0;
    }

    /**
     * Detaches the old waiting listener before attaching a new one, so only one stays registered.
     */
    private void listenWaiting(String id) {
        if (waitingRef != null) {
            waitingRef.removeEventListener(waitingListener);
            waitingRef = null;
        }
        if (id != null && !id.isEmpty()) {
            waitingRef = database.child("G").child(id).child("O").child("W");
            waitingRef.addValueEventListener(waitingListener);
        }
    }

    public int getMatchStatus() {
        return matchStatusCode;
    }

    /**
     * Shared by the Am/m1 to m4 paths; the key identifies the seat that sent it.
     */
    private ValueEventListener animojiListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "AnimojiListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("Animoji NODE, RECEIVED DATA :\n" + dataSnapshot);
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                String data = dataSnapshot.getValue(String.class);
                if (data != null) {
                    callback.onAnimojiReceived(data, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Shared by the Gi/p1 to p4 paths; the key is the sending seat.
     */
    private ValueEventListener giftListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "AnimojiListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("Animoji NODE, RECEIVED DATA :\n" + dataSnapshot);
            if (dataSnapshot.getValue() != null) {
                String data = dataSnapshot.getValue(String.class);
                if (data != null) {
                    callback.onGiftReceived(data, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Shared by the Bd/m1 to m4 paths; the key identifies the sending seat.
     */
    private ValueEventListener bdChatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("### ", "chatListener dataSnapshot " + dataSnapshot);
            ToastManager.getInstance().showToast("CHAT NODE, RECEIVED DATA :\n" + dataSnapshot);
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                String data = dataSnapshot.getValue(String.class);
                if (data != null) {
                    callback.onBdChatReceived(data, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Removes this uid from the matching node M_<roomType>_<betKey> in a transaction, and exits at
     * once without waiting for the result. A two-player node has one uid slot; a four-player node
     * has three, and the first slot whose value contains the uid is cleared.
     */
    private void leaveMatchingNode(int bet) {
        final String uid = auth.getCurrentUser().getUid();
        if (roomType.equals("2")) {
            matchDatabase.child("M_" + roomType + "_" + betKey).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    DebugLog.log("### ", "leaveGameBeforeStart  mutableData " + mutableData);
                    if (mutableData == null) {
                        DebugLog.log("###", "random mode, exit before match, null data received");
                        return Transaction.success(mutableData);
                    } else {
                        DieConfig matchingNode = mutableData.getValue(DieConfig.class);
                        DebugLog.log("###", "random mode, exit before match, received matching node: " + new Gson().toJson(matchingNode));

                        if (auth.getCurrentUser() != null) {
                            // contains matches a substring, so the slot value only needs to
                            // include the uid.
                            if (matchingNode != null && matchingNode.getUid() != null && matchingNode.getUid().contains(uid)) {
                                DebugLog.log("###", "random mode, exit before match, now deleting player's data from matching node");
                                matchingNode.setUid(null);
                                mutableData.setValue(matchingNode);
                            } else {
                                DebugLog.log("###", "random mode, exit before match, player's data does not exist on matching node");
                            }
                            return Transaction.success(mutableData);
                        }
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    DebugLog.log("###", "random mode, exit before match, on transaction complete received: " + dataSnapshot);
                }
            });
        } else {
            matchDatabase.child("M_" + roomType + "_" + betKey).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    DebugLog.log("###", "leaveGameBeforeStart  mutableData " + mutableData);
                    if (mutableData == null) {
                        DebugLog.log("###", "random mode, exit before match, null data received");
                        return Transaction.success(mutableData);
                    } else {
                        DieConfig matchingNode = mutableData.getValue(DieConfig.class);
                        DebugLog.log("###", "random mode, exit before match, received matching node: " + new Gson().toJson(matchingNode));

                        if (auth.getCurrentUser() != null) {
                            if (matchingNode != null) {
                                if (matchingNode.getUid1() != null && matchingNode.getUid1().contains(uid)) {
                                    DebugLog.log("###", "random mode, exit before match, now deleting player's data from matching node");
                                    matchingNode.setUid1(null);
                                } else if (matchingNode.getUid2() != null && matchingNode.getUid2().contains(uid)) {
                                    DebugLog.log("###", "random mode, exit before match, now deleting player's data from matching node");
                                    matchingNode.setUid2(null);
                                } else if (matchingNode.getUid3() != null && matchingNode.getUid3().contains(uid)) {
                                    DebugLog.log("###", "random mode, exit before match, now deleting player's data from matching node");
                                    matchingNode.setUid3(null);
                                }
                                mutableData.setValue(matchingNode);
                            }
                            return Transaction.success(mutableData);
                        }
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    DebugLog.log("###", "random mode, exit before match, on transaction complete received: " + dataSnapshot);
                }
            });
        }

        if (callback != null) {
            callback.onExit();
        }
    }

    /**
     * Does nothing without a gameId, because removeAllListeners has the same guard.
     */
    public void removeGameListeners() {
        if (gameId != null) {
            removeAllListeners();
            removeConnectedListener();
        }
    }

    private void removeConnectedListener() {
        if (connectedRef != null) {
            connectedRef.removeEventListener(connectedListener);
            connectedRef = null;
        }
    }

    /**
     * Deletes ps/<uid> using the FirebaseAuth from MainActivity, not the injected one. The
     * callback must be set, since getActivity is called without a null check.
     */
    public void clearPlayerStatus() {
        ToastManager.getInstance().showToast("PS NODE, SENDING DATA :\n" + null);
        Activity activity = callback.getActivity();
        if (activity != null) {
            FirebaseAuth auth = ((MainActivity) activity).getFirebaseAuth();
            if (matchDatabase != null && auth != null && auth.getCurrentUser() != null) {
                matchDatabase.getDatabase().goOnline();
                matchDatabase.child("ps").child(auth.getCurrentUser().getUid()).removeValue();
            }
        }

    }

    /**
     * Returns early when gameId is null, so it must run before gameId is cleared. Besides the game
     * paths, it also drops the ps, matching, room and lobby listeners.
     */
    private void removeAllListeners() {
        if (gameId != null) {
            DebugLog.log("###", "now removing moveListener");
            if (moveRef != null) {
                moveRef.removeEventListener(moveListener);
            }
            removeStatusListener();
            if (waitingRef != null) {
                waitingRef.removeEventListener(waitingListener);
            }
            if (playersRef != null) {
                playersRef.removeEventListener(playersListener);
            }
            removeChatListeners();
            removeDiceListener();
            removeRoomListener();
            removePmChatListener();
            removePublicChatListener();
            removePlayerStatusListener();
            removeMatchingNodeListener();
            removeAnimojiListeners();
            removeGiftListeners();
            removeBdChatListeners();
            removeLobbyListener();
            removeBoardListener();
            removeDiceStateListener();
        }
    }

    /**
     * .info/connected is the Firebase path that reports the client's connection state.
     * skipConnectionEvent is set before attaching, so the first callback is only recorded.
     */
    private void listenConnection() {
        removeConnectedListener();
        connectedRef = database.getDatabase().getReference(".info/connected");
        skipConnectionEvent = true;
        connectedRef.addValueEventListener(connectedListener);
    }

    /**
     * Rebuilds the game from the saved-game JSON. The database and auth are taken again from
     * MainActivity, and setupSavedGame runs the whole connect path. Without a gameId, callback or
     * activity nothing happens.
     */
    public void reconnect() {

        if (gameId != null) {
            if (callback != null) {
                callback.setSyncing(true);
            }
            if (callback != null) {
                Activity activity = callback.getActivity();
                if (activity != null) {
                    database = ((MainActivity) activity).getDatabase();
                    auth = ((MainActivity) activity).getFirebaseAuth();
                    String savedGameJson = AppPreferences.getInstance().getSavedGameJson();
                    setupSavedGame(savedGameJson != null ? new Gson().fromJson(savedGameJson, SavedGame.class) : null);
                }
            }
        }

    }

    /**
     * turnIndex goes back to 0, so the first move after reconnect is accepted as a new turn, since
     * any counter above 0 counts as new. resyncPending makes the next update deliver the board.
     * Voice and the timer stop even without a game.
     */
    public void onDisconnected() {
        if (gameId != null) {
            resyncPending = true;
            removeAllListeners();
            turnIndex = 0;
        }
        stopVoiceCall();
        stopTurnTimer();
    }

    /**
     * Each seat overwrites its own C/m1 to m4 value, so the listeners see only the latest message
     * from each seat. A seat key outside p1 to p4 sends nothing.
     */
    public void sendChat(String msg) {
        HashMap<String, Object> chatMessages = new HashMap<>();
        String node = null;
        switch (localPlayer) {
            case "p1":
                node = "m1";
                break;
            case "p2":
                node = "m2";
                break;
            case "p3":
                node = "m3";
                break;
            case "p4":
                node = "m4";
                break;
            default:
                break;
        }

        if (node != null && gameId != null && !gameId.isEmpty()) {

            chatMessages.put(node, msg);
            ToastManager.getInstance().showToast("CHAT NODE, SENDING DATA :\n" + new Gson().toJson(chatMessages));
            database.child("G").child(gameId).child("C").updateChildren(chatMessages);

        }
    }

    /**
     * Appends {s: seat, m: text} under a push key to PM when tts is set, otherwise to PC. Push
     * keys are ordered by time, which limitToLast(1) relies on.
     */
    public void sendPublicMessage(String msg, boolean tts) {
        if (gameId != null && !gameId.isEmpty()) {
            HashMap<String, Object> values = new HashMap<>();
            values.put("s", localPlayer);
            values.put("m", msg);
            if (tts) {
                String key = database.child("G").child(gameId).child("PM").push().getKey();
                if (key != null && !key.isEmpty()) {
                    database.child("G").child(gameId).child("PM").child(key).setValue(values);
                }
            } else {
                String key = database.child("G").child(gameId).child("PC").push().getKey();
                if (key != null && !key.isEmpty()) {
                    database.child("G").child(gameId).child("PC").child(key).setValue(values);
                }
            }

        }
    }


    /**
     * Loads every PC message once and delivers it with the live flag false, remembering the last
     * key. It then watches only the newest child, and chatEventListener skips that first child
     * because its key equals lastChatKey.
     */
    private void loadPublicChat() {
        removePublicChatListener();
        lastChatKey = null;
        if (gameId != null) {
            database.child("G").child(gameId).child("PC").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if (child.getValue() != null) {
                                ChatMessage2 chatMessage = child.getValue(ChatMessage2.class);
                                if (chatMessage != null && callback != null) {
                                    String[] playerInfo = getPlayerInfo(chatMessage.getS());
                                    lastChatKey = child.getKey();
                                    callback.onPublicMessage(chatMessage, playerInfo != null && playerInfo.length > 1 ? playerInfo[0] : null, playerInfo != null &&
                                            playerInfo.length > 1 ? playerInfo[1] : null, false);
                                }
                            }
                        }
                    }
                    // The query is rebuilt only if the game is still attached when the one-time
                    // read returns.
                    removePublicChatListener();
                    if (gameId != null) {
                        publicChatRef = database.child("G").child(gameId).child("PC").limitToLast(1);
                        publicChatRef.addChildEventListener(chatEventListener);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void removePublicChatListener() {
        if (publicChatRef != null) {
            publicChatRef.removeEventListener(chatEventListener);
            publicChatRef = null;
        }
    }

    /**
     * Same two-step load as loadPublicChat, on the PM node used when gameMode is 1.
     */
    private void loadPmChat() {
        removePmChatListener();
        lastChatKey = null;
        if (gameId != null && !gameId.isEmpty()) {
            database.child("G").child(gameId).child("PM").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if (child.getValue() != null) {
                                ChatMessage2 chatMessage = child.getValue(ChatMessage2.class);
                                if (chatMessage != null && callback != null) {
                                    String[] playerInfo = getPlayerInfo(chatMessage.getS());
                                    lastChatKey = child.getKey();
                                    callback.onPublicMessage(chatMessage, playerInfo != null && playerInfo.length > 1 ? playerInfo[0] : null, playerInfo != null &&
                                            playerInfo.length > 1 ? playerInfo[1] : null, false);
                                }
                            }
                        }
                    }
                    removePmChatListener();
                    if (gameId != null) {
                        pmChatRef = database.child("G").child(gameId).child("PM").limitToLast(1);
                        pmChatRef.addChildEventListener(chatEventListener);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void removePmChatListener() {
        if (pmChatRef != null) {
            pmChatRef.removeEventListener(chatEventListener);
            pmChatRef = null;
        }
    }

    /**
     * Only the seat-1 holder can move the room from status 0 to 2, and only with at least two
     * seated players; every other case aborts. The result is not reported to the callback.
     */
    public void startPrivateRoom() {
        matchDatabase.child("R").child(roomKey).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData == null) {
                    return Transaction.success(mutableData);
                }
                Details details = mutableData.getValue(Details.class);
                if (details != null && details.getS() == 0) {
                    String uid = auth.getCurrentUser().getUid();
                    if (details.getP1() != null && details.getP1().equals(uid)) {

                        if (countPlayers(details) >= 2) {
                            details.setS(2);
                            mutableData.setValue(details);
                        } else {
                            return Transaction.abort();
                        }
                    } else {
                        return Transaction.abort();
                    }
                } else {
                    return Transaction.abort();
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }

    /**
     * Counts the seat values that are neither null nor empty.
     */
    private int countPlayers(Details details) {
        int count = 0;

        if (details != null) {
            if (details.getP1() != null && !details.getP1().isEmpty()) {
                count++;
            }

            if (details.getP2() != null && !details.getP2().isEmpty()) {
                count++;
            }

            if (details.getP3() != null && !details.getP3().isEmpty()) {
                count++;
            }

            if (details.getP4() != null && !details.getP4().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps the place count to one less than the players: 1 and 2 give 1, 3 gives 2, 4 gives 3; a
     * null room or any other count gives 1.
     */
    private int seatCountFor(Details details) {
        if (details != null) {
            switch (details.getN()) {

                case 1:
                    return 1;
                case 2:
                    return 1;
                case 3:
                    return 2;

                case 4:
                    return 3;
            }
        }
        return 1;

    }

    /**
     * Reads the p value from the gameState field, not from the argument, and stores it in
     * roomVariant. A value of 3 gives 2, 4 gives 3 and anything else gives 1.
     */
    private int seatCountFor(SavedGame savedGame) {
        if (savedGame != null) {
            roomVariant = gameState.getP();
            switch (roomVariant) {
                case 3:
                    return 2;
                case 4:
                    return 3;
                default:
                    break;
            }
        }
        return 1;
    }

    /**
     * roomKey must be set before this runs, because it builds the path R/<roomKey>.
     */
    private void listenRoom() {
        if (roomRef != null) {
            removeRoomListener();
        }
        roomRef = matchDatabase.child("R").child(roomKey);
        roomRef.addValueEventListener(roomListener);
    }

    private void removeRoomListener() {
        if (roomRef != null) {
            roomRef.removeEventListener(roomListener);
            roomRef = null;
        }
    }

    /**
     * Before the match starts (status below 2), this clears the uid's seat values in R/<key> and
     * sets that seat's v value to 1; exit is reported after the transaction either way. If the
     * owner is no longer seated, the key and fee are saved locally so clearSavedRoom can match
     * them later. Without a room key, or once started, it exits at once.
     */
    public void leavePrivateRoom() {
        if (getRoomKey() == null || getRoomKey().isEmpty()) {
            if (callback != null) {
                callback.onExit();
            }
            return;
        }
        if (getMatchStatus() < 2) {
            matchDatabase.child("R").child(roomKey).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData == null) {
                        return Transaction.success(mutableData);
                    }
                    Details details = mutableData.getValue(Details.class);
                    if (details != null && details.getS() < 2) {
                        String uid = auth.getCurrentUser().getUid();
                        if (details.getP1() != null && details.getP1().equals(uid)) {
                            details.setP1(null);
                            details.setP1a(null);
                            details.setP1n(null);
                            details.setP1s(null);
                            details.setV1(1);
                        } else if (details.getP2() != null && details.getP2().equals(uid)) {
                            details.setP2(null);
                            details.setP2a(null);
                            details.setP2n(null);
                            details.setP2s(null);
                            details.setV2(1);
                        } else if (details.getP3() != null && details.getP3().equals(uid)) {
                            details.setP3(null);
                            details.setP3a(null);
                            details.setP3n(null);
                            details.setP3s(null);
                            details.setV3(1);
                        } else if (details.getP4() != null && details.getP4().equals(uid)) {
                            details.setP4(null);
                            details.setP4a(null);
                            details.setP4n(null);
                            details.setP4s(null);
                            details.setV4(1);
                        }
                        mutableData.setValue(details);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    if (databaseError == null) {
                        Details details = dataSnapshot.getValue(Details.class);
                        if (details != null && isRoomOwner(details) && !isInRoom(details)) {
                            AppPreferences.getInstance().setSavedRoom(roomKey);
                            AppPreferences.getInstance().setSavedRoomFee(getRoomEntryFee(details, false));
                        }
                    }
                    if (callback != null) {
                        callback.onExit();
                    }

                }
            });

        } else {
            if (callback != null) {
                callback.onExit();
            }
        }
    }

    /**
     * Forgets the saved room only when it is this controller's room; -1 marks no fee.
     */
    public void clearSavedRoom() {
        if (getRoomKey() != null && !getRoomKey().isEmpty()) {
            if (getRoomKey().equals(AppPreferences.getInstance().getSavedRoom())) {
                AppPreferences.getInstance().setSavedRoom(null);
                AppPreferences.getInstance().setSavedRoomFee(-1L);
            }
        }
    }

    public int getRoomVariant() {
        return roomVariant;
    }

    public int getBetKey() {
        return betKey;
    }

    /**
     * Looks the room's bet id up in a score list: list 2 for tournament rooms, list 3 for private
     * rooms. Example: bet 3 with an entry of id 3 and fee 500 gives 500. Returns 0 when no entry
     * matches.
     */
    private long getRoomEntryFee(Details details, boolean multiplePlayer) {
        long entryFee = 0;

        List<Player> playerList;
        if (multiplePlayer) {
            playerList = LudoUtils.getScoreEntries(false, 2);
        } else {
            playerList = LudoUtils.getScoreEntries(false, 3);
        }

        if (playerList != null) {
            for (Player player : playerList) {
                if (player.getId() == details.getB()) {
                    return player.getE();
                }
            }
        }
        return entryFee;
    }

    /**
     * Compares the room's c value with the signed-in uid. A null room gives false.
     */
    private boolean isRoomOwner(Details details) {
        boolean isOwner = false;
        if (details != null) {
            isOwner = details.getC().equals(auth.getCurrentUser().getUid());
        }

        return isOwner;
    }

    /**
     * If the room still exists, joinPrivateRoom runs again; it leaves an already seated player in
     * place and attaches the listeners again. If the room is gone, only the ps listener is
     * attached.
     */
    public void rejoinPrivateRoom(int betKey) {
        matchDatabase.child("R").child(roomKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        joinPrivateRoom(roomKey);
                    } else {
                        listenPlayerStatus();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) {
                    callback.onRoomError(5);
                }
            }
        });
    }

    public int getGameMode() {
        return gameMode;
    }

    /**
     * For games not on server 1, the game database goes offline and time sync switches to the
     * given session's database.
     */
    public void switchTimeSync(DatabaseReference databaseSession) {
        if (gameState != null && (databaseSession != null) && gameState.getS() != Long.parseLong("1")) {
            database.getDatabase().goOffline();
            ServerTimeSync.getInstance().stopServerTimeSync();
            ServerTimeSync.getInstance().startServerTimeSync(databaseSession.getDatabase());
        }
    }

    /**
     * Returns the saved game's server id as text, or null without a saved game.
     */
    public String getServerId() {
        return gameState != null ? String.valueOf(gameState.getS()) : null;
    }

    public void validateSession() {
        if (gameId != null && !gameId.isEmpty() && localPlayer != null) {
            localPlayer.isEmpty();
        }
    }

    /**
     * Forwards each matching node to the callback with the count 4, the only count used with
     * listenMatchingNode in the shown calls.
     */
    private ValueEventListener matchingNodeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DebugLog.log("###", "matchingNode: " + dataSnapshot);
            if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                return;
            }

            DieConfig config = dataSnapshot.getValue(DieConfig.class);
            if (config != null) {
                if (callback != null) {
                    String key = dataSnapshot.getKey();
                    String [] split =  key.split("_");
                    callback.onMatchingNode(config, 4);
                }

            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            DebugLog.log("###", "reading matching node " + databaseError.getMessage());
        }
    };

    /**
     * key is the full node name, such as M_4_3 or G_4_3, read from the root of the matchmaking
     * database.
     */
    private void listenMatchingNode(String key) {
        removeMatchingNodeListener();
        matchingRef = matchDatabase.child(key);
        matchingRef.addValueEventListener(matchingNodeListener);
    }

    /**
     * Also removes the Firestore popup listener, so psListener's cleanup ends both kinds of
     * matchmaking watch.
     */
    private void removeMatchingNodeListener() {
        if (matchingRef != null) {
            matchingRef.removeEventListener(matchingNodeListener);
            matchingRef = null;
        }
        removeMatchingPopupListener();
    }

    public int getUndoCount() {
        return undoCount;
    }

    public void setUndoCount(int count) {
        this.undoCount = count;
    }

    /**
     * The Am/m1 and m2 paths are always watched; m3 is added above seatCount 1 and m4 above 2.
     */
    private void listenAnimoji(String gameId) {
        removeAnimojiListeners();
        if (gameId != null && !gameId.isEmpty()) {
            animojiRef1 = database.child("G").child(gameId).child("Am").child("m1");
            animojiRef1.addValueEventListener(animojiListener);
            animojiRef2 = database.child("G").child(gameId).child("Am").child("m2");
            animojiRef2.addValueEventListener(animojiListener);
            if (seatCount > 1) {
                animojiRef3 = database.child("G").child(gameId).child("Am").child("m3");
                animojiRef3.addValueEventListener(animojiListener);
                if (seatCount > 2) {
                    animojiRef4 = database.child("G").child(gameId).child("Am").child("m4");
                    animojiRef4.addValueEventListener(animojiListener);
                }
            }
        }
    }

    private void removeAnimojiListeners() {
        if (animojiRef1 != null) {
            animojiRef1.removeEventListener(animojiListener);
            animojiRef1 = null;
        }
        if (animojiRef2 != null) {
            animojiRef2.removeEventListener(animojiListener);
            animojiRef2 = null;
        }
        if (animojiRef3 != null) {
            animojiRef3.removeEventListener(animojiListener);
            animojiRef3 = null;
        }
        if (animojiRef4 != null) {
            animojiRef4.removeEventListener(animojiListener);
            animojiRef4 = null;
        }
    }

    /**
     * Overwrites this seat's Am value; a seat key outside p1 to p4 sends nothing.
     */
    public void sendAnimoji(String data) {
        HashMap<String, Object> chatMessages = new HashMap<>();
        String node = null;
        switch (localPlayer) {
            case "p1":
                node = "m1";
                break;
            case "p2":
                node = "m2";
                break;
            case "p3":
                node = "m3";
                break;
            case "p4":
                node = "m4";
                break;
            default:

                break;
        }

        if (node != null && gameId != null && !gameId.isEmpty()) {
            chatMessages.put(node, data);
            ToastManager.getInstance().showToast("CHAT NODE, SENDING DATA :\n" + new Gson().toJson(chatMessages));
            database.child("G").child(gameId).child("Am").updateChildren(chatMessages);
        }
    }

    /**
     * Calls MatchRequested and branches on the result. With s true, a t of 0 runs checkOldMatch
     * instead of waiting; otherwise the UI enters searching, the Firestore popup is watched when r
     * and k are present, four-player requests watch the matching node, and ps is always watched. s
     * false with an e code reports that error. A timeout is handled like an accepted request.
     */
    private void requestMatch(final int betKey, final int child, final int chatMode, final boolean category) {

        if (callback != null) {
            callback.onMatchState(0);
        }
        PlayerProfile profile = AppPreferences.getInstance().getUserData();
        if (auth == null || auth.getCurrentUser() == null || profile == null) {
            if (callback != null) {
                callback.onMatchRequestFailed(null);
                callback.onMatchState(-1);
            }
            return;
        }
        auth.getCurrentUser().getUid();
        String name = profile.getN();
        String img = profile.getA();
        String cu = profile.getC();
        String payload = profile.getP();
        if (cu == null) {
            cu = "";
        }
        // A pay mode of "fb" is sent as "1" and any other value as "0", the same mapping as
        // payModeFlag.
        String cuBet = String.valueOf(payload != null && payload.equals("fb") ? 1 : 0);
        Task<Map<String, Object>> task = callMatchRequested(betKey, child, name, img, cu, 920, chatMode, category, cuBet);
        task.addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException exception = (FirebaseFunctionsException) e;
                        FirebaseFunctionsException.Code code = exception.getCode();
                        exception.getDetails();
                        onFunctionsError(exception, code);
                    } else if (e instanceof FirebaseNetworkException) {
                        FirebaseNetworkException network = (FirebaseNetworkException) e;
                        onNetworkError(network);
                    } else if (e instanceof SocketTimeoutException) {
                        if (callback != null) {
                            callback.onSearchStarted();
                            callback.onMatchState(1);
                        }
                        if (child == 4) {
                            // Gold requests watch a node starting with G, others one starting with
                            // M. Example: a gold request with bet 3 watches G_4_3.
                            String prefix = category ? "g".toUpperCase() : "m".toUpperCase();
                            callback.onMatchingNode(new DieConfig(), 4);
                            listenMatchingNode(prefix + "_" + child + "_" + betKey);
                        } else {
                            callback.onMatchingNode(new DieConfig(), 2);
                        }
                        listenPlayerStatus();
                    } else if (callback != null) {
                        callback.onMatchRequestFailed(null);
                        callback.onMatchState(-2);
                    }
                } else {
                    Map<String, Object> result = task.getResult();
                    if (result != null && (boolean) result.get("s")) {
                        if (result.containsKey("l")) {
                            roomLink = (String) result.get("l");
                        }
                        if (result.containsKey("t")) {
                            // t is read as an Integer; 0 means an old match has to be handled
                            // first.
                            if (((Integer) result.get("t")).intValue() == 0) {
                                checkOldMatch(category);
                            } else {
                                if (callback != null) {
                                    callback.onSearchStarted();
                                    callback.onMatchState(1);
                                }
                                if (result.containsKey("r") && result.containsKey("k")) {
                                    if (callback != null) {
                                        callback.onMatchingNode(new DieConfig(), child == 4 ? 4 : 2);
                                    }
                                    listenMatchingPopup((String) result.get("k"), (String) result.get("r"));
                                } else if (child == 4) {
                                    String prefix = category ? "g".toUpperCase() : "m".toUpperCase();
                                    listenMatchingNode(prefix + "_" + child + "_" + betKey);
                                }
                                listenPlayerStatus();
                            }
                        } else {
                            if (callback != null) {
                                callback.onSearchStarted();
                                callback.onMatchState(1);
                            }
                            if (child == 4) {
                                String prefix = category ? "g".toUpperCase() : "m".toUpperCase();
                                listenMatchingNode(prefix + "_" + child + "_" + betKey);
                            }
                            // listenMatchingPopup returns early on a null or empty path, so this
                            // call does nothing when k or r is missing.
                            listenMatchingPopup((String) result.get("k"), (String) result.get("r"));
                            listenPlayerStatus();
                        }
                    } else if (result != null && result.containsKey("e")) {
                        Integer errorCode = (Integer) result.get("e");
                        String message = (String) result.get("msg");
                        onMatchError(errorCode, message);
                    }
                }
            }
        });
    }

    /**
     * Sends every value as a string except p, which is passed as given. The continuation unwraps
     * the callable result into a map; when the call fails, getResult throws and the returned task
     * fails with that error.
     */
    private Task<Map<String, Object>> callMatchRequested(int betKey, int player, String name, String img, String cu, int version, int chat,
                                                         boolean goldMode, String payMode) {

        Map<String, Object> data = new HashMap<>();
        data.put("betKey", betKey + "");
        data.put("name", name + "");
        data.put("img", img + "");
        data.put("cu", cu + "");
        data.put("v", version + "");
        data.put("child", player + "");
        data.put("chat", chat + "");
        data.put("goldMode", (goldMode ? 1 : 0) + "");
        data.put("p", payMode);

        if (goldMode) {
            Tracker2.logGoldState(null, betKey, 0);
        }

        return functions.getHttpsCallable("MatchRequested").call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        return (Map<String, Object>) task.getResult().getData();
                    }
                });
    }

    /**
     * Every functions error, whatever its code, is reported as a failed request with state -2.
     */
    private void onFunctionsError(FirebaseFunctionsException e, FirebaseFunctionsException.Code code) {
        if (code == FirebaseFunctionsException.Code.FAILED_PRECONDITION) {
            if (callback != null) {
                callback.onMatchRequestFailed(null);
                callback.onMatchState(-2);
            }
        } else {
            if (callback != null) {
                callback.onMatchRequestFailed(null);
                callback.onMatchState(-2);
            }
        }
    }

    /**
     * The cause is shown as a message. When the exception has no message, the callback is not
     * notified.
     */
    private void onNetworkError(FirebaseNetworkException e) {
        if (e != null) {
            String cause = e.getMessage();
            if (cause != null) {
                ToastManager.getInstance().showMessage(cause, false);
                if (callback != null) {
                    callback.onMatchRequestFailed(null);
                    callback.onMatchState(-2);
                }
            }
        }
    }

    /**
     * An e code of -1 gives state -3 and any other code gives -2. The server message is passed in
     * both cases.
     */
    private void onMatchError(Integer errorCode, String message) {
        if (errorCode != null && errorCode == -1) {
            if (callback != null) {
                callback.onMatchRequestFailed(message);
                callback.onMatchState(-3);
            }
        } else {
            if (callback != null) {
                callback.onMatchRequestFailed(message);
                callback.onMatchState(-2);
            }
        }
    }

    /**
     * Gifts are keyed by the seat key (p1 to p4) under Gi, while chat and animoji use m1 to m4.
     */
    public void sendGift(String data) {
        HashMap<String, Object> chatMessages = new HashMap<>();

        if (localPlayer != null && gameId != null && !gameId.isEmpty()) {

            chatMessages.put(localPlayer, data);
            ToastManager.getInstance().showToast("CHAT NODE, SENDING DATA :\n" + new Gson().toJson(chatMessages));
            database.child("G").child(gameId).child("Gi").updateChildren(chatMessages);

        }
    }

    /**
     * The Gi/p1 and p2 paths are always watched; p3 is added above seatCount 1 and p4 above 2.
     */
    private void listenGifts(String gameId) {
        removeGiftListeners();
        if (gameId != null && !gameId.isEmpty()) {
            giftRef1 = database.child("G").child(gameId).child("Gi").child("p1");
            giftRef1.addValueEventListener(giftListener);
            giftRef2 = database.child("G").child(gameId).child("Gi").child("p2");
            giftRef2.addValueEventListener(giftListener);
            if (seatCount > 1) {
                giftRef3 = database.child("G").child(gameId).child("Gi").child("p3");
                giftRef3.addValueEventListener(giftListener);
                if (seatCount > 2) {
                    giftRef4 = database.child("G").child(gameId).child("Gi").child("p4");
                    giftRef4.addValueEventListener(giftListener);
                }
            }
        }
    }

    private void removeGiftListeners() {
        if (giftRef1 != null) {
            giftRef1.removeEventListener(giftListener);
            giftRef1 = null;
        }
        if (giftRef2 != null) {
            giftRef2.removeEventListener(giftListener);
            giftRef2 = null;
        }
        if (giftRef3 != null) {
            giftRef3.removeEventListener(giftListener);
            giftRef3 = null;
        }
        if (giftRef4 != null) {
            giftRef4.removeEventListener(giftListener);
            giftRef4 = null;
        }
    }

    /**
     * Reads ps/<uid> once. An old game id other than "1" is handed to the callback to decide; an
     * id of "1" goes straight to exitOldMatch, which clears it and requests again.
     */
    private void checkOldMatch(final boolean isGoldMatch) {
        final FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final String uid = user.getUid();
            if (!uid.isEmpty()) {
                matchDatabase.child("ps").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        SavedGame savedGame = dataSnapshot.getValue(SavedGame.class);
                        if (savedGame != null) {
                            if (savedGame.getId() != null && !savedGame.getId().equalsIgnoreCase("1")) {
                                callback.onOldMatchFound(savedGame, isGoldMatch);
                            } else if (savedGame.getId() != null && savedGame.getId().equalsIgnoreCase("1")) {
                                exitOldMatch(savedGame, isGoldMatch);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }
    }

    /**
     * Marks the old seat with status 3 on that game's server. Whether or not the write succeeds,
     * it then clears ps and requests a new match. Without a seat key it skips the write.
     */
    public void exitOldMatch(final SavedGame savedGame, final boolean isGoldMatch) {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            final String uid = user.getUid();
            final DatabaseReference session = getGameDatabase(savedGame);
            if (session != null) {
                if (savedGame.getW() != null) {
                    session.child("G").child(savedGame.getId()).child("O").child("P").child(savedGame.getW()).child("s").setValue(Integer.valueOf(3))
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        ToastManager.getInstance().showToast("old match exit success");
                                    } else {
                                        ToastManager.getInstance().showToast("old match exit fail");
                                    }
                                    clearStatusAndRequest(session, uid, isGoldMatch);
                                }
                            });
                } else {
                    clearStatusAndRequest(session, uid, isGoldMatch);
                }
            }
        }
    }

    /**
     * Takes the old game's database offline, deletes ps/<uid>, and after the deletion requests a
     * match again with the current betKey and roomType, choosing the chat mode the same way
     * requestTwoPlayerMatch does. For server 1 the session is the controller's own database, so it
     * stays offline until connectGameServer calls goOnline.
     */
    private void clearStatusAndRequest(DatabaseReference session, String uid, final boolean isGoldMatch) {
        session.getDatabase().goOffline();
        matchDatabase.child("ps").child(uid).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                AppPreferences.getInstance().setSavedGameJson(null);
                int loginState = AuthManager.getInstance().getAuthState(auth.getCurrentUser());
                VoiceChatPrefs.getVoiceChatServer();
                Log.e("SignallingClient", "logInState " + loginState);
                boolean canVoice = canUseVoiceChat();
                if (canVoice) {
                    requestMatch(betKey, roomType.equals("4") ? 4 : 2, 1, isGoldMatch);
                } else {
                    requestMatch(betKey, roomType.equals("4") ? 4 : 2, 0, isGoldMatch);
                }
            }
        });
    }

    /**
     * Uses the same server-id mapping as connectGameServer, but leaves the database field
     * unchanged and only returns the session, already online.
     */
    private DatabaseReference getGameDatabase(SavedGame savedGame) {
        DatabaseReference session;
        if (savedGame.getS() == Long.parseLong("1")) {
            session = database;
            session.getDatabase().goOnline();
        } else if (savedGame.getS() == Long.parseLong("3")) {
            session = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
            session.getDatabase().goOnline();

        } else if (savedGame.getS() == Long.parseLong("4")) {
            session = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
            session.getDatabase().goOnline();
        } else if (savedGame.getS() == Long.parseLong("7")) {
            session = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
            session.getDatabase().goOnline();
        } else {
            session = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.game_db_instance,
                    String.valueOf(savedGame.getS()))).getReference();
            session.getDatabase().goOnline();
        }
        return session;
    }

    /**
     * Works like sendMove but is driven by a TurnState. It writes only when the state's counter
     * equals turnIndex, and does not check whether the local player holds the turn. Opponents are
     * counted, and status 4 is written, for the state's u seat instead of localPlayer. It does not
     * look at matchMode.
     */
    public void sendTurnMove(PlayerTurn.TurnState turnState, boolean extraTurn, boolean finished, int move, String playerKey) {
        if (!isConnected) {
            return;
        }
        int index = turnIndex;
        BoardRecord gameState = turnState.getState();
        // Example: turnIndex 9 and a state counter of 8 return without writing, so a move from an
        // older turn is dropped.
        if (index != gameState.getC() || gameId == null) {
            return;
        }
        HashMap<String, Object> updateBoard = new HashMap<>();

        String nextTurnUser = getNextPlayer(gameState.getU());
        boolean isSixReleased = false;
        if (finished && seatCount == 1) {
            nextTurnUser = "";
        } else if (finished && seatCount > 1) {

            int activePlayers;
            if (!isGoldMatch) {
                activePlayers = 0;
                if (playersState.getP1() != null && !gameState.getU().equals("p1")
                        && (playersState.getP1().getS() == 1 || playersState.getP1().getS() == 2)) {
                    activePlayers = 1;
                }
                if (playersState.getP2() != null && !gameState.getU().equals("p2")
                        && (playersState.getP2().getS() == 1 || playersState.getP2().getS() == 2)) {
                    activePlayers++;
                }
                if (playersState.getP3() != null && !gameState.getU().equals("p3")
                        && (playersState.getP3().getS() == 1 || playersState.getP3().getS() == 2)) {
                    activePlayers++;
                }
                if (playersState.getP4() != null && !gameState.getU().equals("p4")
                        && (playersState.getP4().getS() == 1 || playersState.getP4().getS() == 2)) {
                    activePlayers++;
                }

            } else {
                /* ### LOGIC FOR GOLD MATCH, to finish match, one team must have all counters at one party ### */

                int team1Count = countHomeTokens(gameState, playerKey);
                // Same gold team rule as sendMove: both teammates must have four tokens home
                // before the match ends and status 4 is written.
                int team2Count = countHomeTokens(gameState, getTeammate(playerKey));
                if (team1Count == team2Count && team2Count == 4) {
                    activePlayers = 1;
                    isSixReleased = true;
                } else {
                    activePlayers = 2;
                }

            }
            if (activePlayers <= 1) {
                nextTurnUser = "";
            }

        }
        if (!finished && extraTurn) {
            nextTurnUser = gameState.getU();
        }

        if (gameState.getU().equalsIgnoreCase(nextTurnUser)) {
            if (gameState.getD() != null && !gameState.getD().isEmpty()) {
                gameState.setD(gameState.getD() + "," + move);
            } else {
                gameState.setD(String.valueOf(move));
            }
        } else {
            gameState.setD(null);
        }
        if (finished) {
            updateBoard.put("M/u", nextTurnUser);
            updateBoard.put("M/c", index + 1);
            updateBoard.put("M/t", ServerValue.TIMESTAMP);
            updateBoard.put("M/m", gameState.getM());
            updateBoard.put("M/d", gameState.getD());
            if (seatCount > 1) {
                markExitedTokens(gameState);
            }
            putTokenChanges(updateBoard, gameState, finished);
            if (!isGoldMatch) {
                updateBoard.put("O/P/" + gameState.getU() + "/s", 4);
            } else if (isSixReleased) {
                updateBoard.put("O/P/" + gameState.getU() + "/s", 4);
            }
            DebugLog.log("###", "sending move :\n" + updateBoard);

            database.child("G").child(gameId).updateChildren(updateBoard);
        } else {
            updateBoard.put("u", nextTurnUser);
            updateBoard.put("c", index + 1);
            updateBoard.put("t", ServerValue.TIMESTAMP);
            updateBoard.put("m", gameState.getM());
            updateBoard.put("d", gameState.getD());
            if (seatCount > 1) {
                markExitedTokens(gameState);
            }
            putTokenChanges(updateBoard, gameState, finished);

            DebugLog.log("###", "sending move :\n" + updateBoard);

            database.child("G").child(gameId).child("M").updateChildren(updateBoard);
        }
    }

    /**
     * Replaces the whole G/<id>/N node with {c: turnIndex, D: "<roll>~<turnIndex>"}, only when the
     * state's counter matches. Example: roll 5 at counter 12 writes D "5~12".
     */
    public void sendNextDice(PlayerTurn.TurnState turnState) {
        if (!isConnected) {
            return;
        }
        int index = turnIndex;
        int clientIndex = turnState.getState().getC();
        if (index != clientIndex || gameId == null) {
            return;
        }
        HashMap<String, Object> updateBoard = new HashMap<>();
        updateBoard.put("c", index);
        updateBoard.put("D", turnState.getRollValue() + "~" + index);
        database.child("G").child(gameId).child("N").setValue(updateBoard);
    }

    // Counts the tokens of a player that reached the home position of its color.
    private int countHomeTokens(BoardRecord gameState, String playerKey) {
        int playerTokens = 0;
        // Each seat compares its own four token fields with one home value: 57 for p1, 64 for p2,
        // 70 for p3 and 76 for p4. An unknown key gives 0, and a null key throws in the switch.
        switch (playerKey) {
            case "p1":
                if (gameState.getE() == 57) {
                    playerTokens++;
                }
                if (gameState.getF() == 57) {
                    playerTokens++;
                }
                if (gameState.getG() == 57) {
                    playerTokens++;
                }
                if (gameState.getH() == 57) {
                    playerTokens++;
                }
                break;
            case "p2":
                if (gameState.getI() == 64) {
                    playerTokens++;
                }
                if (gameState.getJ() == 64) {
                    playerTokens++;
                }
                if (gameState.getK() == 64) {
                    playerTokens++;
                }
                if (gameState.getL() == 64) {
                    playerTokens++;
                }
                break;
            case "p3":
                if (gameState.getN() == 70) {
                    playerTokens++;
                }
                if (gameState.getO() == 70) {
                    playerTokens++;
                }
                if (gameState.getP() == 70) {
                    playerTokens++;
                }
                if (gameState.getQ() == 70) {
                    playerTokens++;
                }

                break;
            case "p4":
                if (gameState.getR() == 76) {
                    playerTokens++;
                }
                if (gameState.getS() == 76) {
                    playerTokens++;
                }
                if (gameState.getV() == 76) {
                    playerTokens++;
                }
                if (gameState.getW() == 76) {
                    playerTokens++;
                }
                break;
            default:
                break;
        }
        return playerTokens;
    }

    /**
     * Sets this seat's status to 1. The completion result is ignored.
     */
    public void markOnline() {
        if (localPlayer != null && gameId != null && database != null) {
            Map<String, Object> details = new HashMap<>();
            details.put("s", 1);
            database.child("G").child(gameId).child("O").child("P").child(localPlayer).updateChildren(details, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                }
            });
        }
    }

    /**
     * Re-arms the timer from the stored turn start with a 30000 ms budget. The time used is
     * subtracted only when the result lies between 1 and 30000; otherwise the full 30000 is used.
     * Example: 10000 ms used gives 20000; 50000 ms used gives -20000, so 30000.
     */
    public void restartTurnTimer() {
        if (turnStartTime != null) {

            long firebaseServerTime = (long) turnStartTime;
            long convertedTime = ServerTimeSync.getInstance().convertServerTimestampToLocal(firebaseServerTime);
            long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
            long timeDiff = convertedTime - now;
            stopTurnTimer();
            long clockTime = 30000L;
            long msStarting = timeDiff + 30000L;
            if (msStarting <= 30000L && msStarting > 0) {
                clockTime = msStarting;
            }
            if (!lastTurnUser.isEmpty()) {
                startTurnTimer(clockTime, lastTurnUser);
            }
        }
    }

    /**
     * True for any playerSlot other than 0.
     */
    public boolean hasPlayerSlot() {
        return playerSlot != 0;
    }

    /**
     * True while the synced local time is earlier than the account's f value. canUseVoiceChat
     * refuses voice in that case.
     */
    private boolean isRestricted() {
        boolean canPlay = false;
        Account account = AppPreferences.getInstance().getUserStats();
        long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
        if (account != null && now < account.getF()) {
            canPlay = true;
        }
        return canPlay;
    }

    // Notifies the board when the local player's app version is ahead of every other player's.
    private void checkVersionLead(MatchData stats) {
        try {
            if (this.localPlayer != null && !this.localPlayer.isEmpty()) {
                String localPlayer = this.localPlayer;
                int slot = -1;
                switch (localPlayer) {
                    case "p1":
                        slot = 0;
                        break;
                    case "p2":
                        slot = 1;
                        break;
                    case "p3":
                        slot = 2;
                        break;
                    case "p4":
                        slot = 3;
                        break;
                    default:
                        break;
                }
                boolean isLead = false;
                String ownVersion = null;
                String otherVersion1;
                String otherVersion2;
                String otherVersion3;
                switch (slot) {
                    case 0:
                        ownVersion = stats.getV1();
                        otherVersion1 = stats.getV2();
                        otherVersion2 = stats.getV3();
                        otherVersion3 = stats.getV4();
                        break;
                    case 1:
                        otherVersion1 = stats.getV1();
                        ownVersion = stats.getV2();
                        otherVersion2 = stats.getV3();
                        otherVersion3 = stats.getV4();
                        break;
                    case 2:
                        otherVersion1 = stats.getV1();
                        otherVersion2 = stats.getV2();
                        ownVersion = stats.getV3();
                        otherVersion3 = stats.getV4();
                        break;
                    case 3:
                        otherVersion1 = stats.getV1();
                        otherVersion2 = stats.getV2();
                        otherVersion3 = stats.getV3();
                        ownVersion = stats.getV4();
                        break;
                    default:
                        otherVersion3 = null;
                        otherVersion1 = null;
                        otherVersion2 = null;
                        break;
                }
                if (ownVersion != null) {
                    long own = Long.parseLong(ownVersion.replace(".", ""));
                    boolean notBehind;
                    boolean ahead;
                    if (otherVersion1 != null) {
                        if (own > Long.parseLong(otherVersion1.replace(".", ""))) {
                            notBehind = true;
                            ahead = true;
                        } else {
                            notBehind = !(own < Long.parseLong(otherVersion1.replace(".", "")));
                            ahead = false;
                        }
                    } else {
                        notBehind = true;
                        ahead = false;
                    }
                    if (otherVersion2 != null) {
                        if (notBehind && own > Long.parseLong(otherVersion2.replace(".", ""))) {
                            ahead = true;
                        } else if (notBehind && own < Long.parseLong(otherVersion2.replace(".", ""))) {
                            notBehind = false;
                            ahead = false;
                        }
                    }
                    if (otherVersion3 != null) {
                        if (notBehind && own > Long.parseLong(otherVersion3.replace(".", ""))) {
                            isLead = true;
                        }
                    } else {
                        isLead = ahead;
                    }
                }
                if (isLead && gameId != null && !gameId.equalsIgnoreCase("1")) {
                    String shownGameId = AppPreferences.getInstance().getVersionLeadGameId();
                    if ((shownGameId == null || !gameId.equals(shownGameId)) && callback != null) {
                        callback.onVersionLead(gameId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "1" for "fb" and "0" for anything else, including null.
     */
    private String payModeFlag(String payMode) {
        return String.valueOf(payMode != null && payMode.equals("fb") ? 1 : 0);
    }

    /**
     * Overwrites this seat's Bd value; a seat key outside p1 to p4 sends nothing.
     */
    public void sendBdChat(String data) {
        HashMap<String, Object> chatMessages = new HashMap<>();
        String node = null;
        switch (localPlayer) {
            case "p1":
                node = "m1";
                break;
            case "p2":
                node = "m2";
                break;
            case "p3":
                node = "m3";
                break;
            case "p4":
                node = "m4";
                break;
            default:
                break;
        }

        if (node != null && gameId != null && !gameId.isEmpty()) {
            chatMessages.put(node, data);
            ToastManager.getInstance().showToast("CHAT NODE, SENDING DATA :\n" + new Gson().toJson(chatMessages));
            database.child("G").child(gameId).child("Bd").updateChildren(chatMessages);
        }
    }

    /**
     * The Bd/m1 and m2 paths are always watched; m3 is added above seatCount 1 and m4 above 2.
     */
    private void listenBdChat(String gameId) {
        removeBdChatListeners();
        if (gameId != null && !gameId.isEmpty()) {
            bdChatRef1 = database.child("G").child(gameId).child("Bd").child("m1");
            bdChatRef1.addValueEventListener(bdChatListener);
            bdChatRef2 = database.child("G").child(gameId).child("Bd").child("m2");
            bdChatRef2.addValueEventListener(bdChatListener);
            if (seatCount > 1) {
                bdChatRef3 = database.child("G").child(gameId).child("Bd").child("m3");
                bdChatRef3.addValueEventListener(bdChatListener);
                if (seatCount > 2) {
                    bdChatRef4 = database.child("G").child(gameId).child("Bd").child("m4");
                    bdChatRef4.addValueEventListener(bdChatListener);
                }
            }
        }
    }

    private void removeBdChatListeners() {
        if (bdChatRef1 != null) {
            bdChatRef1.removeEventListener(bdChatListener);
            bdChatRef1 = null;
        }
        if (bdChatRef2 != null) {
            bdChatRef2.removeEventListener(bdChatListener);
            bdChatRef2 = null;
        }
        if (bdChatRef3 != null) {
            bdChatRef3.removeEventListener(bdChatListener);
            bdChatRef3 = null;
        }
        if (bdChatRef4 != null) {
            bdChatRef4.removeEventListener(bdChatListener);
            bdChatRef4 = null;
        }
    }

    /**
     * Teams are p1 with p3 and p2 with p4. Any other key gives null.
     */
    private String getTeammate(String playerKey) {
        String complement = null;
        switch (playerKey) {
            case "p1":
                complement = "p3";
                break;
            case "p2":
                complement = "p4";
                break;
            case "p3":
                complement = "p1";
                break;
            case "p4":
                complement = "p2";
                break;
            default:
                break;
        }

        return complement;
    }

    /**
     * Same flow as createPrivateRoom, but under T. A taken key retries with a new one.
     */
    public void createTournamentRoom(int betKey) {
        seatCount = 3;
        roomType = "4";
        this.betKey = betKey;
        roomKey = generateRoomKey();
        checkTournamentKey(roomKey);
    }

    private void checkTournamentKey(final String key) {
        if (key != null) {
            matchDatabase.child("T").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ToastManager.getInstance().showToast("ROOM NODE, RECEIVING DATA :\n" + dataSnapshot);
                    if (dataSnapshot.getValue() == null) {
                        createTournament(key);
                    } else {
                        createTournamentRoom(betKey);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ToastManager.getInstance().showMessage("Failed to create room.", false);
                    if (callback != null) {
                        callback.onTournamentRoomFailed();
                    }
                }
            });
        }
    }

    /**
     * Writes the tournament room under T/<key> with the creator in seat 1 and four places. On
     * success it becomes host and watches the lobby, which also attaches the ps listener. The
     * callback must be set for clearPlayerStatus.
     */
    private void createTournament(final String key) {
        final PlayerProfile model = AppPreferences.getInstance().getUserData();
        if (auth != null && auth.getCurrentUser() != null && model != null) {
            clearPlayerStatus();
            AppPreferences.getInstance().setSavedGameJson(null);
            final Details details = new Details();
            String currentUser = auth.getCurrentUser().getUid();
            details.setC(currentUser);
            details.setP1(currentUser);
            details.setP1a(model.getA());
            details.setP1n(model.getN());
            details.setP1s(getPlayerStatusFlag());
            details.setC1(model.getC());
            details.setV1(920);
            details.setH1(canUseVoiceChat() ? 1 : 0);
            details.setB(betKey);
            details.setN(4);
            details.setP1p(payModeFlag(model.getP()));

            Map<String, Object> map = new HashMap<>();
            map.put(key, details);
            setRoomKey(key);

            ToastManager.getInstance().showToast("ROOM NODE, SENDING DATA :\n" + new Gson().toJson(map));
            matchDatabase.child("T").updateChildren(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        roomCreated = true;
                        isHost = true;
                        if (callback != null) {
                            callback.onTournamentRoomCreated(getRoomKey());
                        }
                        AppPreferences.getInstance().setRoomAttempts(0);
                        watchLobby(key);
                    } else {
                        ToastManager.getInstance().showMessage("Failed to create room.", false);
                        if (callback != null) {
                            callback.onTournamentRoomFailed();
                        }
                    }
                }
            });
        }
    }

    /**
     * Two-seat join: only seat 2 is claimed, and only when seat 1 is filled, the room has not
     * started and the coin balance covers the fee from score list 2. A room without seat 1 commits
     * unchanged, and onComplete then reports it as full or short of coins.
     */
    public void joinTournamentRoom(final String key) {
        AppPreferences.getInstance().setSavedGameJson(null);
        matchDatabase.child("T").child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Details details = mutableData.getValue(Details.class);
                if (details == null) {
                    return Transaction.success(mutableData);
                }
                if (details.getS() > 0) {
                    return Transaction.abort();
                }
                PlayerProfile profile = AppPreferences.getInstance().getUserData();
                String uid = auth.getCurrentUser().getUid();
                if (details.getP1() != null) {
                    long term = getRoomEntryFee(details, true);
                    Account myAccount = AppPreferences.getInstance().getUserStats();
                    if (myAccount == null || term > myAccount.getC()) {
                        return Transaction.abort();
                    }
                    seatCount = seatCountFor(details);
                    if (details.getP2() != null) {
                        return Transaction.abort();
                    }
                    details.setP2(uid);
                    details.setP2a(profile.getA());
                    details.setP2n(profile.getN());
                    details.setC2(profile.getC());
                    details.setV2(920);
                    details.setP2s(getPlayerStatusFlag());
                    details.setH2(canUseVoiceChat() ? 1 : 0);
                    details.setP2p(payModeFlag(profile.getP()));
                    mutableData.setValue(details);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                Details details = dataSnapshot.getValue(Details.class);
                Account account = AppPreferences.getInstance().getUserStats();
                if (databaseError == null) {
                    if (details != null) {
                        // Success is judged by both seats being filled in the final data, one of them by this
                        // player (the transaction took p2, or this player already held it).
                        if (details.getP1() != null && details.getP2() != null
                                && (b || auth.getCurrentUser().getUid().equals(details.getP2()))) {
                            // On success the lobby is watched under the key of the returned
                            // snapshot, which is the room key.
                            joinedRoom = true;
                            isHost = isRoomOwner(details);
                            betKey = details.getB();
                            roomType = details.getN() == 2 ? "2" : "4";
                            if (callback != null) {
                                callback.onTournamentRoomJoined(getRoomKey());
                            }
                            AppPreferences.getInstance().setRoomAttempts(0);
                            watchLobby(dataSnapshot.getKey());
                        } else {
                            long term = getRoomEntryFee(details, true);
                            if (account != null && term <= account.getC()) {
                                ToastManager.getInstance().showMessage("Room full", false);
                            } else {
                                ToastManager.getInstance().showMessage("Not enough coins", false);
                            }
                            if (callback != null) {
                                callback.onTournamentRoomFailed();
                            }
                        }
                    } else {
                        ToastManager.getInstance().showMessage("Game Already started", false);
                        if (callback != null) {
                            callback.onTournamentRoomFailed();
                        }
                    }
                } else {
                    if (details != null) {
                        long term = getRoomEntryFee(details, true);
                        if (account != null && term <= account.getC()) {
                            ToastManager.getInstance().showMessage("Room full", false);
                        } else {
                            ToastManager.getInstance().showMessage("Not enough coins", false);
                        }
                    } else {
                        ToastManager.getInstance().showMessage("Game Already started", false);
                    }
                    if (callback != null) {
                        callback.onTournamentRoomFailed();
                    }
                }
            }
        });
    }

    /**
     * Removes the tournament room and forgets the key, so later calls that need roomKey find none.
     */
    public void deleteTournamentRoom() {
        if (roomKey != null) {
            matchDatabase.child("T").child(roomKey).removeValue();
            roomKey = null;
        }
    }

    /**
     * Fires once the lobby's status reaches 1. The owner is told the host started, every member
     * gets the room and the searching state, and the listener then removes itself.
     */
    private ValueEventListener roomStartListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Details details = dataSnapshot.getValue(Details.class);

            Log.d("room dataSnapshot", dataSnapshot + "");
            if (details != null && details.getS() == 1 && callback != null) {

                if (isRoomOwner(details)) {
                    callback.onHostStarted();
                }
                callback.onRoomStarted(details);
                callback.onMatchState(1);
                removeLobbyListener();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Also attaches the ps listener, so the assigned game is picked up after the lobby starts.
     */
    public void watchLobby(String key) {
        if (key != null) {
            listenPlayerStatus();
            lobbyRef = matchDatabase.child("T").child(key);
            lobbyRef.addValueEventListener(roomStartListener);
        }
    }

    private void removeLobbyListener() {
        if (lobbyRef != null) {
            lobbyRef.removeEventListener(roomStartListener);
        }
    }

    /**
     * In matchModes other than 0, the Y node carries the dice state written by sendDiceState.
     */
    private void listenDiceState(String gameId) {
        removeDiceStateListener();
        if (gameId != null && !gameId.isEmpty()) {
            diceStateRef = database.child("G").child(gameId).child("Y");
            diceStateRef.addValueEventListener(diceStateListener);
        }
    }

    private void removeDiceStateListener() {
        if (diceStateRef != null) {
            DebugLog.log("###", "now removing diceStateListener");
            diceStateRef.removeEventListener(diceStateListener);
            diceStateRef = null;
        }
    }

    /**
     * In matchModes other than 0, the Z node carries the board state that boardListener turns into
     * a board record.
     */
    private void listenBoard(String gameId) {
        removeBoardListener();
        if (gameId != null && !gameId.isEmpty()) {
            boardRef = database.child("G").child(gameId).child("Z");
            boardRef.addValueEventListener(boardListener);
        }
    }

    private void removeBoardListener() {
        if (boardRef != null) {
            DebugLog.log("###", "now removing boardListener");
            boardRef.removeEventListener(boardListener);
            boardRef = null;
        }
    }

    /**
     * Passes every dice-state snapshot to onDiceState, except one whose counter and value both
     * equal the last undo, which the write's completion already delivered.
     */
    private ValueEventListener diceStateListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            DiceStateNode diceStateNode = dataSnapshot.getValue(DiceStateNode.class);
            if (diceStateNode != null) {
                DebugLog.log("###", "received Dice from listener before check: " + new Gson().toJson(diceStateNode));
                if (undoCounter != diceStateNode.getC() || lastDiceValue != diceStateNode.getV()) {
                    DebugLog.log("###", "received Dice from listener after check");
                    onDiceState(diceStateNode);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Every board snapshot is accepted without comparing counters; it resets lastTurnUser,
     * turnIndex, turnStartTime and the timer. The budgets match onMoveReceived: 15000 ms for the
     * local holder before dice for this counter, 30000 ms after, and 30000 plus 2000 ms for other
     * seats. The node's two dice values are passed to the callback alongside the board.
     */
    private ValueEventListener boardListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            BoardStateNode boardStateNode = dataSnapshot.getValue(BoardStateNode.class);
            if (boardStateNode != null) {
                DebugLog.log("###", "received Board state" + new Gson().toJson(boardStateNode));
                BoardRecord gameState = toGameState(boardStateNode);
                lastTurnUser = gameState.getU();
                turnIndex = gameState.getC();
                Object firebaseServerTime = gameState.getT();
                if (firebaseServerTime != null) {
                    turnStartTime = firebaseServerTime;
                    long convertedTime = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) firebaseServerTime);
                    long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                    long timeDiff = convertedTime - now;
                    stopTurnTimer();
                    if (gameState.getU().equals(localPlayer)) {
                        if (lastDiceCounter < gameState.getC()) {
                            turnTimeoutMs = timeDiff + 15000L;
                            if (turnTimeoutMs > 15000L) {
                                turnTimeoutMs = 15000L;
                            } else if (turnTimeoutMs <= 0) {
                                turnTimeoutMs = 0;
                            }
                        } else {
                            turnTimeoutMs = timeDiff + 30000L;
                            if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0) {
                                turnTimeoutMs = 30000L;
                            }
                        }
                    } else if (!gameState.getU().isEmpty()) {
                        turnTimeoutMs = timeDiff + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0) {
                            turnTimeoutMs = 30000L;
                        }
                        turnTimeoutMs = turnTimeoutMs += 2000;
                    }
                }
                // Both branches deliver the board to the callback and leave resyncPending false.
                if (!resyncPending) {
                    if (resyncPending) {
                        resyncPending = false;
                    }
                    callback.onBoardUpdate(copyState(gameState), String.valueOf(turnTimeoutMs), boardStateNode.getD(), matchMode, boardStateNode.getD2());
                } else {
                    if (resyncPending) {
                        resyncPending = false;
                        callback.onBoardUpdate(copyState(gameState), String.valueOf(turnTimeoutMs), boardStateNode.getD(), matchMode, boardStateNode.getD2());
                    }
                }
                if (!gameState.getU().equals("")) {
                    startTurnTimer(turnTimeoutMs, lastTurnUser);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Copies the turn, counter, move, time and the sixteen token fields. The record's d value is
     * taken from the node's b value, while the node's d and d2 values are passed to the callback
     * separately.
     */
    private BoardRecord toGameState(BoardStateNode boardStateNode) {
        BoardRecord gameState = new BoardRecord();

        gameState.setU(boardStateNode.getU());
        gameState.setC(boardStateNode.getC());
        gameState.setM(boardStateNode.getM());

        gameState.setE(boardStateNode.getE());
        gameState.setF(boardStateNode.getF());
        gameState.setG(boardStateNode.getG());
        gameState.setH(boardStateNode.getH());

        gameState.setI(boardStateNode.getI());
        gameState.setJ(boardStateNode.getJ());
        gameState.setK(boardStateNode.getK());
        gameState.setL(boardStateNode.getL());

        gameState.setN(boardStateNode.getN());
        gameState.setO(boardStateNode.getO());
        gameState.setP(boardStateNode.getP());
        gameState.setQ(boardStateNode.getQ());

        gameState.setR(boardStateNode.getR());
        gameState.setS(boardStateNode.getS());
        gameState.setV(boardStateNode.getV());
        gameState.setW(boardStateNode.getW());

        gameState.setT(boardStateNode.getT());

        gameState.setD(boardStateNode.getB());
        return gameState;
    }

    /**
     * Writes a move command to G/<id>/X with a = "m", the counter, the seat, the move value and
     * the token key; the completion only logs. this.gameState is the saved game, separate from the
     * parameter of the same name.
     */
    private void sendMoveCommand(BoardRecord gameState, int move) {
        if (isConnected && gameId != null && !gameId.isEmpty() && this.gameState != null) {
            String token = getMovedToken(gameState);
            DebugLog.log("###", "sending moving token: " + token);
            final HashMap<String, Object> diceCommand = new HashMap<>();
            diceCommand.put("a", "m");
            diceCommand.put("c", gameState.getC());
            diceCommand.put("u", gameState.getU());
            diceCommand.put("d", move);
            diceCommand.put("t", token);
            diceCommand.put("b", false);
            database.child("G").child(gameId).child("X").setValue(diceCommand, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        DebugLog.log("###", "sent GameCommand: " + new Gson().toJson(diceCommand));
                    } else {
                        DebugLog.log("###", "sending Failed GameCommand: " + new Gson().toJson(diceCommand));
                    }
                }
            });

            DebugLog.log("###", "sending GameCommand: " + new Gson().toJson(diceCommand));
        }
    }

    /**
     * Like sendMoveCommand but with a = "b", the state's roll value and the bonus flag.
     */
    public void sendBonusCommand(PlayerTurn.TurnState turnState, boolean bonus) {
        if (isConnected && gameId != null && !gameId.isEmpty() && this.gameState != null) {
            BoardRecord gameState = turnState.getState();
            String token = getMovedToken(gameState);
            DebugLog.log("###", "sending moving token: " + token);
            final HashMap<String, Object> diceCommand = new HashMap<>();
            diceCommand.put("a", "b");
            diceCommand.put("c", gameState.getC());
            diceCommand.put("u", gameState.getU());
            diceCommand.put("d", turnState.getRollValue());
            diceCommand.put("t", token);
            diceCommand.put("b", bonus);
            database.child("G").child(gameId).child("X").setValue(diceCommand, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        DebugLog.log("###", "sent GameCommand: " + new Gson().toJson(diceCommand));
                    } else {
                        DebugLog.log("###", "sending Failed GameCommand: " + new Gson().toJson(diceCommand));
                    }
                }
            });

            DebugLog.log("###", "sending GameCommand: " + new Gson().toJson(diceCommand));
        }
    }

    // Maps the first moved token number (1-16) to its token field key.
    private String getMovedToken(BoardRecord gameState) {
        // Reads the first number of the m value: "5,…" gives 5, which maps to "i". Numbers 1 to 16
        // follow the same token order as putTokenChanges; any other number gives null, and a
        // non-numeric first part throws.
        DebugLog.log("###", "now getting Moved token");
        String token = null;
        if (gameState != null) {
            DebugLog.log("###", "Moved available");
            if (gameState.getM() != null && !gameState.getM().isEmpty()) {
                DebugLog.log("###", "Move animation available");
                int token1 = Integer.parseInt(gameState.getM().split(",")[0].trim());
                switch (token1) {
                    case 1:
                        token = "e";
                        break;
                    case 2:
                        token = "f";
                        break;
                    case 3:
                        token = "g";
                        break;
                    case 4:
                        token = "h";
                        break;

                    case 5:
                        token = "i";
                        break;
                    case 6:
                        token = "j";
                        break;
                    case 7:
                        token = "k";
                        break;
                    case 8:
                        token = "l";
                        break;

                    case 9:
                        token = "n";
                        break;
                    case 10:
                        token = "o";
                        break;
                    case 11:
                        token = "p";
                        break;
                    case 12:
                        token = "q";
                        break;

                    case 13:
                        token = "r";
                        break;
                    case 14:
                        token = "s";
                        break;
                    case 15:
                        token = "v";
                        break;
                    case 16:
                        token = "w";
                        break;
                    default:
                        break;
                }
                return token;
            }
        }
        return token;
    }

    /**
     * Writes {v, c, u} to G/<id>/Y, with u the current turn holder. For an undo, the counter and
     * value are stored first so diceStateListener skips the echo. After a successful write the
     * undo count rises, the activity is notified, the event is logged and onDiceState runs
     * locally. A failed undo tells the user that gems are not deducted.
     */
    public void sendDiceState(final int dice, final int counter, final boolean undo) {
        if (!isConnected) {
            return;
        }

        if (gameId == null || gameId.isEmpty()) {
            return;
        }
        DebugLog.log("###", "sending Dice: " + dice + " for: " + counter + " counter and undo: " + undo);
        HashMap<String, Object> diceUpdate = new HashMap<>();
        diceUpdate.put("v", dice);
        diceUpdate.put("c", counter);
        diceUpdate.put("u", lastTurnUser);
        // The holder is captured before the write, because lastTurnUser can change before the
        // completion runs.
        final String previousUser = lastTurnUser;
        if (undo) {
            undoCounter = counter;
            lastDiceValue = dice;
        }
        debugLog.append("\nsending Dice: ").append(dice).append(",").append(counter).append(",").append(lastTurnUser);

        database.child("G").child(gameId).child("Y").setValue(diceUpdate, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    DebugLog.log("###", "sent Dice: " + dice + " for: " + counter + " counter and undo: " + undo);
                } else {
                    DebugLog.log("###", "sending Dice failed: " + dice + " for: " + counter + " counter and undo: " + undo);
                }
                if (undo && databaseError == null) {
                    AppPreferences.getInstance().setUndoAttempts(AppPreferences.getInstance().getUndoAttempts() + 1);
                    ((MainActivity) callback.getActivity()).notifyUndoPerformed(AppPreferences.getInstance().getUndoAttempts());
                    logUndo(AppPreferences.getInstance().getUndoAttempts());
                    DiceStateNode diceStateNode = new DiceStateNode();
                    diceStateNode.setC(counter);
                    diceStateNode.setU(previousUser);
                    diceStateNode.setV(dice);
                    DebugLog.log("###", "received Dice from complete listener");
                    onDiceState(diceStateNode);
                } else if (databaseError != null) {
                    try {
                        if (undo) {
                            ToastManager.getInstance().showMessage("Undo rejected. Gems will not be deducted.", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    DebugLog.log("###", "diceUpdate failed: " + databaseError.getMessage());
                }
            }
        });
    }

    /**
     * Logs the undo_dice event with the running attempt count, only while an activity is
     * available.
     */
    private void logUndo(int count) {
        if (callback != null && callback.getActivity() != null) {
            // Log Event
            Bundle params = new Bundle();
            params.putInt("undo_attempts", count);
            ((MainActivity) callback.getActivity()).logEvent("undo_dice", params);
        }
    }

    /**
     * Works like diceListener, but for a DiceStateNode. For the local holder with a known turn
     * start, the budget is 30000 ms minus the time used, kept between 0 and 30000; other seats
     * report turnTimeoutMs. The value goes to the callback as "<v>~<c>", the format the D node
     * uses, and the timer restarts only for the local holder.
     */
    private void onDiceState(final DiceStateNode diceStateNode) {
        if (diceStateNode != null) {
            DebugLog.log("###", "received Dice" + new Gson().toJson(diceStateNode));
            long clockTime;
            long convertedTime;
            if (diceStateNode.getU().equals(localPlayer)) {
                if (turnStartTime != null) {
                    long firebaseServerTime = (long) turnStartTime;
                    convertedTime = ServerTimeSync.getInstance().convertServerTimestampToLocal(firebaseServerTime);
                    long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                    long timeDiff = convertedTime - now;
                    stopTurnTimer();
                    long msStarting = timeDiff + 30000L;
                    if (msStarting > 30000L) {
                        msStarting = 30000L;
                    } else if (msStarting <= 0) {
                        msStarting = 0;
                    }
                    clockTime = msStarting;
                } else {
                    clockTime = turnTimeoutMs;
                }

            } else {
                clockTime = turnTimeoutMs;
            }
            // Recording the counter switches the move and board budgets to 30000 ms for this turn.
            lastDiceCounter = diceStateNode.getC();
            debugLog.append("\nReceived Dice: ").append(diceStateNode.getV()).append(",").append(diceStateNode.getC()).append(",").append(lastTurnUser);
            callback.onDiceReceived(diceStateNode.getV() + "~" + diceStateNode.getC(), String.valueOf(clockTime));
            if (turnStartTime != null && diceStateNode.getU().equals(localPlayer)) {
                if (!lastTurnUser.isEmpty()) {
                    startTurnTimer(clockTime, lastTurnUser);
                }
            }
        }
    }

    //### Timer Task ####

    private static class TurnTimerHandler extends Handler {

        /**
         * Weak references keep a queued timeout from holding the activity or the controller in
         * memory; a timeout that arrives after either is gone does nothing.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<OnlineMatchController> gameRef;

        TurnTimerHandler(Context context, OnlineMatchController controller) {
            this.contextRef = new WeakReference<>(context);
            this.gameRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {

            // The context is cast to Activity and the work is posted to its UI thread.
            final Activity activity = (Activity) contextRef.get();
            final Bundle data = msg.getData();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnlineMatchController controller = gameRef.get();
                        if (controller != null) {
                            controller.onTurnTimeUp(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * A timeout counts only if the turn counter has not changed since the timer was armed and the
     * client is connected. Example: armed at counter 14, a move moves turnIndex to 15, so the
     * timeout is ignored. In matchMode 0 the client skips the turn itself; other modes notify the
     * callback.
     */
    private void onTurnTimeUp(Bundle bundle) {

        int turnChanged = bundle.getInt("turnChanged");
        long nextClockTime = bundle.getLong("nextClockTime");
        String nextUserKey = bundle.getString("c_user");

        DebugLog.log("###", "timeup called while connected: " + isConnected);
        if (turnChanged == turnIndex && isConnected) {
            DebugLog.log("###", "timeup called on real time multi player");
            if (matchMode == 0) {
                skipTurn(bundle.getString("matchKey"), turnChanged, nextClockTime, nextUserKey);
            } else {
                DebugLog.log("###", "timeup called on real time multi player");
                if (callback != null) {
                    callback.onTurnTimeUp(turnChanged);
                }
            }
        }
    }

    /**
     * Queues message 1 carrying turnIndex, gameId, the delay and the seat, delivered after
     * nextTurnTimeStamp milliseconds. stopTurnTimer removes every pending message 1.
     */
    private void startTurnTimer(long nextTurnTimeStamp, String userTurn) {
        if (timerHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("turnChanged", turnIndex);
            bundle.putString("matchKey", gameId);
            bundle.putLong("nextClockTime", nextTurnTimeStamp);
            bundle.putString("c_user", userTurn);

            Message message = timerHandler.obtainMessage(1);
            message.what = 1;
            message.setData(bundle);

            DebugLog.log("###", "timeup now setting timer for: " + nextTurnTimeStamp);
            if (timerHandler != null) {
                timerHandler.sendMessageDelayed(message, nextTurnTimeStamp);
            }
        }
    }

    public void stopTurnTimer() {
        Log.e("movesListener ", " stopTurnTimer ");
        if (timerHandler != null) {
            timerHandler.removeMessages(1);
        }
    }

    // Marks the timed-out turn as skipped (counter -2) in a transaction on the move node.
    private void skipTurn(String matchKey, final int index, long clockTime, final String currentUserKey) {

        // The stored counter is checked again inside the transaction, so a late timeout cannot
        // skip a turn that another client has already moved.
        if (!isConnected) {
            return;
        }

        if (matchKey == null || matchKey.isEmpty()) {
            return;
        }
        // The transaction only acts while the stored counter still equals the counter the timer
        // was set for. If another client has already moved or skipped, the handler returns
        // Transaction.abort() with no data instead of a changed node.
        database.child("G").child(matchKey).child("M").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                DebugLog.log("###", "change turn transaction data: " + mutableData);
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }

                BoardRecord gameState = mutableData.getValue(BoardRecord.class);
                // playerSlot 0 records the timed-out seat in the a value, others in the z value.
                // tc keeps the old counter, u becomes "-" and c becomes -2, which onMoveReceived
                // reports through onTurnSkipped. Example: p2 times out at counter 14, giving tc 14
                // and c -2.
                if (gameState != null && index == gameState.getC() && isConnected) {

                    String nextTurnUser = getNextPlayer(gameState.getU());
                    if (playerSlot == 0) {
                        gameState.setA(gameState.getU());
                    } else {
                        gameState.setZ(gameState.getU());
                    }
                    gameState.setTc(gameState.getC());
                    gameState.setU("-");
                    gameState.setM("");
                    gameState.setC(-2);
                    mutableData.setValue(gameState);
                } else {
                    return Transaction.abort();
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (databaseError == null) {
                    Log.e("###", "change turn transaction over, dataSnapshot: " + dataSnapshot);
                } else {
                    Log.e("###", "change turn transaction over databaseError " + databaseError);
                }

            }
        });
    }

    // Next player in seat order whose status allows a turn; "" when there is none.
    private String getNextPlayer(String playerKey) {

        String nextPlayerKey = "";

        // Outside gold mode with two players, p1 and p2 alternate, and a missing players node or a
        // missing seat counts as available. With three or four players the order is p1, p2, p3, p4
        // and back to p1, skipping seats whose status is not 1 or 2. Example: from p1 with p2 at 3
        // and p3 at 1, the next is p3.
        if (!isGoldMatch) {
            if (seatCount == 1) {
                if (playerKey.equals("p1")) {
                    if (playersState == null || playersState.getP2() == null) {
                        nextPlayerKey = "p2";
                    } else if (playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2().getS() == 2)) {
                        nextPlayerKey = "p2";
                    }
                } else if (playerKey.equals("p2")) {
                    if (playersState == null || playersState.getP1() == null) {
                        nextPlayerKey = "p1";
                    } else if (playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1().getS() == 2)) {
                        nextPlayerKey = "p1";
                    }
                }
            } else if (seatCount == 2) {
                if (playerKey.equals("p1")) {
                    if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                            .getS() == 2)) {
                        nextPlayerKey = "p2";
                    } else if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                            .getS() == 2)) {
                        nextPlayerKey = "p3";
                    } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    }
                } else if (playerKey.equals("p2")) {
                    if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                            .getS() == 2)) {
                        nextPlayerKey = "p3";
                    } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                            .getS() == 2)) {
                        nextPlayerKey = "p1";
                    }

                } else if (playerKey.equals("p3")) {
                    if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                            .getS() == 2)) {
                        nextPlayerKey = "p1";
                    } else if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                            .getS() == 2)) {
                        nextPlayerKey = "p2";
                    }
                }

            } else if (seatCount == 3) {
                if (playerKey.equals("p1")) {
                    if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                            .getS() == 2)) {
                        nextPlayerKey = "p2";
                    } else if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                            .getS() == 2)) {
                        nextPlayerKey = "p3";
                    } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    }
                } else if (playerKey.equals("p2")) {
                    if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                            .getS() == 2)) {
                        nextPlayerKey = "p3";
                    } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                            .getS() == 2)) {
                        nextPlayerKey = "p1";
                    }

                } else if (playerKey.equals("p3")) {
                    if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                            .getS() == 2)) {
                        nextPlayerKey = "p4";
                    } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                            .getS() == 2)) {
                        nextPlayerKey = "p1";
                    } else if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                            .getS() == 2)) {
                        nextPlayerKey = "p2";
                    }

                } else if (playerKey.equals("p4")) {
                    if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                            .getS() == 2)) {
                        nextPlayerKey = "p1";
                    } else if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                            .getS() == 2)) {
                        nextPlayerKey = "p2";
                    } else if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                            .getS() == 2)) {
                        nextPlayerKey = "p3";
                    }
                }

            }
        } else {
            // In gold mode, status 4 also counts as available, so a seat that has finished still
            // gets turns while its teammate plays. Example: from p3 with p4 at 4, the next is p4.
            if (playerKey.equals("p1")) {
                if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                        .getS() == 2 || playersState.getP2().getS() == 4)) {
                    nextPlayerKey = "p2";
                } else if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                        .getS() == 2 || playersState.getP3().getS() == 4)) {
                    nextPlayerKey = "p3";
                } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                        .getS() == 2 || playersState.getP4().getS() == 4)) {
                    nextPlayerKey = "p4";
                }
            } else if (playerKey.equals("p2")) {
                if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                        .getS() == 2 || playersState.getP3().getS() == 4)) {
                    nextPlayerKey = "p3";
                } else if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                        .getS() == 2 || playersState.getP4().getS() == 4)) {
                    nextPlayerKey = "p4";
                } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                        .getS() == 2 || playersState.getP1().getS() == 4)) {
                    nextPlayerKey = "p1";
                }

            } else if (playerKey.equals("p3")) {
                if (playersState != null && playersState.getP4() != null && (playersState.getP4().getS() == 1 || playersState.getP4()
                        .getS() == 2 || playersState.getP4().getS() == 4)) {
                    nextPlayerKey = "p4";
                } else if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                        .getS() == 2 || playersState.getP1().getS() == 4)) {
                    nextPlayerKey = "p1";
                } else if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                        .getS() == 2 || playersState.getP2().getS() == 4)) {
                    nextPlayerKey = "p2";
                }

            } else if (playerKey.equals("p4")) {
                if (playersState != null && playersState.getP1() != null && (playersState.getP1().getS() == 1 || playersState.getP1()
                        .getS() == 2 || playersState.getP1().getS() == 4)) {
                    nextPlayerKey = "p1";
                } else if (playersState != null && playersState.getP2() != null && (playersState.getP2().getS() == 1 || playersState.getP2()
                        .getS() == 2 || playersState.getP2().getS() == 4)) {
                    nextPlayerKey = "p2";
                } else if (playersState != null && playersState.getP3() != null && (playersState.getP3().getS() == 1 || playersState.getP3()
                        .getS() == 2 || playersState.getP3().getS() == 4)) {
                    nextPlayerKey = "p3";
                }

            }
        }


        return nextPlayerKey;
    }

    // Matching PopUp
    private void listenMatchingPopup(final String collectionPath, final String documentId) {
        if (callback != null) {
            Activity activity = callback.getActivity();
            if (activity != null) {
                if (collectionPath != null && !collectionPath.isEmpty()) {
                    if (documentId != null && !documentId.isEmpty()) {
                        try {
                            removeMatchingPopupListener();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("app_id", LudoApp.getAppContext().getString(R.string.matching_AppId));
                            jsonObject.put("api_key", LudoApp.getAppContext().getString(R.string.matching_AppKey));
                            jsonObject.put("db_url", LudoApp.getAppContext().getString(R.string.matching_DbUrl));
                            jsonObject.put("p_id", LudoApp.getAppContext().getString(R.string.matching_pId));

                            FirebaseHolder holder = LudoUtils.getFirebaseHolder(activity, jsonObject, "matching");

                            if (holder != null) {
                                FirebaseFirestore firestore = holder.getFirestore();
                                if (firestore != null) {
                                    matchingListener = firestore.collection(collectionPath).document(documentId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                        @Override
                                        public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                                            if (e != null) {
                                                Log.d("###", "Listen failed: " + e);
                                                return;
                                            }

                                            if (snapshot != null && snapshot.exists()) {
                                                Log.d("###", "Current data: " + snapshot.getData());
                                                Map<String, Object> firestoreData = snapshot.getData();

                                                if (firestoreData != null) {
                                                    ArrayList<ProfileInfo> profileInfo = new ArrayList<>(Arrays.asList(new Gson().fromJson(new Gson().toJson(firestoreData.get("p")),
                                                            ProfileInfo[].class)));
                                                    if (callback != null) {
                                                        callback.onMatchingPlayers(profileInfo);
                                                    }
                                                    if ((boolean) firestoreData.get("f")) {
                                                        if (callback != null) {
                                                            callback.onMatchState(2);
                                                        }
                                                    }
                                                }
                                            } else {
                                                Log.d("###", "Current data: null");
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The registration is kept after removal; the next listenMatchingPopup replaces it.
     */
    private void removeMatchingPopupListener() {
        if (matchingListener != null) {
            matchingListener.remove();
        }
    }

    public String getDebugLog() {
        return debugLog.toString();
    }

    /**
     * Always "1"; it is written as the player status value of every seat this client claims in a
     * room.
     */
    private String getPlayerStatusFlag() {
        return "1";
    }

    /**
     * Firestore registration from listenMatchingPopup, removed through
     * removeMatchingPopupListener.
     */
    private ListenerRegistration matchingListener;

}
