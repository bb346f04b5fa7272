/*
 * Runs one online match of a multi-seat board game over Firebase Realtime Database. It queues the
 * signed-in user for matchmaking by writing a command string, or it uses a private room under
 * "R/<code>". It then waits on the user's "ps/<uid>" node for a match assignment and switches to
 * the database instance named by the assigned server id. Once the match status node
 * "G/<matchKey>/s" reaches 2, it listens on that match's moves, dice, players, waiting result,
 * chat and pending-event nodes, and it writes this device's moves and dice only while it holds the
 * turn. A Handler-based timer runs a transaction that marks a stalled turn as timed out. The
 * ".info/connected" flag pauses play and reattaches listeners, and every outcome is reported
 * through a MultiplayerListener.
 */
package com.jaldarix.ludo.game_2.multiplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.core.PlayersStats;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.ChallengeRoom;
import com.jaldarix.ludo.game_2.model.ChatEvent;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.game_2.model.IncompleteGameData;
import com.jaldarix.ludo.game_2.model.MatchStats;
import com.jaldarix.ludo.game_2.model.MatchingNode;
import com.jaldarix.ludo.game_2.model.PlayerInfo;
import com.jaldarix.ludo.game_2.model.PlayerTokens;
import com.jaldarix.ludo.game_2.model.ServerTimeSync;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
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
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Holds the state of one match or room at a time. Because matchKey and handler are static, every
 * instance shares them, so creating a second manager rebinds the turn timer for the first as well.
 */
public class MultiplayerManager {

    /**
     * Key of the current match under "G". Null means there is no match. It is set by
     * onMatchAssigned and attachStatusListener, and cleared by reset and by match status 3.
     */
    private static String matchKey = null;
    /**
     * Delivers delayed turn-timeout messages. The constructor replaces it, and reset sets it to
     * null, after which scheduleTurnTimer and cancelTurnTimer do nothing until a new manager is
     * built.
     */
    private static MoveTimerHandler handler;
    /**
     * Root of the database that holds the match. onMatchAssigned replaces it for server ids 3, 4
     * and other configured servers, and onReconnected points it back at MainActivity's reference.
     */
    private DatabaseReference dbRoot;
    private Query movesRef;
    private Query statusRef;
    private Query chatRef1;
    private Query chatRef2;
    private Query chatRef3;
    private Query chatRef4;
    private Query waitingRef;
    private DatabaseReference playersRef;
    private DatabaseReference diceRef;
    private DatabaseReference connectedRef;
    private Query pendingMovesRef;
    private Query pendingCommandsRef;
    private Query playerStatusRef;
    private PlayersStats playersStats;
    private boolean statsLoading;
    /**
     * Mirrors ".info/connected" on the match database. While it is false, sendMove, sendDiceRoll,
     * applyMove and the timeout transaction all return without doing anything.
     */
    private boolean connected = true;
    /**
     * Drops to false on a disconnect, so that only the first connected=true event after it calls
     * onReconnected.
     */
    private boolean ready = true;
    private boolean roomReady;
    private boolean roomOwner;
    private boolean joinedRoom;
    /**
     * Server timestamp "t" of the last move that applyMove accepted as new. The dice listener uses
     * it to work out how much of the turn is left.
     */
    private Object turnTimestamp;
    private boolean commandPending;
    /**
     * Main database reference for the "ps", "cmd" and "cmd4" nodes. These nodes stay on this
     * instance even after dbRoot moves to another server.
     */
    private final DatabaseReference dbRef;
    /**
     * Delay in milliseconds of the last scheduled turn timer. It is also handed to the listener as
     * a string alongside each move or dice value.
     */
    private long turnTimeoutMs = 15000L; // 15 sec
    /**
     * Player key ("p1" to "p4") whose turn it is, as set by the last new move. It is "" when no
     * one holds the turn. sendMove and sendDiceRoll write only when it equals myKey.
     */
    private String currentTurnUser = "";
    /**
     * Counter "c" of the last move accepted as new. An incoming move whose counter is at or below
     * it is not delivered again. It is reset to 0 on disconnect.
     */
    private int turnCount = 0;
    private boolean matchStarted = false;
    /**
     * This device's player key inside the match, taken from the assignment's "w" value.
     */
    private String myKey = "";
    /**
     * Seat mode: 1 for two players, 2 for three players, 3 for four players, as mapped by
     * modeFromRoom and modeFromStatus from a player count.
     */
    private int playerMode = 1;
    private int gameType;
    private int playerCount;
    private boolean paused;
    /**
     * Last value of "G/<matchKey>/O/W", read as a GameResult and passed on by the listener
     * callbacks.
     */
    private GameResult lobby;
    /**
     * Last full snapshot of the move node. addChangedFields compares outgoing states against it,
     * so only the token fields that changed are written.
     */
    private BoardState lastMove;
    /**
     * Last snapshot of "O/P". A player's status s of 1 keeps that seat in the turn rotation, 3 is
     * written when a player leaves, and 4 is written when this player's game ends.
     */
    private PlayerTokens players;
    private IncompleteGameData matchInfo;
    private MultiplayerListener listener;
    private FirebaseAuth auth;
    /**
     * Key of the newest pending entry shown during the initial one-shot read. The limitToLast(1)
     * child listener replays that entry first, and this key lets it be skipped.
     */
    private String lastSnapshotKey;
    private String userName1, userName2, userName3, userName4;
    private DatabaseReference roomRef;
    private String roomId;
    /**
     * Either "2" or "4". It picks the command node and the matching node name
     * "M_<modeKey>_<roomNo>" used by leaveBeforeStart.
     */
    private String modeKey = "2";
    private int roomNo;

    /**
     * The context must be an Activity, because the timer handler casts it in handleMessage.
     * commandPending starts true and is cleared only while a start command is being sent.
     */
    public MultiplayerManager(Context context, DatabaseReference dbRoot, FirebaseAuth auth, DatabaseReference dbRef) {
        this.dbRoot = dbRoot;
        this.dbRef = dbRef;
        this.auth = auth;
        this.commandPending = true;
        handler = new MoveTimerHandler(context, this);
    }

    public void setListener(MultiplayerListener listener) {
        this.listener = listener;
    }

    /**
     * Queues for a two-player random match in bet room roomIndex. onGameOver reports that the
     * command was written, and onReset reports any failure along the way.
     */
    public void createTwoPlayerMatch(int roomIndex) {
        playerMode = 1;
        modeKey = "2";
        this.roomNo = roomIndex;
        sendStartCommand("2", roomNo);
    }

    /**
     * Same as createTwoPlayerMatch, but for four seats. The mode "4" routes the command to the
     * "cmd4" node instead of "cmd".
     */
    public void createFourPlayerMatch(int roomIndex) {
        playerMode = 3;
        modeKey = "4";
        this.roomNo = roomIndex;
        sendStartCommand("4", roomNo);
    }

    /**
     * Restores queue state from a code of three "_"-separated parts and resumes listening on
     * "ps/<uid>". For example, "x_4_3" gives modeKey "4", playerMode 3 and roomNo 3. Any middle
     * part other than "4" means two players, the first part is ignored, and a non-numeric last
     * part throws NumberFormatException.
     */
    public void applyRoomCode(String roomCode) {

        if (roomCode != null && !roomCode.isEmpty()) {
            String[] parts = roomCode.split("_");
            if (parts.length == 3) {
                modeKey = parts[1].equals("4") ? "4" : "2";
                playerMode = modeKey.equals("4") ? 3 : 1;
                roomNo = Integer.parseInt(parts[2]);
                if (listener != null) {
                    // Fires the same callback sendStartCommand uses after writing its command, so
                    // the caller sees a restored queue the same way as a fresh one.
                    listener.onGameOver();
                }
                attachPlayerStatus();
            } else {
                if (listener != null)
                    listener.onReset();
            }
        } else {
            if (listener != null)
                listener.onReset();
        }
    }

    /**
     * Get Player Key based on last Key
     *
     * @param lastKey The key which made the last move.
     */
    private String getPlayerKey(String lastKey) {
        String nextKey = "";
        // Two-player mode: if player data has not loaded yet, or the opponent's entry is missing,
        // the opponent is taken as active. If the opponent's status is anything but 1, no one gets
        // the turn.
        if (playerMode == 1) {
            if (lastKey.equals("p1")) {
                if (players == null || players.getP2() == null) {
                    nextKey = "p2";
                } else {
                    if (players.getP2().getS() == 1) {
                        nextKey = "p2";
                    } else {
                        nextKey = "";
                    }
                }
            } else if (lastKey.equals("p2")) {
                if (players == null || players.getP1() == null) {
                    nextKey = "p1";
                } else {
                    if (players.getP1().getS() == 1) {
                        nextKey = "p1";
                    } else {
                        nextKey = "";
                    }
                }
            }

        } else if (playerMode == 2) {
            if (lastKey.equals("p1")) {
                if (players != null && players.getP2() != null && players.getP2().getS() == 1)
                    nextKey = "p2";
                else if (players != null && players.getP3() != null && players.getP3().getS() == 1)
                    nextKey = "p3";
                else if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else
                    nextKey = "";

            } else if (lastKey.equals("p2")) {
                if (players != null && players.getP3() != null && players.getP3().getS() == 1)
                    nextKey = "p3";
                else if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else if (players != null && players.getP1() != null && players.getP1().getS() == 1)
                    nextKey = "p1";
                else
                    nextKey = "";
            } else if (lastKey.equals("p3")) {
                if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else if (players != null && players.getP1() != null && players.getP1().getS() == 1)
                    nextKey = "p1";
                else if (players != null && players.getP2() != null && players.getP2().getS() == 1)
                    nextKey = "p2";
                else
                    nextKey = "";
            }

        } else if (playerMode == 3) {
            if (lastKey.equals("p1")) {
                if (players != null && players.getP2() != null && players.getP2().getS() == 1)
                    nextKey = "p2";
                else if (players != null && players.getP3() != null && players.getP3().getS() == 1)
                    nextKey = "p3";
                else if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else
                    nextKey = "";

            } else if (lastKey.equals("p2")) {
                if (players != null && players.getP3() != null && players.getP3().getS() == 1)
                    nextKey = "p3";
                else if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else if (players != null && players.getP1() != null && players.getP1().getS() == 1)
                    nextKey = "p1";
                else
                    nextKey = "";
            } else if (lastKey.equals("p3")) {
                if (players != null && players.getP4() != null && players.getP4().getS() == 1)
                    nextKey = "p4";
                else if (players != null && players.getP1() != null && players.getP1().getS() == 1)
                    nextKey = "p1";
                else if (players != null && players.getP2() != null && players.getP2().getS() == 1)
                    nextKey = "p2";
                else
                    nextKey = "";
            } else if (lastKey.equals("p4")) {
                if (players != null && players.getP1() != null && players.getP1().getS() == 1)
                    nextKey = "p1";
                else if (players != null && players.getP2() != null && players.getP2().getS() == 1)
                    nextKey = "p2";
                else if (players != null && players.getP3() != null && players.getP3().getS() == 1)
                    nextKey = "p3";
                else
                    nextKey = "";
            }
        }

        return nextKey;
    }

    /**
     * Sends move in case of server game
     *
     * @param state BoardState represents current game state
     */
    public void sendMove(BoardState state, boolean incremental, boolean stop) {
        if (!connected) {
            return;
        }

        // The counter written is one above the last accepted move. For example, turnCount 7 writes
        // c = 8.
        int turnValue = turnCount;
        if (currentTurnUser.equals(myKey) && (matchKey != null)) {
            HashMap<String, Object> map = new HashMap<>();
            String playerNext = getPlayerKey(state.getU());
            // In a two-player game a final move hands the turn to nobody.
            if (stop && playerMode == 1) {
                playerNext = "";
            } else if (stop && playerMode > 1) {

                // Counts opponents still at status 1. For example, with four seats, myKey "p2", p1
                // at status 3, and p3 and p4 at status 1, the count is 2, so the next active seat
                // still gets the turn. With only p3 active the count is 1, and "u" is written as
                // "".
                int activePlayers = 0;
                if (players.getP1() != null && !myKey.equals("p1") && players.getP1().getS() == 1)
                    activePlayers = 1;

                if (players.getP2() != null && !myKey.equals("p2") && players.getP2().getS() == 1)
                    activePlayers++;

                if (players.getP3() != null && !myKey.equals("p3") && players.getP3().getS() == 1)
                    activePlayers++;

                if (players.getP4() != null && !myKey.equals("p4") && players.getP4().getS() == 1)
                    activePlayers++;

                if (activePlayers <= 1) {
                    playerNext = "";
                }
            }

            // A non-final incremental move keeps the turn with the mover, overriding the rotation
            // chosen above.
            if (!stop && incremental) {
                // same player keeps the turn
                playerNext = state.getU();
            }

            // A final move is written from the match root with "M/"-prefixed paths. This lets the
            // move and this player's status 4 under "O/P" land in one multi-path updateChildren
            // call, so other clients never see one without the other.
            if (stop) {
                // if game finished

                map.put("M/u", playerNext);
                map.put("M/c", turnValue + 1);
                // The server fills in its own clock here. Each client converts it through
                // ServerTimeSync to measure how long ago the turn began.
                map.put("M/t", ServerValue.TIMESTAMP);
                map.put("M/m", state.getM());

                if (playerMode > 1) {
                    // Forces the tokens of seats at status 3 to their fixed values before the
                    // comparison, so those fields are written whenever they differ from lastMove.
                    markFinishedPlayers(state);
                }
                addChangedFields(map, state, stop);

                // update own status
                map.put("O/P/" + myKey + "/s", 4);

                // send game state update to database
                Log.d("###", "changed move :\n" + new Gson().toJson(state));
                Log.d("###", "sending move :\n" + map);
                dbRoot.child("G").child(matchKey).updateChildren(map);

            } else {
                // other than game over
                map.put("u", playerNext);
                map.put("c", turnValue + 1);
                map.put("t", ServerValue.TIMESTAMP);
                map.put("m", state.getM());

                if (playerMode > 1) {
                    markFinishedPlayers(state);
                }
                addChangedFields(map, state, stop);

                // send game state update to database
                Log.d("###", "changed move :\n" + new Gson().toJson(state));
                Log.d("###", "sending move :\n" + map);
                // For a move that does not end the game, the same keys go directly under "M"
                // without the prefix.
                dbRoot.child("G").child(matchKey).child("M").updateChildren(map);
            }
        }
    }

    /**
     * Adds every token field of state that differs from lastMove to map, prefixing keys with "M/"
     * when full is true so they fit a match-root update. For example, lastMove e = 5 and state e =
     * 9 adds "e" or "M/e" with value 9. A field whose lastMove value is null is never sent, and
     * lastMove must already have been set by moveListener.
     */
    private void addChangedFields(HashMap<String, Object> map, BoardState state, boolean full) {
        if (lastMove.getE() != null && !lastMove.getE().equals(state.getE()))
            map.put((full ? "M/" : "") + "e", state.getE());

        if (lastMove.getF() != null && !lastMove.getF().equals(state.getF()))
            map.put((full ? "M/" : "") + "f", state.getF());

        if (lastMove.getG() != null && !lastMove.getG().equals(state.getG()))
            map.put((full ? "M/" : "") + "g", state.getG());

        if (lastMove.getH() != null && !lastMove.getH().equals(state.getH()))
            map.put((full ? "M/" : "") + "h", state.getH());

        if (lastMove.getI() != null && !lastMove.getI().equals(state.getI()))
            map.put((full ? "M/" : "") + "i", state.getI());

        if (lastMove.getJ() != null && !lastMove.getJ().equals(state.getJ()))
            map.put((full ? "M/" : "") + "j", state.getJ());

        if (lastMove.getK() != null && !lastMove.getK().equals(state.getK()))
            map.put((full ? "M/" : "") + "k", state.getK());

        if (lastMove.getL() != null && !lastMove.getL().equals(state.getL()))
            map.put((full ? "M/" : "") + "l", state.getL());

        if (lastMove.getN() != null && !lastMove.getN().equals(state.getN()))
            map.put((full ? "M/" : "") + "n", state.getN());

        if (lastMove.getO() != null && !lastMove.getO().equals(state.getO()))
            map.put((full ? "M/" : "") + "o", state.getO());

        if (lastMove.getP() != null && !lastMove.getP().equals(state.getP()))
            map.put((full ? "M/" : "") + "p", state.getP());

        if (lastMove.getQ() != null && !lastMove.getQ().equals(state.getQ()))
            map.put((full ? "M/" : "") + "q", state.getQ());

        if (lastMove.getR() != null && !lastMove.getR().equals(state.getR()))
            map.put((full ? "M/" : "") + "r", state.getR());

        if (lastMove.getS() != null && !lastMove.getS().equals(state.getS()))
            map.put((full ? "M/" : "") + "s", state.getS());

        if (lastMove.getV() != null && !lastMove.getV().equals(state.getV()))
            map.put((full ? "M/" : "") + "v", state.getV());

        if (lastMove.getW() != null && !lastMove.getW().equals(state.getW()))
            map.put((full ? "M/" : "") + "w", state.getW());
    }

    /**
     * Sends dice roll in case of server game
     *
     * @param roll The rolled dice result
     */
    public void sendDiceRoll(int roll) {
        if (!connected) {
            return;
        }

        int turnValue = turnCount;
        if (currentTurnUser.equals(myKey) && (matchKey != null)) {
            dbRoot.child("G").child(matchKey).child("D").setValue(roll + "~" + turnValue).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d("###", "dice update: " + task.isSuccessful());
                }
            });
        }
    }

    /**
     * Leave match and stop all listeners
     */
    public void leaveMatch(DatabaseReference reference) {
        if (matchKey != null) {
            cancelTurnTimer();
            cleanupMatch();

            // Finds this player's own entry among the seats in the last "O/P" snapshot. It stays
            // null when player data or myKey is unavailable.
            PlayerInfo me = null;
            if (myKey != null && players != null) {
                switch (myKey) {
                    case "p1":
                        me = players.getP1();
                        break;
                    case "p2":
                        me = players.getP2();
                        break;
                    case "p3":
                        me = players.getP3();
                        break;
                    case "p4":
                        me = players.getP4();
                        break;
                    default:
                        break;
                }
            }

            // Passing the turn here means the remaining players do not have to wait for the turn
            // timer. The next seat may be "", in which case no one holds the turn afterwards.
            if (me != null && me.getS() == 1 && currentTurnUser != null && myKey != null && currentTurnUser.equals(myKey)) {
                // if its exiting player's turn, we acts as it played a move and indicate that player
                // has exited through Move~Player value
                String playNext = getPlayerKey(currentTurnUser);
                if (playNext != null) {
                    HashMap<String, Object> update = new HashMap<>();
                    update.put("M/u", playNext); // next player turn update
                    update.put("M/m", "");
                    update.put("M/c", turnCount + 1);
                    update.put("M/t", ServerValue.TIMESTAMP);
                    dbRoot.child("G").child(matchKey).updateChildren(update);
                }
            }

            // Status 3 marks this seat as left. After that, getPlayerKey on other clients skips
            // it, and their markFinishedPlayers parks its tokens.
            dbRoot.child("G").child(matchKey).child("O").child("P").child(myKey).child("s").setValue(Integer.valueOf(3)).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        ToastManager.getInstance().clearMessage("exit success");
                        if (listener != null)
                            listener.setConnected(true);
                    } else {
                        ToastManager.getInstance().clearMessage("exit fail");
                        if (listener != null)
                            listener.setConnected(false);
                    }
                }
            });
        }

        // remove own player status node
        if (auth != null && auth.getCurrentUser() != null) {
            // Brings the main database connection online before the removal, so the delete is sent
            // rather than held as a pending local write.
            dbRef.getDatabase().goOnline();
            dbRef.child("ps").child(auth.getCurrentUser().getUid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                    }
                }
            });
        }
    }

    /**
     * Takes this user out of the random-match queue node for the current mode and room before any
     * match is assigned.
     */
    public void leaveRoom() {

        leaveBeforeStart(roomNo);
    }

    /**
     * Returns true when the signed-in user's uid fills any of the four room slots, and false for a
     * null room. A signed-in user is required, because getCurrentUser() is dereferenced.
     */
    private boolean isRoomMember(ChallengeRoom room) {
        boolean amIMember = false;
        if (room != null) {
            String id = auth.getCurrentUser().getUid();
            if (room.getP1() != null && room.getP1().equals(id))
                amIMember = true;

            if (!amIMember && room.getP2() != null && room.getP2().equals(id))
                amIMember = true;

            if (!amIMember && room.getP3() != null && room.getP3().equals(id))
                amIMember = true;

            if (!amIMember && room.getP4() != null && room.getP4().equals(id))
                amIMember = true;
        }
        return amIMember;
    }

    public GameResult getLobby() {
        return lobby;
    }

    /**
     * Resets turn count, timer handler and match key
     */
    public void reset() {
        turnCount = 0;
        handler = null;
        matchKey = null;
    }

    /**
     * Get Firebase match key for current match
     *
     * @return Match key value corresponds to match instance
     */
    public String getMatchKey() {
        return matchKey;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getMyKey() {
        return myKey;
    }

    public boolean isJoinedRoom() {
        return joinedRoom;
    }

    public void setJoinedRoom(boolean joinedRoom) {
        this.joinedRoom = joinedRoom;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    /**
     * First deletes "ps/<uid>", so that a status left over from an earlier match is not read as a
     * new assignment. It then writes the command string to "cmd" or "cmd4" under the uid. On
     * success it stores the player id and starts listening on "ps/<uid>" for the assignment. Any
     * failure, or a missing signed-in user, ends in listener.onReset.
     */
    private void sendStartCommand(final String mode, final int room) {
        if (auth != null && auth.getCurrentUser() != null) {
            commandPending = false;
            dbRef.child("ps").child(auth.getCurrentUser().getUid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        UserProfile profile = AppPreferences.getInstance().getUserData();
                        final String playerId = auth.getCurrentUser().getUid();
                        String name = profile.getN();
                        String avatar = profile.getA();
                        String country = profile.getC();
                        // Builds "m~<mode>~<room>~<name>~<avatar>~<state>". The country and a
                        // fixed trailing field are appended next, so an empty country gives
                        // "...~1~~344" and a country value c gives "...~1~c~344".
                        String command = "m~" + mode + "~" + room + "~" + name + "~" + avatar + "~" + playerStateCode();
                        String payload = (country != null && !country.isEmpty() ? command + "~" + country : command + "~") + "~344";
                        ToastManager.getInstance().showToast("CMD NODE, SENDING DATA :\n" + payload);
                        String node;
                        // Mode "4" goes to "cmd4", and every other mode goes to "cmd".
                        switch (mode) {
                            case "4":
                                node = "cmd4";
                                break;
                            default:
                                node = "cmd";
                                break;
                        }
                        dbRef.child(node).child(playerId).setValue(payload).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> commandTask) {
                                ToastManager.getInstance().showToast("CMD NODE, SENDING DATA COMPLETED");
                                ToastManager.getInstance().clearMessage("commands created " + commandTask.isComplete());
                                // Both checks must pass. onGameOver here means the command is
                                // queued, after which the assignment arrives through
                                // playerStatusListener.
                                if (commandTask.isComplete() && commandTask.isSuccessful()) {
                                    if (listener != null) {
                                        listener.onGameOver();
                                    }
                                    AppPreferences.getInstance().setPlayerId(playerId);
                                    attachPlayerStatus();
                                } else if (listener != null) {
                                    listener.onReset();
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onReset();
                    }
                }
            });
        } else if (listener != null) {
            listener.onReset();
        }
    }

    /**
     * Detaches any earlier registration first, because adding the same listener twice would
     * deliver every status change twice. The node is keyed by the auth uid, and auth may belong to
     * another server after onMatchAssigned or onReconnected.
     */
    public void attachPlayerStatus() {
        dbRef.getDatabase().goOnline();
        detachPlayerStatus();
        if (auth != null && auth.getCurrentUser() != null) {
            playerStatusRef = dbRef.child("ps").child(auth.getCurrentUser().getUid());
            playerStatusRef.addValueEventListener(playerStatusListener);
        }
    }

    /**
     * Leaves playerStatusRef set, so calling it again simply removes the listener again.
     */
    private void detachPlayerStatus() {
        if (playerStatusRef != null) {
            playerStatusRef.removeEventListener(playerStatusListener);
        }
    }

    /**
     * Picks the database for the assigned match by server id s. Id 1 keeps dbRoot, ids 3 and 4
     * switch to the instances named in string resources, and any other id is looked up in a saved
     * JSON config and connected through AppUtils, which also replaces auth. Each path starts
     * server-time sync on the chosen database and listens on "G/<id>/s". The remaining match
     * listeners attach only once that status reaches 2.
     */
    private void onMatchAssigned(final IncompleteGameData info) {
        Log.e("###", "assignedServer : " + info.getS());
        if (info.getS() == Long.parseLong("1")) {
            dbRoot.getDatabase().goOnline();
            ServerTimeSync.getInstance().startServerTimeSync(dbRoot.getDatabase());
            matchKey = info.getId();
            myKey = info.getW();
            attachStatusListener(matchKey);
        } else if (info.getS() == Long.parseLong("3")) {
            dbRoot = FirebaseDatabase.getInstance(LudoApp.getContext()
                    .getString(R.string.realTimeDbInstance_1)).getReference();
            dbRoot.getDatabase().goOnline();
            ServerTimeSync.getInstance().startServerTimeSync(dbRoot.getDatabase());
            matchKey = info.getId();
            myKey = info.getW();
            attachStatusListener(matchKey);
        } else if (info.getS() == Long.parseLong("4")) {
            dbRoot = FirebaseDatabase.getInstance(LudoApp.getContext()
                    .getString(R.string.realTimeDbInstance_2)).getReference();
            dbRoot.getDatabase().goOnline();
            ServerTimeSync.getInstance().startServerTimeSync(dbRoot.getDatabase());
            matchKey = info.getId();
            myKey = info.getW();
            attachStatusListener(matchKey);
        } else {
            // match is hosted on another configured server
            dbRoot.getDatabase().goOffline();
            String config = AppPreferences.getInstance().getServerConfig(String.valueOf(info.getS()));
            if (config != null && listener.getActivity() != null) {
                AppUtils.connectToServer(listener.getActivity(), new Gson().fromJson(config, JSONObject.class),
                        String.valueOf(info.getS()), new AppUtils.ServerCallback() {
                            @Override
                            public void onServerReady(FirebaseAuth serverAuth, DatabaseReference reference) {
                                auth = serverAuth;
                                dbRoot = reference;
                                dbRoot.getDatabase().goOnline();
                                ServerTimeSync.getInstance().startServerTimeSync(dbRoot.getDatabase());
                                // Detaches listeners that still point at the old database before
                                // matchKey is rebound.
                                removeMatchListeners();
                                matchKey = info.getId();
                                myKey = info.getW();
                                attachStatusListener(matchKey);
                            }
                        });
            }
        }
    }

    /**
     * Applies a snapshot of the move node. A counter above turnCount, or equal to 0, counts as a
     * new move: it adopts u and c, re-arms the timer and hands a copy to the listener. A counter
     * at or below turnCount only re-arms the timer when it equals turnCount. The timeout state
     * written by changeTurnTransaction carries c = -2, so it lands in that branch and is not
     * delivered.
     */
    private void applyMove(BoardState move) {
        if (connected) {
            if (listener != null) {
                listener.setSyncing(false);
            }
            if (playerMode > 1) {
                markFinishedPlayers(move);
            }
            // For example, with turnCount 10, c = 10 re-arms the timer only, c = 9 and c = -2 are
            // ignored, and c = 11 is a new move.
            if (move.getC() <= turnCount && move.getC() != 0) {
                if (move.getC() == turnCount) {
                    Object time = move.getT();
                    if (time != null) {
                        // delta is the move's server time converted to local time minus local now,
                        // so a move stamped 4 s ago gives about -4000.
                        long delta = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) time)
                                - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                        cancelTurnTimer();
                        if (move.getU().equals(myKey)) {
                            // The own turn gets 15 s minus the time already elapsed, clamped to 0
                            // to 15000. For example, delta -4000 gives 11000.
                            turnTimeoutMs = delta + 15000L;
                            if (turnTimeoutMs > 15000L) {
                                turnTimeoutMs = 15000L;
                            } else if (turnTimeoutMs <= 0L) {
                                turnTimeoutMs = 0L;
                            }
                        } else if (!move.getU().isEmpty()) {
                            // Another player's turn gets 30 s minus the time elapsed, reset to
                            // 30000 when that falls outside 1 to 30000, plus a 2 s margin. For
                            // example, delta -4000 gives 28000, so the active player's own timer
                            // fires first.
                            turnTimeoutMs = delta + 30000L;
                            if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                                turnTimeoutMs = 30000L;
                            }
                            turnTimeoutMs += 2000L;
                        }
                        if (!move.getU().equals("")) {
                            // Re-arms with the turn owner recorded by the last new move. No timer
                            // runs while no one holds the turn.
                            scheduleTurnTimer(turnTimeoutMs, currentTurnUser);
                        }
                    }
                }
            } else {
                // Adopting the counter here makes any later re-delivery of this same snapshot fall
                // into the re-arm-only branch above.
                currentTurnUser = move.getU();
                turnCount = move.getC();
                Object time = move.getT();
                if (time != null) {
                    turnTimestamp = time;
                    long delta = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) time)
                            - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                    cancelTurnTimer();
                    if (move.getU().equals(myKey)) {
                        // lastTurnCount comes from the dice node. When it is below this move's
                        // counter, the own turn gets the 15 s budget. Otherwise it gets the 30 s
                        // budget, without the 2 s margin that other players' turns receive.
                        if (lastTurnCount < move.getC()) {
                            turnTimeoutMs = delta + 15000L;
                            if (turnTimeoutMs > 15000L) {
                                turnTimeoutMs = 15000L;
                            } else if (turnTimeoutMs <= 0L) {
                                turnTimeoutMs = 0L;
                            }
                        } else {
                            turnTimeoutMs = delta + 30000L;
                            if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                                turnTimeoutMs = 30000L;
                            }
                        }
                    } else if (!move.getU().isEmpty()) {
                        turnTimeoutMs = delta + 30000L;
                        if (turnTimeoutMs > 30000L || turnTimeoutMs <= 0L) {
                            turnTimeoutMs = 30000L;
                        }
                        turnTimeoutMs += 2000L;
                    }
                }
                if (!move.getU().equals("")) {
                    scheduleTurnTimer(turnTimeoutMs, currentTurnUser);
                }
                // Both branches end the same way: the listener receives the move and paused is
                // cleared. A listener must be set here, because it is dereferenced without a
                // check.
                if (!paused) {
                    if (paused) {
                        paused = false;
                    }
                    // The listener gets a copy, so its changes cannot alter lastMove, the baseline
                    // that addChangedFields compares against.
                    listener.onMove(copyState(move), String.valueOf(turnTimeoutMs));
                } else if (paused) {
                    paused = false;
                    listener.onMove(copyState(move), String.valueOf(turnTimeoutMs));
                }
            }
        }
    }

    /**
     * Puts the tokens of players with status 3 at fixed positions.
     */
    private void markFinishedPlayers(BoardState state) {
        if (players != null) {
            if (players.getP1() != null && players.getP1().getS() == 3) {
                state.setE(77);
                state.setF(78);
                state.setG(79);
                state.setH(80);
            }
            if (players.getP2() != null && players.getP2().getS() == 3) {
                state.setI(81);
                state.setJ(82);
                state.setK(83);
                state.setL(84);
            }
            if (players.getP3() != null && players.getP3().getS() == 3) {
                state.setN(85);
                state.setO(86);
                state.setP(87);
                state.setQ(88);
            }
            if (players.getP4() != null && players.getP4().getS() == 3) {
                state.setR(89);
                state.setS(90);
                state.setV(91);
                state.setW(92);
            }
        }
    }

    /**
     * Copies m, u, c, t, sk and the sixteen token fields into a new BoardState. The a and tc
     * fields written by the timeout transaction are not carried over.
     */
    private BoardState copyState(BoardState state) {
        BoardState copy = new BoardState();
        copy.setM(state.getM());
        copy.setU(state.getU());
        copy.setC(state.getC());
        copy.setT(state.getT());
        copy.setSk(state.getSk());
        copy.setE(state.getE());
        copy.setF(state.getF());
        copy.setG(state.getG());
        copy.setH(state.getH());
        copy.setI(state.getI());
        copy.setJ(state.getJ());
        copy.setK(state.getK());
        copy.setL(state.getL());
        copy.setN(state.getN());
        copy.setO(state.getO());
        copy.setP(state.getP());
        copy.setQ(state.getQ());
        copy.setR(state.getR());
        copy.setS(state.getS());
        copy.setV(state.getV());
        copy.setW(state.getW());
        return copy;
    }

    /**
     * The old registration is removed only while a match key is set. The new one is placed on
     * "G/<key>/M" without keepSynced, so the node is held only while listened to.
     */
    private void attachMoveListener(String key) {
        if (movesRef != null && matchKey != null) {
            Log.d("###", "now removing moveListener");
            movesRef.removeEventListener(moveListener);
            movesRef = null;
        }
        if (key != null && !key.isEmpty()) {
            movesRef = dbRoot.child("G").child(key).child("M");
            movesRef.keepSynced(false);
            movesRef.addValueEventListener(moveListener);
        }
    }

    /**
     * Replaces the "O/P" listener. Each snapshot refreshes players, which drives getPlayerKey,
     * markFinishedPlayers and leaveMatch.
     */
    private void attachPlayersListener(String key) {
        if (playersRef != null) {
            playersRef.removeEventListener(playersListener);
        }
        if (key != null && !key.isEmpty()) {
            playersRef = dbRoot.child("G").child(key).child("O").child("P");
            playersRef.keepSynced(false);
            playersRef.addValueEventListener(playersListener);
        }
    }

    /**
     * Replaces the "D" listener. detachDiceListener removes the old one only while a match key is
     * set.
     */
    private void attachDiceListener(String key) {
        detachDiceListener();
        if (key != null && !key.isEmpty()) {
            diceRef = dbRoot.child("G").child(key).child("D");
            diceRef.keepSynced(false);
            diceRef.addValueEventListener(diceListener);
        }
    }

    private void detachDiceListener() {
        if (diceRef != null && matchKey != null) {
            diceRef.removeEventListener(diceListener);
        }
    }

    /**
     * Sets matchKey before registering, so the status listener and the attach calls it triggers
     * all use this key. This listener is the first one attached for a new match.
     */
    private void attachStatusListener(String key) {
        matchKey = key;
        if (statusRef != null && matchKey != null) {
            statusRef.removeEventListener(matchStatusListener);
        }
        statusRef = dbRoot.child("G").child(key).child("s");
        statusRef.addValueEventListener(matchStatusListener);
    }

    /**
     * Returns -1 until a status value has arrived. leaveRoomIfEmpty treats any value below 2 as
     * not started.
     */
    public int getMatchStatus() {
        return matchStatusCode;
    }

    /**
     * Reads "G/<key>/O" once. statsLoading keeps repeated getPlayerStats calls from starting
     * parallel reads, and it is cleared on both success and cancel.
     */
    private void attachUserStats(String key) {
        if (!statsLoading && key != null && !key.isEmpty()) {
            statsLoading = true;
            dbRoot.child("G").child(key).child("O").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("### ", "userStats dataSnapshot " + dataSnapshot);
                    ToastManager.getInstance().showToast("O NODE, RECEIVED DATA :\n" + dataSnapshot);
                    statsLoading = false;
                    if (dataSnapshot != null && dataSnapshot.getKey() != null) {
                        MatchStats stats = dataSnapshot.getValue(MatchStats.class);
                        if (stats != null) {
                            // Earlier stats are kept when the new snapshot carries none, but the
                            // four names are always overwritten, possibly with null.
                            if (stats.getU() != null) {
                                playersStats = stats.getU();
                            }
                            userName1 = stats.getU1();
                            userName2 = stats.getU2();
                            userName3 = stats.getU3();
                            userName4 = stats.getU4();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    statsLoading = false;
                }
            });
        }
    }

    /**
     * Listens on chat slots m1 and m2 always, on m3 when the mode is at least 2, and on m4 only in
     * four-player mode. Every value reaches the listener through chatListener, keyed by slot.
     */
    private void attachChatListeners(String key) {
        detachChatListeners();
        if (key != null && !key.isEmpty()) {
            chatRef1 = dbRoot.child("G").child(key).child("C").child("m1");
            chatRef1.addValueEventListener(chatListener);
            chatRef2 = dbRoot.child("G").child(key).child("C").child("m2");
            chatRef2.addValueEventListener(chatListener);
            if (playerMode > 1) {
                chatRef3 = dbRoot.child("G").child(key).child("C").child("m3");
                chatRef3.addValueEventListener(chatListener);
                if (playerMode > 2) {
                    chatRef4 = dbRoot.child("G").child(key).child("C").child("m4");
                    chatRef4.addValueEventListener(chatListener);
                }
            }
        }
    }

    private void detachChatListeners() {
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
     * Returns avatar, name and country of the player with the given key.
     */
    public String[] getPlayerInfo(String key) {
        String[] info = null;
        switch (key) {
            case "p2":
                if (myKey.equals("p2")) {
                    info = getMyInfo();
                    break;
                }
                if (matchInfo != null) {
                    info = new String[]{matchInfo.getAv2(), matchInfo.getN2(), matchInfo.getC2()};
                }
                break;
            case "p3":
                if (myKey.equals("p3")) {
                    info = getMyInfo();
                    break;
                }
                if (matchInfo != null) {
                    info = new String[]{matchInfo.getAv3(), matchInfo.getN3(), matchInfo.getC3()};
                }
                break;
            case "p4":
                if (myKey.equals("p4")) {
                    info = getMyInfo();
                    break;
                }
                if (matchInfo != null) {
                    info = new String[]{matchInfo.getAv4(), matchInfo.getN4(), matchInfo.getC4()};
                }
                break;
            default:
                if (myKey.equals("p1")) {
                    info = getMyInfo();
                    break;
                }
                if (matchInfo != null) {
                    info = new String[]{matchInfo.getAv1(), matchInfo.getN1(), matchInfo.getC1()};
                }
                break;
        }
        return info;
    }

    /**
     * Returns names loaded from the match's "O" node. They are null until attachUserStats
     * completes, and unknown keys map to the first seat.
     */
    public String getUserName(String key) {
        String name;
        switch (key) {
            case "p2":
                name = userName2;
                break;
            case "p3":
                name = userName3;
                break;
            case "p4":
                name = userName4;
                break;
            default:
                name = userName1;
                break;
        }
        return name;
    }

    private String[] getMyInfo() {
        String name = AppPreferences.getInstance().getUserData().getN();
        return new String[]{AppPreferences.getInstance().getUserData().getA(), name, AppPreferences.getInstance().getUserData().getC()};
    }

    /**
     * Builds a PlayerProfile from the seat-numbered fields of the loaded stats, treating unknown
     * keys as p1. Before the stats arrive it returns null and starts the load, so callers have to
     * ask again later.
     */
    public PlayerProfile getPlayerStats(String key) {
        PlayerProfile profile;
        if (playersStats != null) {
            switch (key) {
                case "p2":
                    profile = new PlayerProfile();
                    profile.setM(playersStats.getM2());
                    profile.setCM(playersStats.getCM2());
                    profile.setL(playersStats.getL2());
                    profile.setV(playersStats.getV2());
                    profile.setE(playersStats.getE2());
                    profile.setG(playersStats.isG2());
                    break;
                case "p3":
                    profile = new PlayerProfile();
                    profile.setM(playersStats.getM3());
                    profile.setCM(playersStats.getCM3());
                    profile.setL(playersStats.getL3());
                    profile.setV(playersStats.getV3());
                    profile.setE(playersStats.getE3());
                    profile.setG(playersStats.isG3());
                    break;
                case "p4":
                    profile = new PlayerProfile();
                    profile.setM(playersStats.getM4());
                    profile.setCM(playersStats.getCM4());
                    profile.setL(playersStats.getL4());
                    profile.setV(playersStats.getV4());
                    profile.setE(playersStats.getE4());
                    profile.setG(playersStats.isG4());
                    break;
                default:
                    profile = new PlayerProfile();
                    profile.setM(playersStats.getM1());
                    profile.setCM(playersStats.getCM1());
                    profile.setL(playersStats.getL1());
                    profile.setV(playersStats.getV1());
                    profile.setE(playersStats.getE1());
                    profile.setG(playersStats.isG1());
                    break;
            }
        } else {
            attachUserStats(matchKey);
            profile = null;
        }
        return profile;
    }

    /**
     * Replaces the "O/W" listener that feeds lobby and listener.sendState.
     */
    private void attachWaitingListener(String key) {
        if (waitingRef != null) {
            waitingRef.removeEventListener(waitingListener);
            waitingRef = null;
        }
        if (key != null && !key.isEmpty()) {
            waitingRef = dbRoot.child("G").child(key).child("O").child("W");
            waitingRef.addValueEventListener(waitingListener);
        }
    }

    /**
     * Posts a message with what = 1, delayed by ms_to_add. The bundle records the turn counter at
     * scheduling time, so onTurnTimeout can tell whether the turn has moved on. There is only one
     * kind of message, so cancelTurnTimer clears every pending one.
     */
    private void scheduleTurnTimer(long ms_to_add, String cUser) {

        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("turnChanged", turnCount);
            bundle.putString("matchKey", matchKey);
            bundle.putLong("nextClockTime", ms_to_add);
            bundle.putString("c_user", cUser);

            Message msg = handler.obtainMessage(1);
            msg.what = 1;
            msg.setData(bundle);
            if (handler != null) {
                handler.sendMessageDelayed(msg, ms_to_add);
            }
        }
    }

    /**
     * Removes every pending turn-timeout message. It is called before each re-arm, so at most one
     * timer is pending.
     */
    private void cancelTurnTimer() {
        Log.e("movesListener ", " stopTurnTimer ");
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * Starts the timeout transaction only if no new move has arrived since scheduling and the
     * device is online. For example, a timer scheduled at turn 9 is dropped once a move with c =
     * 10 has set turnCount to 10.
     */
    private void onTurnTimeout(Bundle bundle) {
        int turnChanged = bundle.getInt("turnChanged");
        long nextClockTime = bundle.getLong("nextClockTime");
        String cUser = bundle.getString("c_user");

        if (turnChanged == turnCount && connected) {
            // turn has not changed since scheduling and device is connected
            changeTurnTransaction(bundle.getString("matchKey"), turnChanged, nextClockTime, cUser);
        }
    }

    /**
     * Runs a transaction on the move node. If c still equals the scheduled turn, it records the
     * stalled seat in a and the counter in tc, sets u to "-", clears m and sets c to -2. Because
     * the comparison runs inside the transaction, timers firing on several clients change the node
     * only while c still matches, and a second run sees c = -2.
     */
    private void changeTurnTransaction(String matchKey, final int turnChanged, final long nextClockTime, final String cUser) {
        if (!connected) {
            return;
        }

        if (matchKey != null && !matchKey.isEmpty()) {
            dbRoot.child("G").child(matchKey).child("M").runTransaction(new Transaction.Handler() {

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Log.d("###", "change turn transaction data: " + mutableData);
                    // Firebase may first run the transaction on a null local value and retry with
                    // the server value, so null is passed through unchanged.
                    if (mutableData.getValue() == null) {
                        return Transaction.success(mutableData);
                    } else {
                        BoardState state = mutableData.getValue(BoardState.class);

                        if (state != null && turnChanged == state.getC() && connected) {
                            getPlayerKey(state.getU());
                            state.setA(state.getU());
                            state.setTc(state.getC());
                            state.setU("-");
                            state.setM("");
                            state.setC(-2);
                            mutableData.setValue(state);
                        } else {
                            Transaction.abort();
                        }
                        return Transaction.success(mutableData);
                    }
                }

                @Override
                public void onComplete(
                        DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // Transaction completed
                    if (databaseError == null) {
                        Log.e("###", "change turn transaction over, dataSnapshot: " + dataSnapshot);
                    } else {

                        Log.e("###", "change turn transaction over databaseError " + databaseError);
                    }
                }
            });
        }
    }

    /**
     * Removes this user from the random-match queue node "M_<modeKey>_<roomNo>" using a
     * transaction. The two-player node keeps its waiting entry in uid, and the four-player node
     * keeps entries in uid1 to uid3, with only the first one holding the uid being cleared.
     * onConnected is called only when the committed node no longer holds the uid.
     */
    private void leaveBeforeStart(int roomIndex) {
        if (modeKey.equals("2")) {
            dbRoot.child("M_" + modeKey + "_" + roomNo).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Log.d("### ", "leaveGameBeforeStart  mutableData " + mutableData);
                    Transaction.Result result;
                    if (mutableData == null) {
                        Log.d("###", "random mode, exit before match, null data received");
                        result = Transaction.success(mutableData);
                    } else {
                        MatchingNode node = mutableData.getValue(MatchingNode.class);
                        Log.d("###", "random mode, exit before match, received matching node: " + new Gson().toJson(node));
                        if (auth.getCurrentUser() != null) {
                            String playerId = auth.getCurrentUser().getUid();
                            // The match uses contains, so an entry that holds the uid inside a
                            // longer string also counts as this player's.
                            if (node != null && node.getUid() != null && node.getUid().contains(playerId)) {
                                Log.d("###",
                                        "random mode, exit before match, now deleting player's data from matching node");
                                node.setUid(null);
                                mutableData.setValue(node);
                            } else {
                                Log.d("###",
                                        "random mode, exit before match, player's data does not exist on matching node");
                            }
                            result = Transaction.success(mutableData);
                        } else {
                            result = Transaction.abort();
                        }
                    }
                    return result;
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    Log.d("###", "random mode, exit before match, on transaction complete received: " + dataSnapshot);
                    // When the committed node still lists this user, or the transaction fails, no
                    // callback is made.
                    if (databaseError == null && !isInMatchingNode(dataSnapshot)) {
                        listener.onConnected();
                    }
                }
            });
        } else {
            dbRoot.child("M_" + modeKey + "_" + roomNo).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Log.d("###", "leaveGameBeforeStart  mutableData " + mutableData);
                    Transaction.Result result;
                    if (mutableData == null) {
                        Log.d("###", "random mode, exit before match, null data received");
                        result = Transaction.success(mutableData);
                    } else {
                        MatchingNode node = mutableData.getValue(MatchingNode.class);
                        Log.d("###", "random mode, exit before match, received matching node: " + new Gson().toJson(node));
                        if (auth.getCurrentUser() != null) {
                            String playerId = auth.getCurrentUser().getUid();
                            // Only the first slot holding the uid is cleared. The node is written
                            // back even when no slot matched.
                            if (node != null) {
                                if (node.getUid1() != null && node.getUid1().contains(playerId)) {
                                    Log.d("###",
                                            "random mode, exit before match, now deleting player's data from matching node");
                                    node.setUid1(null);
                                } else if (node.getUid2() != null && node.getUid2().contains(playerId)) {
                                    Log.d("###",
                                            "random mode, exit before match, now deleting player's data from matching node");
                                    node.setUid2(null);
                                } else if (node.getUid3() != null && node.getUid3().contains(playerId)) {
                                    Log.d("###",
                                            "random mode, exit before match, now deleting player's data from matching node");
                                    node.setUid3(null);
                                }
                                mutableData.setValue(node);
                            }
                            result = Transaction.success(mutableData);
                        } else {
                            result = Transaction.abort();
                        }
                    }
                    return result;
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    Log.d("###", "random mode, exit before match, on transaction complete received: " + dataSnapshot);
                    if (databaseError == null && !isInMatchingNode(dataSnapshot)) {
                        listener.onConnected();
                    }
                }
            });
        }
    }

    /**
     * Returns true when the uid appears in any of the four queue entries of the committed node. It
     * returns false for a missing snapshot, a missing node or no signed-in user.
     */
    private boolean isInMatchingNode(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null) {
            MatchingNode node = dataSnapshot.getValue(MatchingNode.class);
            if (node != null && auth.getCurrentUser() != null) {
                String playerId = auth.getCurrentUser().getUid();
                Log.d("###", "checking player id " + playerId + " on matching node");
                if (node.getUid() != null && node.getUid().contains(playerId)) {
                    return true;
                }
                if (node.getUid1() != null && node.getUid1().contains(playerId)) {
                    return true;
                }
                if (node.getUid2() != null && node.getUid2().contains(playerId)) {
                    return true;
                }
                if (node.getUid3() != null && node.getUid3().contains(playerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detaches every match listener plus the connection listener. It does nothing once matchKey is
     * null.
     */
    public void cleanupMatch() {
        if (matchKey != null) {
            removeMatchListeners();
            detachConnectedListener();
        }
    }

    private void detachConnectedListener() {
        if (connectedRef != null) {
            connectedRef.removeEventListener(connectedListener);
        }
    }

    /**
     * Deletes "ps/<uid>" on the main database, using MainActivity's auth. A listener with an
     * activity is required, and that activity must be a MainActivity because of the casts.
     */
    public void sendOfflineStatus() {
        ToastManager.getInstance().showToast("PS NODE, SENDING DATA :\nnull");
        Activity activity = listener.getActivity();
        if (activity != null) {
            ((MainActivity) activity).getDatabaseReference();
            FirebaseAuth mainAuth = ((MainActivity) activity).getAuth();
            if (dbRef != null && mainAuth != null && mainAuth.getCurrentUser() != null) {
                dbRef.getDatabase().goOnline();
                // Clearing the node before a room is created or joined keeps the status listener
                // attached afterwards from reading an old assignment.
                dbRef.child("ps").child(mainAuth.getCurrentUser().getUid()).removeValue();
            }
        }
    }

    /**
     * Detaches the match node listeners, the room listener, the pending-event listeners and the
     * player status listener, but not ".info/connected", which cleanupMatch handles. movesRef and
     * the other status, waiting and players refs are kept, so the attach methods can replace them.
     */
    private void removeMatchListeners() {
        if (matchKey != null) {
            Log.d("###", "now removing moveListener");
            if (movesRef != null) {
                movesRef.removeEventListener(moveListener);
            }
            if (statusRef != null) {
                statusRef.removeEventListener(matchStatusListener);
            }
            if (waitingRef != null) {
                waitingRef.removeEventListener(waitingListener);
            }
            if (playersRef != null) {
                playersRef.removeEventListener(playersListener);
            }
            detachChatListeners();
            detachDiceListener();
            detachRoomListener();
            detachPendingMoveListener();
            detachPendingCommandListener();
            detachPlayerStatus();
        }
    }

    /**
     * Watches the connection flag of the database holding the match. It is attached only once the
     * match status reaches 2.
     */
    private void attachConnectedListener() {
        detachConnectedListener();
        connectedRef = dbRoot.getDatabase().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener);
    }

    /**
     * Rebinds dbRoot and auth to MainActivity's and listens on "ps/<uid>" again. If that node
     * still holds the assignment, the chain of onMatchAssigned and the status listener reattaches
     * every match listener. The syncing flag stays set until the next move reaches applyMove.
     */
    public void onReconnected() {
        if (matchKey != null) {
            if (listener != null) {
                listener.setSyncing(true);
            }
            if (listener != null) {
                Activity activity = listener.getActivity();
                if (activity != null) {
                    dbRoot = ((MainActivity) activity).getDatabaseReference();
                    auth = ((MainActivity) activity).getAuth();
                    attachPlayerStatus();
                }
            }
        }
    }

    /**
     * Pauses play, detaches the match listeners and zeroes turnCount. That way the first move
     * received after reattaching has c above 0, so applyMove treats it as new and delivers it
     * again.
     */
    public void onDisconnected() {
        if (matchKey != null) {
            paused = true;
            removeMatchListeners();
            turnCount = 0;
        }
        cancelTurnTimer();
    }

    /**
     * Writes message to this seat's own chat slot, m1 to m4, under "C". Each new message
     * overwrites the previous one, and nothing is written for an unknown seat or without a match.
     */
    public void sendChat(String message) {
        HashMap<String, Object> map = new HashMap<>();
        String chatKey = null;
        switch (myKey) {
            case "p1":
                chatKey = "m1";
                break;
            case "p2":
                chatKey = "m2";
                break;
            case "p3":
                chatKey = "m3";
                break;
            case "p4":
                chatKey = "m4";
                break;
            default:
                break;
        }
        if (chatKey != null && matchKey != null && !matchKey.isEmpty()) {
            map.put(chatKey, message);
            ToastManager.getInstance().showToast("CHAT NODE, SENDING DATA :\n" + new Gson().toJson(map));
            dbRoot.child("G").child(matchKey).child("C").updateChildren(map);
        }
    }

    /**
     * Pushes a message from this player to the "PM" node or, if {@code pm} is false, to the "PC" node.
     */
    public void sendEvent(String message, boolean pm) {
        if (matchKey != null && !matchKey.isEmpty()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("s", myKey);
            map.put("m", message);
            if (pm) {
                String key = dbRoot.child("G").child(matchKey).child("PM").push().getKey();
                if (key != null && !key.isEmpty()) {
                    dbRoot.child("G").child(matchKey).child("PM").child(key).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
                }
            } else {
                String key = dbRoot.child("G").child(matchKey).child("PC").push().getKey();
                if (key != null && !key.isEmpty()) {
                    dbRoot.child("G").child(matchKey).child("PC").child(key).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads every existing "PC" entry once and shows each with the last argument false,
     * remembering the key of the last one shown. It then listens with limitToLast(1), whose first
     * callback replays that entry and is skipped through lastSnapshotKey, so later entries arrive
     * with true. It shares pendingMoveListener and lastSnapshotKey with the "PM" variant.
     */
    private void attachPendingCommandListener() {
        detachPendingCommandListener();
        lastSnapshotKey = null;
        if (matchKey != null) {
            dbRoot.child("G").child(matchKey).child("PC").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if (child.getValue() != null) {
                                ChatEvent event = child.getValue(ChatEvent.class);
                                if (event != null && listener != null) {
                                    String[] userInfo = getPlayerInfo(event.getS());
                                    lastSnapshotKey = child.getKey();
                                    // The dialog gets the sender's avatar and name from
                                    // getPlayerInfo, or nulls when the seat is unknown.
                                    listener.showDialog(event, userInfo != null && userInfo.length > 1 ? userInfo[0] : null,
                                            userInfo != null && userInfo.length > 1 ? userInfo[1] : null, false);
                                }
                            }
                        }
                    }
                    // The child listener is attached only after the one-shot read, so entries
                    // shown above are not shown twice.
                    detachPendingCommandListener();
                    if (matchKey != null) {
                        // listen only for entries added after the ones read above
                        pendingCommandsRef = dbRoot.child("G").child(matchKey).child("PC").limitToLast(1);
                        pendingCommandsRef.addChildEventListener(pendingMoveListener);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    private void detachPendingCommandListener() {
        if (pendingCommandsRef != null) {
            pendingCommandsRef.removeEventListener(pendingMoveListener);
            pendingCommandsRef = null;
        }
    }

    /**
     * Same two-step read-then-listen as the "PC" variant, but for the "PM" node. The status
     * listener picks it when gameType is 1.
     */
    private void attachPendingMoveListener() {
        detachPendingMoveListener();
        lastSnapshotKey = null;
        if (matchKey != null && !matchKey.isEmpty()) {
            dbRoot.child("G").child(matchKey).child("PM").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if (child.getValue() != null) {
                                ChatEvent event = child.getValue(ChatEvent.class);
                                if (event != null && listener != null) {
                                    String[] userInfo = getPlayerInfo(event.getS());
                                    lastSnapshotKey = child.getKey();
                                    listener.showDialog(event, userInfo != null && userInfo.length > 1 ? userInfo[0] : null,
                                            userInfo != null && userInfo.length > 1 ? userInfo[1] : null, false);
                                }
                            }
                        }
                    }
                    detachPendingMoveListener();
                    if (matchKey != null) {
                        // listen only for entries added after the ones read above
                        pendingMovesRef = dbRoot.child("G").child(matchKey).child("PM").limitToLast(1);
                        pendingMovesRef.addChildEventListener(pendingMoveListener);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    private void detachPendingMoveListener() {
        if (pendingMovesRef != null) {
            pendingMovesRef.removeEventListener(pendingMoveListener);
            pendingMovesRef = null;
        }
    }

    /**
     * Uses weak references so that pending delayed messages do not keep the activity or the
     * manager alive. A message arriving after either one is gone is dropped.
     */
    private static class MoveTimerHandler extends Handler {

        private final WeakReference<Context> contextRef;
        private final WeakReference<MultiplayerManager> managerRef;

        MoveTimerHandler(Context context, MultiplayerManager manager) {
            contextRef = new WeakReference<>(context);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast requires the context given to the manager to be an Activity. The timeout
            // itself then runs on that activity's UI thread.
            Activity activity = (Activity) contextRef.get();
            final Bundle data = msg.getData();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MultiplayerManager manager = managerRef.get();
                        if (manager != null) {
                            manager.onTurnTimeout(data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads "ps/<uid>" as the match assignment. A true m means the user is still queued. An id
     * means a match was assigned: the id and server are stored in preferences, time sync and the
     * connection listener from any previous match are stopped, and onMatchAssigned switches to the
     * match database.
     */
    private final ValueEventListener playerStatusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            ToastManager.getInstance().showToast("PS NODE, RECEIVED DATA :\n" + dataSnapshot);
            ToastManager.getInstance().clearMessage("Player Status Changed. : " + dataSnapshot);
            Log.d("###", "player status : " + dataSnapshot);

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                IncompleteGameData mi = dataSnapshot.getValue(IncompleteGameData.class);

                if (mi != null) {
                    commandPending = true;
                    if (mi.isM()) {
                        // waiting for other player for match to created
                        ToastManager.getInstance().clearMessage("waiting for other player");

                    } else if (mi.getId() != null) {
                        if (MultiplayerManager.this.auth != null && MultiplayerManager.this.auth.getCurrentUser() != null)
                            AppPreferences.getInstance().setPlayerId(MultiplayerManager.this.auth.getCurrentUser().getUid());

                        ToastManager.getInstance().clearMessage("Match created.");
                        matchInfo = mi;
                        // modeFromStatus reads matchInfo rather than its argument, so matchInfo
                        // has to be assigned on the line before.
                        playerMode = modeFromStatus(mi);
                        gameType = mi.getG();
                        AppPreferences.getInstance().setMatchId(mi.getId());
                        AppPreferences.getInstance().setServerId(mi.getS());
                        ServerTimeSync.getInstance().stopServerTimeSync();
                        detachConnectedListener();
                        ready = true;
                        onMatchAssigned(mi);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Keeps players current and hands the same object to the listener. A missing node yields null
     * players, which getPlayerKey handles per mode.
     */
    private final ValueEventListener playersListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                players = dataSnapshot.getValue(PlayerTokens.class);
                Log.d("###", "playersChanged : " + dataSnapshot.toString());
                ToastManager.getInstance().showToast("P NODE, RECEIVED DATA :\n" + dataSnapshot);
                if (listener != null) {
                    listener.applyPlayerState(players);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * lastMove is set before applyMove, so the comparison baseline is always the newest server
     * state, including the parking values that markFinishedPlayers applies.
     */
    private final ValueEventListener moveListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            if (dataSnapshot != null) {
                Log.d("###", "moveListener : " + dataSnapshot);
                ToastManager.getInstance().showToast("M NODE, RECEIVED DATA :\n" + dataSnapshot);
                BoardState move = dataSnapshot.getValue(BoardState.class);

                if (move != null) {
                    lastMove = move;
                    applyMove(move);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Turn number carried by the last dice value, or -1 before any roll has been seen. applyMove
     * uses it to choose the own-turn budget.
     */
    private int lastTurnCount = -1;
    /**
     * For the player holding the turn, it re-arms the timer to 30 s minus the time elapsed since
     * turnTimestamp, falling back to 30000 when that falls outside 1 to 30000. For example, a turn
     * that began 12 s ago gives 18000. The raw value and the remaining time go to the listener,
     * and a value without "~" is ignored.
     */
    private final ValueEventListener diceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "diceListener dataSnapshot " + dataSnapshot);

            ToastManager.getInstance().showToast("DICE NODE, RECEIVED DATA :\n" + dataSnapshot);

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                String value = dataSnapshot.getValue(String.class);

                if (value != null) {
                    long time;
                    if (currentTurnUser.equals(myKey)) {
                        if (turnTimestamp != null) {
                            long timeNow = ServerTimeSync.getInstance().convertServerTimestampToLocal((Long) turnTimestamp)
                                    - ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
                            cancelTurnTimer();
                            time = timeNow + 30000L;
                            if (time > 30000L || time <= 0L) {
                                time = 30000L;
                            }

                            if (!currentTurnUser.isEmpty())
                                scheduleTurnTimer(time, currentTurnUser);
                        } else {
                            time = turnTimeoutMs;
                        }
                    } else {
                        time = turnTimeoutMs;
                    }

                    String[] parts = value.split("~");

                    if (parts.length > 1) {
                        // For example, "6~12" sets lastTurnCount to 12. A non-numeric part after
                        // "~" throws NumberFormatException.
                        lastTurnCount = Integer.valueOf(parts[1]);
                        listener.showTitledMessage(value, String.valueOf(time));
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private int matchStatusCode = -1;
    /**
     * Forwards every status value to onTurnChanged before acting on it. Status 2 attaches the
     * connection listener and all match listeners, status 3 tears down and clears matchKey, and
     * status 4 tears down and reports lobby. A missing or non-integer value calls onConnected.
     */
    private final ValueEventListener matchStatusListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "statusListener dataSnapshot " + dataSnapshot);

            ToastManager.getInstance().clearMessage("Match Status Changed");

            ToastManager.getInstance().showToast("PLAYER NODE (p in G/O), RECEIVED DATA :\n" + dataSnapshot);

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                Integer value = dataSnapshot.getValue(Integer.class);

                if (value != null) {
                    matchStatusCode = value;
                    if (listener != null)
                        listener.onTurnChanged(value.intValue());

                    if (value.intValue() == 2) {
                        attachConnectedListener();
                        matchStarted = true;
                        ToastManager.getInstance().clearMessage("Match started");
                        attachUserStats(matchKey);
                        attachWaitingListener(matchKey);
                        attachMoveListener(matchKey);
                        attachPlayersListener(matchKey);
                        attachDiceListener(matchKey);
                        attachChatListeners(matchKey);

                        // Game type 1 reads pending events from "PM", and every other type reads
                        // them from "PC".
                        if (gameType == 1)
                            attachPendingMoveListener();
                        else
                            attachPendingCommandListener();

                    } else if (value.intValue() == 3) {
                        cancelTurnTimer();
                        cleanupMatch();
                        matchKey = null;
                    } else if (value.intValue() == 4) {
                        cancelTurnTimer();
                        cleanupMatch();
                        if (listener != null)
                            listener.onStateUpdate(lobby);
                    }
                } else {
                    if (listener != null)
                        listener.onConnected();
                }
            } else {
                if (listener != null)
                    listener.onConnected();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d("###", databaseError.getMessage());
        }
    };

    /**
     * Each chat slot change reaches the listener as (text, slot key), for example ("hi", "m2"). A
     * listener must be set.
     */
    private final ValueEventListener chatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d("### ", "chatListener dataSnapshot " + dataSnapshot);

            ToastManager.getInstance().showToast("CHAT NODE, RECEIVED DATA :\n" + dataSnapshot);

            if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                String value = dataSnapshot.getValue(String.class);
                if (value != null)
                    listener.showTitledError(value, dataSnapshot.getKey());
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Every change to "O/W" replaces lobby and is passed to the listener, which must be set. A
     * missing node yields null.
     */
    private final ValueEventListener waitingListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot != null) {
                Log.d("###", "playersChanged : " + dataSnapshot.toString());
                ToastManager.getInstance().showToast("W NODE, RECEIVED DATA :\n" + dataSnapshot);

                lobby = dataSnapshot.getValue(GameResult.class);
                listener.sendState(lobby);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Acts once per state change. The first false pauses play and clears ready, and the next true
     * calls onReconnected once, while a true that arrives while ready is already set only updates
     * the flag. The local Boolean named connected shadows the field, which is why the field is
     * written through the outer reference.
     */
    private final ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot == null || dataSnapshot.getValue() == null || dataSnapshot.getValue(Boolean.class) == null) {
                return;
            }
            Boolean connected = dataSnapshot.getValue(Boolean.class);

            if (connected != null) {
                if (listener != null)
                    listener.setLoading(connected.booleanValue());

                MultiplayerManager.this.connected = connected;

                if (MultiplayerManager.this.connected) {
                    if (!ready) {
                        ready = true;
                        onReconnected();
                    }
                } else {
                    onDisconnected();
                    ready = false;
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Handles newly added entries from both "PM" and "PC". The entry whose key matches
     * lastSnapshotKey, compared ignoring case, was already shown during the initial read and is
     * skipped.
     */
    private final ChildEventListener pendingMoveListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            if (dataSnapshot == null || dataSnapshot.getValue() == null || (lastSnapshotKey != null && lastSnapshotKey.equalsIgnoreCase(dataSnapshot.getKey())))
                return;

            ChatEvent event = dataSnapshot.getValue(ChatEvent.class);
            if (event != null && listener != null) {
                String[] userInfo = getPlayerInfo(event.getS());
                listener.showDialog(event, (userInfo != null && userInfo.length > 1) ? userInfo[0] : null, (userInfo != null && userInfo.length > 1) ? userInfo[1] : null, true);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Applies only snapshots whose key equals the current roomId and whose slots include this
     * user. It updates the seat mode and bet room number from the room before forwarding the room.
     */
    private final ValueEventListener roomListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            ToastManager.getInstance().showToast("ROOM NODE, RECEIVING DATA :\n" + dataSnapshot);

            if (dataSnapshot != null && dataSnapshot.getValue() != null && dataSnapshot.getKey().equals(roomId)) {
                // extract room state updates from database
                ChallengeRoom room = dataSnapshot.getValue(ChallengeRoom.class);
                if (room != null && isRoomMember(room)) {

                    playerMode = modeFromRoom(room);
                    roomNo = room.getB();
                    listener.onMoveReceived(room);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    public IncompleteGameData getMatchInfo() {
        return matchInfo;
    }

    /**
     * Get database Room key for current room instance
     *
     * @return Room key value corresponds to room instance
     */
    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isRoomReady() {
        return roomReady;
    }

    public void setRoomReady(boolean status) {
        this.roomReady = status;
    }

    /**
     * Generates a fresh code for a four-seat room. checkRoomThenCreate calls back into this method
     * on a collision, so each retry uses a new code.
     */
    public void createFourPlayerRoom(int roomIndex) {
        playerMode = 3;
        modeKey = "4";
        roomNo = roomIndex;
        roomId = generateRoomId();
        checkRoomThenCreate(roomId);
    }

    /**
     * Builds an 8-digit code from four random digits followed by the current milliseconds modulo
     * 10000, zero-padded. For example, random digits 3, 0, 7, 1 at a time ending in 0042 give
     * "30710042".
     */
    private String generateRoomId() {

        StringBuilder result = new StringBuilder();
        Random numGenerator = new Random();

        for (int i = 0; i < 4; i++) {
            result.append(numGenerator.nextInt(10));
        }

        long milis = Calendar.getInstance().getTimeInMillis() % 10000L;
        String lastFour = String.format(Locale.ENGLISH, "%04d", Long.valueOf(milis));

        result.append(lastFour);
        return result.toString().trim();
    }

    /**
     * Creates the room only if "R/<code>" is empty. A taken code starts over with a new one, so it
     * keeps retrying until a free code is found, and a cancelled read reports a disconnect.
     */
    private void checkRoomThenCreate(final String roomCode) {

        if (roomCode != null) {
            dbRoot.child("R").child(roomCode).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ToastManager.getInstance().showToast("ROOM NODE, RECEIVING DATA :\n" + dataSnapshot);

                    if (dataSnapshot.getValue() == null) {
                        createRoom(roomCode);

                    } else {
                        // code already taken, try another one
                        createFourPlayerRoom(roomNo);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ToastManager.getInstance().showMessage("Failed to create room.", false);
                    if (listener != null)
                        listener.onDisconnected();
                }
            });
        }
    }

    /**
     * Clears "ps/<uid>" first, then writes the room with the creator in both c and slot p1,
     * capacity n = 4, status s = 0 and bet room b. Writing through updateChildren with a single
     * key leaves other rooms untouched. On success it marks this device as ready and owner, shows
     * the code, and listens on the room and on "ps/<uid>".
     */
    private void createRoom(final String roomCode) {
        if (auth == null || auth.getCurrentUser() == null) {
            return;
        }

        sendOfflineStatus();


        ChallengeRoom room = new ChallengeRoom();
        String playerId = auth.getCurrentUser().getUid();
        room.setC(playerId);

        room.setP1(playerId);
        room.setP1a(AppPreferences.getInstance().getUserData().getA());
        room.setP1n(AppPreferences.getInstance().getUserData().getN());
        room.setP1s(playerStateCode());
        room.setC1(AppPreferences.getInstance().getUserData().getC());
        room.setV1(344);
        room.setB(roomNo);
        room.setN(4);
        room.setS(0);

        Map<String, Object> rooms = new HashMap<>();
        rooms.put(roomCode, room);

        setRoomId(roomCode);
        ToastManager.getInstance().showToast("ROOM NODE, SENDING DATA :\n" + new Gson().toJson(rooms));

        dbRoot.child("R").updateChildren(rooms)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Success
                            roomReady = true;
                            roomOwner = true;
                            if (listener != null)
                                listener.showMessage(getRoomId());

                            attachRoomListener();
                            attachPlayerStatus();
                        } else {
                            // Failed to create room
                            ToastManager.getInstance().showMessage("Failed to create room.", false);
                            if (listener != null)
                                listener.onDisconnected();
                        }
                    }
                });
    }

    /**
     * Adds this user to room code in a transaction. The creator returns to an empty p1, and anyone
     * else takes the first free slot among p2, p3 (when n > 2) and p4 (when n > 3), but only when
     * the entry fee from the bet list is at most the stored coin count. The result is judged by
     * membership in the committed room, not by the committed flag.
     */
    public void joinRoom(String code) {

        sendOfflineStatus();

        dbRoot.child("R").child(code)

                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        } else {
                            ChallengeRoom room = mutableData.getValue(ChallengeRoom.class);
                            if (room == null) {
                                Transaction.abort();
                            } else if (room.getS() > 0) {
                                Transaction.abort();
                            } else {
                                UserProfile profile = AppPreferences.getInstance().getUserData();
                                String playerId = auth.getCurrentUser().getUid();

                                // A user who is already a member leaves the room as it is, and
                                // onComplete then treats the call as a rejoin.
                                if (!isRoomMember(room)) {
                                    int roomFee = entryFee(room);

                                    // player needs enough coins for the entry fee
                                    PlayerProfile userData = AppPreferences.getInstance().getUserStats();
                                    // For example, a fee of 500 with 300 coins leaves the room
                                    // unchanged, and onComplete reports "Not enough coins".
                                    if (userData != null && roomFee <= userData.getC()) {

                                        playerMode = modeFromRoom(room);

                                        if (room.getP1() == null && room.getC().equals(playerId)) {
                                            // THIS ROOM IS CREATED BY ME, SO TREAT IT LIKE REJOINING
                                            room.setP1(playerId);
                                            room.setP1a(profile.getA());
                                            room.setP1n(profile.getN());
                                            room.setC1(profile.getC());
                                            room.setV1(344);
                                            room.setP1s(playerStateCode());
                                        } else if (room.getP2() == null) {
                                            room.setP2(playerId);
                                            room.setP2a(profile.getA());
                                            room.setP2n(profile.getN());
                                            room.setC2(profile.getC());
                                            room.setV2(344);
                                            room.setP2s(playerStateCode());

                                        } else if (room.getN() > 2 && room.getP3() == null) {
                                            room.setP3(playerId);
                                            room.setP3a(profile.getA());
                                            room.setP3n(profile.getN());
                                            room.setC3(profile.getC());
                                            room.setV3(344);
                                            room.setP3s(playerStateCode());

                                        } else if (room.getN() > 3 && room.getP4() == null) {
                                            room.setP4(playerId);
                                            room.setP4a(profile.getA());
                                            room.setP4n(profile.getN());
                                            room.setC4(profile.getC());
                                            room.setV4(344);
                                            room.setP4s(playerStateCode());

                                        } else {
                                            // cannot add more players
                                            Transaction.abort();
                                        }
                                    } else {
                                        Transaction.abort();
                                    }

                                    mutableData.setValue(room);
                                }
                            }

                            return Transaction.success(mutableData);
                        }
                    }

                    @Override
                    public void onComplete(
                            DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        // Transaction completed
                        ChallengeRoom room = currentData != null ? currentData.getValue(ChallengeRoom.class) : null;
                        PlayerProfile userData = AppPreferences.getInstance().getUserStats();

                        if (databaseError == null) {

                            if (room != null) {
                                // Not being a member after commit means no slot was taken. The
                                // message depends on the coin check: with enough coins the room
                                // counts as full.
                                if (!isRoomMember(room)) {
                                    int roomFee = entryFee(room);
                                    if (userData != null && roomFee <= userData.getC()) {
                                        ToastManager.getInstance().showMessage("Room full", false);
                                    } else {
                                        ToastManager.getInstance().showMessage("Not enough coins", false);
                                    }
                                    if (listener != null)
                                        listener.onDisconnected();

                                } else {
                                    // yes, I am room member
                                    joinedRoom = true;
                                    // Copies owner flag, bet room and mode from the room, where
                                    // capacity 2 means mode "2" and any other capacity means "4".
                                    // It then listens for room updates and for the match
                                    // assignment on "ps/<uid>".
                                    roomOwner = isOwnRoom(room);
                                    roomNo = room.getB();
                                    modeKey = room.getN() == 2 ? "2" : "4";
                                    if (listener != null)
                                        listener.showError(getRoomId());
                                    // now listen on room state
                                    attachRoomListener();
                                    // now after joining room, check for players presence data
                                    attachPlayerStatus();
                                }
                            } else {
                                // A null committed room is reported as already started, which also
                                // covers a code with no room behind it.
                                ToastManager.getInstance().showMessage("Game Already started", false);
                                if (listener != null)
                                    listener.onDisconnected();
                            }

                        } else {
                            if (room != null) {
                                int roomFee = entryFee(room);
                                if (userData != null && roomFee <= userData.getC()) {
                                    ToastManager.getInstance().showMessage("Room full", false);
                                } else {
                                    ToastManager.getInstance().showMessage("Not enough coins", false);
                                }
                            } else ToastManager.getInstance().showMessage("Game Already started", false);

                            if (listener != null)
                                listener.onDisconnected();
                        }
                    }
                });
    }

    /**
     * Maps room capacity n to the seat mode: 3 gives 2, 4 gives 3, and anything else gives 1.
     */
    private int modeFromRoom(ChallengeRoom room) {
        int state = 1;
        if (room != null) {
            switch (room.getN()) {
                case 3:
                    state = 2; // 3 PLAYER
                    break;
                case 4:
                    state = 3; // 4 PLAYER
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    /**
     * Reads the player count from matchInfo rather than from match and stores it in playerCount,
     * mapping 3 to mode 2, 4 to mode 3 and anything else to 1. The argument only guards against
     * null.
     */
    private int modeFromStatus(IncompleteGameData match) {
        int state = 1;
        if (match != null) {
            playerCount = matchInfo.getP();
            switch (playerCount) {
                case 3:
                    state = 2; // 3 PLAYER
                    break;
                case 4:
                    state = 3; // 4 PLAYER
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    /**
     * Listens on "R/<roomId>", so roomId must already be set by createRoom, setRoomId or a join.
     * Any earlier registration is removed first.
     */
    private void attachRoomListener() {
        if (roomRef != null) {
            detachRoomListener();
        }
        roomRef = dbRoot.child("R").child(roomId);
        roomRef.addValueEventListener(roomListener);
    }

    private void detachRoomListener() {
        if (roomRef == null) {
            return;
        }

        roomRef.removeEventListener(roomListener);
        roomRef = null;
    }

    /**
     * Returns the fee of the bet entry whose id equals the room's b. It returns 0 when no entry
     * matches or the list is null.
     */
    private int entryFee(ChallengeRoom room) {
        int fee = 0;
        List<BetRoom> entries = AppUtils.getRankedEntries(false, 2);
        if (entries != null) {
            for (BetRoom entry : entries) {
                if (entry.getId() == room.getB()) {
                    fee = entry.getE();
                    break;
                }
            }
        }

        return fee;
    }

    /**
     * Slot state written next to each player in queue commands and rooms. It is always "1".
     */
    private String playerStateCode() {
        return "1";
    }

    /**
     * The room belongs to this user when its creator field c holds the signed-in uid.
     */
    private boolean isOwnRoom(ChallengeRoom room) {
        return room != null && room.getC().equals(auth.getCurrentUser().getUid());
    }

    /**
     * Sets the room status to 2 only if the caller holds slot p1, the status is still 0 and at
     * least two slots are filled. Nothing is reported here, so the change reaches clients through
     * roomListener.
     */
    public void startRoomGame() {
        dbRoot.child("R").child(roomId)
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData == null) {
                            return Transaction.success(mutableData);
                        } else {
                            ChallengeRoom room = mutableData.getValue(ChallengeRoom.class);
                            if (room != null && room.getS() == 0) {
                                String playerId = auth.getCurrentUser().getUid();

                                if (room.getP1() != null && room.getP1().equals(playerId)) {
                                    int numPlayers = countPlayers(room);

                                    if (numPlayers >= 2) {
                                        room.setS(2);
                                        mutableData.setValue(room);
                                    } else {
                                        // not enough player to start game
                                        Transaction.abort();
                                    }
                                } else {
                                    // room does not belong to the given player
                                    Transaction.abort();
                                }
                            } else {
                                // room not found or already started
                                Transaction.abort();
                            }

                            return Transaction.success(mutableData);
                        }
                    }

                    @Override
                    public void onComplete(
                            DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                    }
                });
    }

    /**
     * Counts slots holding a non-empty uid, from 0 to 4.
     */
    private int countPlayers(ChallengeRoom room) {
        int count = 0;
        if (room != null) {
            if (room.getP1() != null && !room.getP1().isEmpty())
                count++;

            if (room.getP2() != null && !room.getP2().isEmpty())
                count++;

            if (room.getP3() != null && !room.getP3().isEmpty())
                count++;

            if (room.getP4() != null && !room.getP4().isEmpty())
                count++;
        }

        return count;
    }

    /**
     * Without a room it just calls onConnected. While the match status is below 2, including -1
     * before any status arrives, it frees this user's slot in a transaction. All four values of
     * that slot are cleared and its v field is set to 1. Every path ends in onConnected.
     */
    public void leaveRoomIfEmpty() {
        if (getRoomId() == null || getRoomId().isEmpty()) {
            if (listener != null)
                listener.onConnected();

            return;
        }

        if (getMatchStatus() < 2) {
            detachRoomListener();
            dbRoot.child("R").child(roomId)

                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            } else {
                                ChallengeRoom room = mutableData.getValue(ChallengeRoom.class);
                                // Only rooms that have not reached status 2 are changed. A started
                                // room is left as it is.
                                if (room != null && room.getS() < 2) {
                                    String playerId = auth.getCurrentUser().getUid();

                                    if (room.getP1() != null && room.getP1().equals(playerId)) {
                                        room.setP1(null);
                                        room.setP1a(null);
                                        room.setP1n(null);
                                        room.setP1s(null);
                                        room.setV1(1);
                                    } else if (room.getP2() != null && room.getP2().equals(playerId)) {
                                        room.setP2(null);
                                        room.setP2a(null);
                                        room.setP2n(null);
                                        room.setP2s(null);
                                        room.setV2(1);
                                    } else if (room.getP3() != null && room.getP3().equals(playerId)) {
                                        room.setP3(null);
                                        room.setP3a(null);
                                        room.setP3n(null);
                                        room.setP3s(null);
                                        room.setV3(1);
                                    } else if (room.getP4() != null && room.getP4().equals(playerId)) {
                                        room.setP4(null);
                                        room.setP4a(null);
                                        room.setP4n(null);
                                        room.setP4s(null);
                                        room.setV4(1);
                                    }

                                    // Set value and report transaction success
                                    mutableData.setValue(room);
                                }

                                return Transaction.success(mutableData);
                            }
                        }

                        @Override
                        public void onComplete(
                                DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                            // Transaction completed
                            if (databaseError == null) {
                                ChallengeRoom room = currentData.getValue(ChallengeRoom.class);
                                // When the creator has left its own room, the code and fee are
                                // stored, and clearSavedRoom later forgets them for the same room.
                                if (room != null && isOwnRoom(room) && !isRoomMember(room)) {
                                    AppPreferences.getInstance().setSavedRoomId(roomId);
                                    AppPreferences.getInstance().setSavedRoomFee((long) entryFee(room));
                                }
                            }

                            if (listener != null)
                                listener.onConnected();
                        }
                    });
        } else {
            if (listener != null)
                listener.onConnected();
        }
    }

    /**
     * Forgets the saved room only when it is the current room. A fee of -1 marks the fee as not
     * set.
     */
    public void clearSavedRoom() {
        if (!(getRoomId() == null || getRoomId().isEmpty()) && getRoomId().equals(AppPreferences.getInstance().getSavedRoomId())) {
            AppPreferences.getInstance().setSavedRoomId((String) null);
            AppPreferences.getInstance().setSavedRoomFee(-1L);
        }
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public int getRoomNumber() {
        return roomNo;
    }

    /**
     * Joins roomId if the room node exists. Otherwise it only listens on "ps/<uid>" for an
     * assignment, and a cancelled read reports a disconnect.
     */
    public void checkAndJoinRoom(int i) {

        dbRoot.child("R").child(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        // room exists, join it
                        joinRoom(roomId);
                    } else {
                        attachPlayerStatus();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null) {
                    ToastManager.getInstance().showMessage("Failed to join the room, please try again later.", false);
                    listener.onDisconnected();
                }
            }
        });
    }

    public int getGameType() {
        return gameType;
    }

    /**
     * For a match on any server other than 1, it takes dbRoot's database offline and restarts
     * server-time sync on reference's database. Without an assignment, or on server 1, it does
     * nothing.
     */
    public void syncTimeWith(DatabaseReference reference) {

        if (matchInfo != null && matchInfo.getS() != Long.parseLong("1")) {
            dbRoot.getDatabase().goOffline();

            ServerTimeSync.getInstance().stopServerTimeSync();
            ServerTimeSync.getInstance().startServerTimeSync(reference.getDatabase());
        }
    }

    /**
     * Returns the assigned server id as text, or null before any assignment.
     */
    public String getServerStatus() {
        return matchInfo != null ? String.valueOf(matchInfo.getS()) : null;
    }
}
