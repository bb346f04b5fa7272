/*
 * Hosts an online Ludo match in a child container. It reads launch options from a JSON argument,
 * then starts, joins or resumes a room through MultiplayerManager, and swaps a QuickMatchFragment
 * lobby for a GameFragment2 board in R.id.gameViewHolder. multiplayerListener receives the
 * manager's events and drives the loaders, timeout dialogs, board updates and the game-over
 * screen, while gameCallback carries the board's moves, dice rolls, chat and exit requests back to
 * the manager. The isActive flag is true after view creation, start and resume and false once
 * instance state is saved, and it gates most UI work. Events that arrive at the wrong moment are
 * parked in pendingRestart, pendingResult or needsResume and replayed later. leaveMatch and
 * handleGameOver call sendOfflineStatus, reset and markFinishedPlayers on the manager before
 * navigating away.
 */
package com.jaldarix.ludo.gamescreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.dialog.ColorSelectorDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.game_2.model.BoardState;
import com.jaldarix.ludo.game_2.model.ChallengeRoom;
import com.jaldarix.ludo.game_2.model.ChatEvent;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.game_2.model.IncompleteGameData;
import com.jaldarix.ludo.game_2.model.PlayerTokens;
import com.jaldarix.ludo.game_2.model.ServerTimeSync;
import com.jaldarix.ludo.game_2.multiplayer.MultiplayerListener;
import com.jaldarix.ludo.game_2.multiplayer.MultiplayerManager;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.GameListener;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most UI methods below first check getContext(), isAdded() and isActive. This keeps dialogs and
 * fragment transactions from running while the fragment is detached or after its state has been
 * saved.
 */
public class MultiPlayerFragment extends Fragment {
    // Game modes
    private static final int MODE_RANDOM = 1;
    /**
     * MODE_FRIENDS is written as gameMode in the showResults payload. MODE_RANDOM is compared
     * against the player count that logMatchStarted receives.
     */
    private static final int MODE_FRIENDS = 2;

    // Display states
    private static final int STATE_SEARCHING = 0;
    /**
     * STATE_FOUND is only used as a threshold. The 32-second search timer shows its dialog while
     * stage is below 3; stage is 1 after a create or join request and 4 once handleMatchState sees
     * STATE_STARTED.
     */
    private static final int STATE_FOUND = 3;
    private static final int STATE_STARTED = 4;
    /**
     * In showLoading, STATE_REFRESH selects the sync message. Every other state, STATE_REJOIN
     * included, gets the connecting message.
     */
    private static final int STATE_REFRESH = 5;
    private static final int STATE_REJOIN = 6;

    // Bundle keys
    private static final String KEY_DATA = "data";
    /**
     * Keys of the instance-state bundle, written in onSaveInstanceState and read back in
     * onViewCreated. The m1..m4 keys also name the participant slots in storePlayerId and
     * mapToPlayerKey.
     */
    private static final String KEY_MATCH_ID = "matchId";
    private static final String KEY_PLAYER_COLOR = "currentPlayerColor";
    private static final String KEY_ROOM_CREATED = "isRoomCreated";
    private static final String KEY_ROOM_JOINED = "isRoomJoined";
    private static final String KEY_PARTICIPANT_1 = "m1";
    private static final String KEY_PARTICIPANT_2 = "m2";
    private static final String KEY_PARTICIPANT_3 = "m3";
    private static final String KEY_PARTICIPANT_4 = "m4";
    private static final String KEY_ROOM_ID = "roomId";
    private static final String KEY_LOCAL_PLAY = "localPlayInProgress";
    private static final String KEY_LOBBY_NAME = "lobbyName";
    private static final String KEY_BET_ROOM = "betRoom";
    private static final String KEY_BET_ROOM_ID = "betRoomId";
    private static final String KEY_CHALLENGE_MODE = "challenge_mode";
    private static final String KEY_CHALLENGE_ACTION = "challenge_action";

    // Separator between saved player color and match id
    private static final String COLOR_PREFIX = "###";

    /**
     * Entry settings of the current room. They come from the arguments' JSON, are replaced by a
     * lookup on betRoomId outside challenge mode, and are refreshed when a private room is joined.
     */
    private BetRoom betRoom;
    /**
     * Set only when onViewCreated resumes a match id from the arguments. It is compared with the
     * saved color preference and recorded by logMatchRequest.
     */
    private String mathId;
    private String lobbyName;

    /**
     * 1 once a create or join request has been sent, and STATE_STARTED (4) once the match starts.
     * The timeout timer reads it.
     */
    private int stage;

    /**
     * Player ids for the participant slots m1..m4. showTitledError fills them, and they survive
     * recreation through the state bundle.
     */
    private String player1Id;
    private String player2Id;
    private String player3Id;
    private String player4Id;
    private boolean localPlayInProgress;

    // Player color
    private Player.PlayerColor playerColor;

    /**
     * Read from the arguments. In random mode, showGameFragment sets it to true when the manager
     * reports one player, which moves later analytics, exit handling and cleanup onto the
     * challenge branches.
     */
    private boolean challengeMode;
    /**
     * 0 makes startChallengeMatch create or re-enter its own room. Any other value joins the room
     * id passed in the arguments.
     */
    private int challengeAction;
    /**
     * Name that receives a room invite once a private room has been created or joined.
     */
    private String currentPlayerId;

    private GameFragment loader;

    /**
     * Latest private-room setup from onMoveReceived, handed to the board in challenge mode.
     */
    private ChallengeRoom matchSetup;

    private QuickMatchFragment lobbyFragment;
    private GameFragment2 gameFragment;
    private ColorSelectorDialog infoDialog;
    private ProgressDialog loadingDialog;
    /**
     * Stays 0 until startTimeoutTimer runs. onPlayerJoined logs the time to match only when this
     * value is positive.
     */
    private long searchStartTime;
    /**
     * Player tokens that arrive before the board exists, together with the match key current at
     * arrival. showGameFragment replays them only if that key still matches.
     */
    private PlayerTokens pendingResult;
    private String pendingMatchId;
    /**
     * Set when a disconnect arrives while the screen cannot be popped. onResume then cleans up and
     * shows the error dialog.
     */
    private boolean pendingRestart;
    private boolean stopped;
    private boolean isActive;
    /**
     * True when no saved match was resumed. The first board update with more than one player runs
     * the start analytics once and then clears it.
     */
    private boolean isNewMatch;
    // Dialogs
    private ExitDialog confirmDialog;
    private ExitDialog2 timeoutDialog;
    private ExitDialog2 errorDialog;

    // Multiplayer manager
    private MultiplayerManager multiplayer;

    /**
     * Returns null until the manager has a positive room number. Otherwise it looks that number up
     * with findBetRoom, so the result depends on lobbyName and challengeMode.
     */
    private BetRoom getCurrentBetRoom() {
        if (multiplayer == null || multiplayer.getRoomNumber() <= 0) return null;
        return findBetRoom(multiplayer.getRoomNumber());
    }

    /**
     * Returns the current room's getE() value, or 0 when there is no manager or no matching room.
     * gameCallback returns this from getElapsedTime.
     */
    private long getBetAmount() {
        if (multiplayer == null) return 0;
        multiplayer.getRoomNumber();
        BetRoom room = getCurrentBetRoom();
        if (room != null) {
            return room.getE();
        }
        return 0;
    }



    /**
     * gameCallback.getTurnCount returns this sum of the four getC fields of the manager's lobby
     * result.
     */
    private int getTotalPoints(GameResult result) {
        return result.getC1() + result.getC2() + result.getC3() + result.getC4();
    }

    /**
     * Sends an invite only when the name and the room id are non-empty and the current room has a
     * positive getE(). If any check fails, nothing is sent and nothing is reported. Example: room
     * id "r1" with a room whose getE() is 0 sends no invite.
     */
    private void sendRoomMessage(String playerName) {
        if (playerName == null || playerName.isEmpty()) return;
        String matchKey = multiplayer.getRoomId();
        if (matchKey == null || matchKey.isEmpty()) return;
        BetRoom config = getCurrentBetRoom();
        if (config != null) {
            long entry = config.getE();
            if (entry > 0 && getActivity() != null) {
                ((MainActivity) getActivity()).sendRoomInvite(new String[]{playerName}, matchKey, entry);
            }
        }
    }

    /**
     * Only STATE_STARTED has a case. Every call, whatever the state, ends in showGameFragment,
     * which builds the board on the first call and afterwards only forwards matchSetup. The whole
     * method does nothing while detached or inactive.
     */
    private void handleMatchState(int state) {
        if (getContext() == null || !isAdded() || !isActive) return;
        switch (state) {
            case STATE_STARTED:
                // Game started
                hideLoading();
                dismissTimeoutDialog();
                // In challenge mode the start analytics event is logged at most once per fragment
                // instance, guarded by timeoutRecorded. Random mode logs it inside
                // showGameFragment instead.
                if (challengeMode) {
                    if (!timeoutRecorded) {
                        timeoutRecorded = true;
                        logMatchEvent(multiplayer.getGameStatus() + 1);
                    }
                }
                stage = STATE_STARTED;
                break;


        }
        showGameFragment(playerColor, false);
    }

    /**
     * Set the first time a challenge match reaches STATE_STARTED, so logMatchEvent does not repeat
     * on later start notifications.
     */
    private boolean timeoutRecorded;

    /**
     * Tears the session down in order: offline status, manager reset, then marking finished
     * players against the activity's database, and finally returnToMenu. Nothing happens without
     * an activity, and returnToMenu itself returns early while inactive.
     */
    private void leaveMatch() {
        if (getActivity() != null) {
            if (multiplayer != null) {
                multiplayer.sendOfflineStatus();
                multiplayer.reset();
                if( getActivity() != null) {
                    ((MainActivity) getActivity()).getDatabase().c().c();
                    multiplayer.markFinishedPlayers(((MainActivity) getActivity()).getDatabase());
                }
            }
            returnToMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen = inflater.inflate(R.layout.fragment_multi_player, container, false);
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String savedRoomId = null;
        super.onViewCreated(view, savedInstanceState);
        isActive = true;
        // Launch options arrive as one JSON string under "data". Missing keys fall back to lobby2,
        // room id 1, random mode and action 0; a parse error is only printed.
        String birthday = getArguments().getString("data");
        String savedMatchId = null;
        try {
            JSONObject data = new JSONObject(birthday);
            lobbyName = data.optString(KEY_LOBBY_NAME, "lobby2");
            String roomJson = data.optString(KEY_BET_ROOM, null);
            if (roomJson != null) {
                betRoom = new Gson().fromJson(roomJson, BetRoom.class);
            }
            betRoomId = data.optInt(KEY_BET_ROOM_ID, 1);
            challengeMode = data.optBoolean(KEY_CHALLENGE_MODE, false);
            challengeAction = data.optInt(KEY_CHALLENGE_ACTION, 0);
            // Outside challenge mode, the room passed in JSON is replaced by the ranked-list entry
            // whose id is betRoomId.
            if (!challengeMode) {
                betRoom = findBetRoom(betRoomId);
            }
            savedRoomId = data.optString("roomId", null);
            savedMatchId = data.optString("mathId", null);
            currentPlayerId = data.optString("cPId", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // There are three start paths. A saved match id resumes that match; otherwise random mode
        // opens the lobby and challenge mode creates or joins a private room. challengeMode is
        // re-read from the arguments above on every creation, before this branch runs.
        if (savedInstanceState == null) {
            isNewMatch = savedMatchId == null || savedMatchId.isEmpty();
            multiplayer = new MultiplayerManager(getContext(), ((MainActivity) getActivity()).getDatabase(), ((MainActivity) getActivity()).getAuth(), ((MainActivity) getActivity()).getMatchingDatabase());
            multiplayer.setListener(multiplayerListener);

            // The preference has the form "colorIndex###matchKey" and is written when a match
            // starts. Example: "2###abc" with mathId "abc" gives colorFromIndex(2), YELLOW. A
            // different key, a missing separator or an empty preference falls back to a random
            // color.
            if (savedMatchId != null && !savedMatchId.isEmpty()) {
                mathId = savedMatchId;
                String pref = AppPreferences.getInstance().getSavedMultiPlayerTokenColor();
                if (pref != null && !pref.isEmpty()) {
                    String[] splits = pref.split(COLOR_PREFIX);

                    if (splits.length > 1) {
                        if (splits[1].equals(mathId)) {
                            int col = Integer.parseInt(splits[0]);
                            playerColor = colorFromIndex(col);
                        } else {
                            int col = new Random().nextInt(4);
                            playerColor = colorFromIndex(col);
                        }
                    } else {
                        int col = new Random().nextInt(4);
                        playerColor = colorFromIndex(col);
                    }
                } else {
                    int col = new Random().nextInt(4);
                    playerColor = colorFromIndex(col);
                }

                // Resume existing match
                showLoading(STATE_REFRESH);
                multiplayer.startRoomGame();
            } else {
                if (!challengeMode) {
                    // Create new match
                    openLobby();
                } else {
                    // The room id has to reach the manager before startChallengeMatch runs,
                    // because its join branch reads it back with getRoomId().
                    multiplayer.setRoomId(savedRoomId);
                    // Challenge mode
                    startChallengeMatch();
                }
            }
        } else {
            // Restore state from bundle
            String restoredId = savedInstanceState.getString(KEY_MATCH_ID);
            // -1 marks a missing color and leaves playerColor null.
            int savedColorIndex = savedInstanceState.getInt(KEY_PLAYER_COLOR, -1);
            player1Id = savedInstanceState.getString(KEY_PARTICIPANT_1);
            player2Id = savedInstanceState.getString(KEY_PARTICIPANT_2);
            player3Id = savedInstanceState.getString(KEY_PARTICIPANT_3);
            player4Id = savedInstanceState.getString(KEY_PARTICIPANT_4);

            multiplayer = new MultiplayerManager(getContext(), ((MainActivity) getActivity()).getDatabase(), ((MainActivity) getActivity()).getAuth(), ((MainActivity) getActivity()).getMatchingDatabase());
            multiplayer.setListener(multiplayerListener);

            // In challenge mode, the room id and the created and joined flags are copied into the
            // new manager. startChallengeMatch then re-enters the existing room instead of
            // creating or joining another one.
            if(challengeMode) {
                String restoredRoomId = savedInstanceState.getString(KEY_ROOM_ID);
                multiplayer.setRoomId(restoredRoomId);
                multiplayer.setRoomReady(savedInstanceState.getBoolean(KEY_ROOM_CREATED));
                multiplayer.setJoinedRoom(savedInstanceState.getBoolean(KEY_ROOM_JOINED));
            }
            if (savedColorIndex > -1) {
                playerColor = colorFromIndex(savedColorIndex);
            }
            // A saved match is resumed only when a color was restored; with a match id but no
            // color, nothing starts here. needsResume is cleared because startRoomGame is already
            // running, so onStart does not also call onReconnected.
            if (restoredId != null && !restoredId.isEmpty()) {
                // Resume existing match
                if (playerColor != null) {
                    // Reconnect loading indicator
                    showLoading(STATE_REFRESH);
                    multiplayer.startRoomGame();
                    needsResume = false;
                }
            } else {
                if (!challengeMode) {
                    // Create new match
                    openLobby();
                } else {
                    startChallengeMatch();
                }
            }
        }
    }

    /**
     * Chooses the ranked list by mode: list 2 in challenge mode, list 1 for lobby4, list 0 for any
     * other lobby name. It then returns the first room with the given id, or null. Example: lobby2
     * with id 3 returns the first entry of getRankedEntries(false, 0) whose getId() is 3.
     */
    private BetRoom findBetRoom(int id) {
        List<BetRoom> rooms = null;
        if(!challengeMode) {
            switch (lobbyName) {
                case "lobby4":
                    rooms = AppUtils.getRankedEntries(false, 1);
                    break;
                default:
                    rooms = AppUtils.getRankedEntries(false, 0);
                    break;
            }
        } else{
            rooms = AppUtils.getRankedEntries(false, 2);
        }
        for (BetRoom room : rooms) {
            if (id == room.getId()) {
                return room;
            }
        }
        return null;
    }

    /**
     * Shows the lobby with state 1, then requests a match with a random color.
     */
    private void openLobby() {
        showLobbyFragment(1);
        startRandomMatch();
    }

    /**
     * Set by onStop while a match key exists, so that onStart reconnects exactly once.
     */
    private boolean needsResume;

    /**
     * Only a session with a non-null match key is disconnected here. The server time offset is
     * reset at the same moment.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        if (multiplayer != null && multiplayer.getMatchKey() != null) {
            multiplayer.onDisconnected();
            ServerTimeSync.getInstance().resetTimeOffset();
            needsResume = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
        stopped = false;
        ((MainActivity) getActivity()).onFragmentStarted();
        // Reconnects only if onStop disconnected. The board's chat adapter is cleared before
        // onReconnected is called.
        if (needsResume && multiplayer != null && multiplayer.getMatchKey() != null) {
            needsResume = false;

            if (gameFragment != null) {
                gameFragment.clearChatAdapter();
            }
            multiplayer.onReconnected();
        }
    }

    /**
     * Clearing isActive turns every guarded UI method into a no-op until onStart or onResume. The
     * match key, color ordinal and slot ids go into the bundle; the room id and flags are saved
     * only in challenge mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isActive = false;
        if (multiplayer != null) {
            outState.putString(KEY_MATCH_ID, multiplayer.getMatchKey());
            outState.putInt(KEY_PLAYER_COLOR, playerColor.ordinal());
            outState.putString(KEY_PARTICIPANT_1, player1Id);
            outState.putString(KEY_PARTICIPANT_2, player2Id);
            outState.putString(KEY_PARTICIPANT_3, player3Id);
            outState.putString(KEY_PARTICIPANT_4, player4Id);
            if(challengeMode) {
                outState.putString(KEY_ROOM_ID, multiplayer.getRoomId());
                outState.putBoolean(KEY_ROOM_CREATED, multiplayer.isRoomReady());
                outState.putBoolean(KEY_ROOM_JOINED, multiplayer.isJoinedRoom());
            }
        }
        outState.putBoolean(KEY_LOCAL_PLAY, localPlayInProgress);
    }

    /**
     * Handles a disconnect that arrived while inactive. cleanup closes the open dialogs, then the
     * error dialog offers a way off the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;


        if (pendingRestart) {
            cleanup();
            showErrorDialog();
        }
    }

    /**
     * Leaves the room and resets the manager. Unlike leaveMatch, it neither sends offline status
     * nor marks finished players.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (multiplayer != null) {
            multiplayer.leaveRoom();

            multiplayer.reset();
            if( getActivity() != null) {
                ((MainActivity) getActivity()).getDatabase().c().c();
            }
        }
    }

    /**
     * With a match key present, asks for confirmation. Before a match, challenge mode leaves a
     * room it created or joined, and random mode only tells the lobby to show its wait message.
     * Nothing happens without a manager.
     */
    public void exitMatch() {
        if (getContext() == null) return;
        // exit match
        if (multiplayer != null && multiplayer.getMatchKey() != null) {
            Log.d("###", "match created at Id:" + multiplayer.getMatchKey() + ", exit via adialog");
            // Match exists, confirm exit
            showExitDialog();
        } else if (multiplayer != null) {
            // Not yet matched
            if (challengeMode) {
                if (multiplayer.isRoomReady() || multiplayer.isJoinedRoom()) {
                    // Leave before match starts
                    leaveBeforeMatch();
                }
            } else {
                // Random mode waiting
                if (lobbyFragment != null) {
                    lobbyFragment.showWaitMessage();
                }
            }
        }
    }

    /**
     * Both branches show the connecting loader, then ask the manager to cancel the random search
     * or leave the private room when it is empty.
     */
    private void leaveBeforeMatch() {
        if (!challengeMode) {
            Log.d("###", "random mode, exit before match");
            showLoading(STATE_SEARCHING);
            multiplayer.cancelSearch();
        } else {
            Log.d("###", "private mode, exit before match");
            showLoading(STATE_SEARCHING);
            multiplayer.leaveRoomIfEmpty();
        }
    }

    /**
     * true shows the connecting loader and asks the manager to leave the match while staying on
     * this screen. false leaves the room, sends offline status, resets, marks finished players and
     * returns to the menu. The exit dialog's No button passes true, and gameCallback.onPause
     * passes false.
     */
    public void setSearching(boolean searching) {
        if (searching) {
            if (getActivity() == null || multiplayer == null) return;
            com.google.firebase.database.d database = ((MainActivity) getActivity()).getDatabase();
            if (database != null) {
                database.c().c();
                showLoading(STATE_SEARCHING);
                multiplayer.leaveMatch(((MainActivity) getActivity()).getDatabase());
            }
        } else {
            if (multiplayer != null) {
                multiplayer.leaveRoom();
                multiplayer.sendOfflineStatus();
            }
            if (multiplayer != null) {
                multiplayer.reset();
                if( getActivity() != null) {
                    ((MainActivity) getActivity()).getDatabase().c().c();
                    multiplayer.markFinishedPlayers(((MainActivity) getActivity()).getDatabase());
                }
            }
            returnToMenu();
        }
    }

    /**
     * Sets user status 1, closes every dialog and pops back to the screen that opened this one.
     * The scan stops at the first betRoomScreen entry, so a challengeModeScreen entry counts only
     * when it lies below that entry. Example: [challengeModeScreen, betRoomScreen,
     * multiPlayerScreen] pops challengeModeScreen inclusive; [betRoomScreen, challengeModeScreen]
     * pops betRoomScreen; with neither entry, multiPlayerScreen is popped.
     */
    private void returnToMenu() {
        if (getActivity() == null || getContext() == null || !isAdded() || !isActive)
            return;
        if( getActivity() != null)
        ((MainActivity) getActivity()).setUserStatus(1, false);
        hideLoading();
        dismissTimeoutDialog();
        dismissExitDialog();
        clearGameView();
        boolean betRoomInStack = false, challengeInStack = false;
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(i);
            if (entry.getName().equals("betRoomScreen")) {
                betRoomInStack = true;
                break;
            } else if (entry.getName().equals("challengeModeScreen")) {
                challengeInStack = true;
            }
        }
        if (challengeInStack) {
            getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (betRoomInStack) {
                getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Dismisses dialogs only on a board that is currently visible.
     */
    private void clearGameView() {
        if (gameFragment != null && gameFragment.isVisible()) {
            gameFragment.dismissAllDialogs();
        }
    }

    /**
     * nextInt(4) yields 0 to 3, and colorFromIndex maps each value to a different color, so all
     * four colors are equally likely.
     */
    private void startRandomMatch() {
        Player.PlayerColor pkey = colorFromIndex(new Random().nextInt(4));
        createMatch(pkey);
    }

    private void dismissInfoDialog() {
        if (infoDialog != null) {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
            infoDialog = null;
        }
    }

    // Display waiting indicator with message
    private void showLoading(int state) {
        // Replaces any loader already showing, marks loader as loading and pauses the manager,
        // then shows a spinner the user cannot cancel. While detached or inactive it does nothing,
        // so callers cannot assume a dialog exists afterwards.
        if (getContext() == null || !isAdded() || !isActive) return;
        hideLoading();
        if (loader != null)
            loader.setLoading(true);
        if (multiplayer != null)
            multiplayer.setPaused(true);
        loadingDialog = new ProgressDialog(getContext());

        switch (state) {
            case STATE_REFRESH:
                loadingDialog.setMessage(getString(R.string.sync_game_msg));
                break;
            default:
                loadingDialog.setMessage(getString(R.string.connecting));
                break;
        }
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    // Dismiss waiting indicator
    private void hideLoading() {
        // Dropping the reference after dismissing makes repeated calls harmless. The other dismiss
        // helpers follow the same pattern.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Room id from the arguments (default 1). It is overwritten with the manager's room number
     * when a private room is joined, and it feeds the create calls and findBetRoom.
     */
    private int betRoomId;
    /**
     * lobby2 and lobby4 request two- and four-player matches for betRoomId; any other lobby name
     * goes to applyRoomCode as a room code. stage 1 marks the request as sent for the timeout
     * check.
     */
    private void createMatch(Player.PlayerColor key) {
        playerColor = key;
        stage = 1;
        if (lobbyName.equals("lobby2")) {
            // Create 2 player room
            multiplayer.createTwoPlayerMatch(betRoomId);
        } else if (lobbyName.equals("lobby4")) {
            // Create 4 player room
            multiplayer.createFourPlayerMatch(betRoomId);
        } else {
            // Create room with code
            multiplayer.applyRoomCode(lobbyName);
        }
    }

    /**
     * The first call builds the board with {"isTutorial": false}, the chosen color, gameCallback
     * and the room settings, then commits it. Later calls only pass matchSetup to the existing
     * board.
     */
    private void showGameFragment(Player.PlayerColor color, boolean restore) {
        if (getContext() == null || !isAdded() || !isActive) return;
        if (gameFragment == null) {
            // Replace with game fragment
            gameFragment = new GameFragment2();
            Bundle data = new Bundle();
            JSONObject jsObject = new JSONObject();
            try {
                jsObject.put("isTutorial", false);
                data.putString(KEY_DATA, jsObject.toString());
                gameFragment.setArguments(data);
                gameFragment.setPlayerColor(color);
                // Attach game callbacks
                gameFragment.setListener(gameCallback);
                gameFragment.setRoomConfig(betRoom);
                if (challengeMode) {
                    // Private match mode
                    gameFragment.setPrivateRoom(true);
                    gameFragment.onRoomStateChanged(matchSetup);
                } else {
                    // In random mode, challengeMode becomes true when the manager reports a player
                    // count of 1, and it stays true for the fragment's lifetime.
                    challengeMode = multiplayer.getPlayerCount() == 1;
                    gameFragment.setPrivateRoom(challengeMode);
                }
                // commitAllowingStateLoss keeps the swap from throwing after state has been saved.
                // The isActive guard above already blocks most such calls.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.gameViewHolder, gameFragment)
                        .commitAllowingStateLoss();
                if (!challengeMode)
                    logMatchEvent(multiplayer.getGameStatus() + 1);
                // Tokens received before the board existed are replayed only when they were
                // recorded under the current match key, so a result from an earlier match is
                // ignored.
                if (pendingResult != null && pendingMatchId != null && pendingMatchId.equals(multiplayer.getMatchKey())) {
                    // Apply pending game state changes
                    gameFragment.applyRoomChange(pendingResult);
                }
                // Clearing the lobby reference makes a later showLobbyFragment build a new lobby
                // instead of updating the replaced one.
                lobbyFragment = null;
                // Update user status
                if( getActivity() != null)
                ((MainActivity) getActivity()).setUserStatus(2, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (getContext() == null || !isAdded() || !isActive) return;
            if (gameFragment != null)
            gameFragment.onRoomStateChanged(matchSetup);
        }
    }

    /**
     * The first call creates the lobby with lobbyName and betRoom serialized to JSON, and drops
     * the board reference. Later calls only forward the state, and only while the lobby is
     * visible.
     */
    private void showLobbyFragment(int state) {
        if (lobbyFragment == null) {
            lobbyFragment = new QuickMatchFragment();
            JSONObject jsObject = new JSONObject();
            try {
                jsObject.put(KEY_LOBBY_NAME, lobbyName);
                String roomString = new Gson().toJson(betRoom);
                jsObject.put(KEY_BET_ROOM,roomString);
                Bundle data = new Bundle();
                data.putString(KEY_DATA, jsObject.toString());
                lobbyFragment.setArguments(data);
                // Replace with fragment
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.gameViewHolder, lobbyFragment)
                        .commitAllowingStateLoss();
                gameFragment = null;
            } catch (JSONException ex) {
            }
        } else {
            if (lobbyFragment.isVisible())
            lobbyFragment.onPlayerCountChanged(state);
        }
    }

    /**
     * content_type is "3" for challenge matches and "2" otherwise. Callers pass getGameStatus() +
     * 1 as the position, which is stored as a float item_id.
     */
    private void logMatchEvent(int position) {
        Bundle payload = new Bundle();
        payload.putString("content_type",
                challengeMode ? String.valueOf(3) : String.valueOf(2));
        payload.putFloat("item_id", position);
        ((MainActivity) getActivity()).logAnalyticsEvent("select_content", payload);
    }

    /**
     * With action 0, an already created room is re-entered with checkAndJoinRoom(1) followed by
     * syncMatch; otherwise a new four-player room is created. With any other action, an unjoined
     * room is joined by its id and a joined one is re-entered with checkAndJoinRoom(2). A random
     * color is picked only when none is set.
     */
    private void startChallengeMatch() {
        if (challengeAction == 0) {
            // Current player is match owner
            if (multiplayer.isRoomReady()) {
                // Room already created
                if (playerColor == null) {
                    int col = new Random().nextInt(4);
                    playerColor = colorFromIndex(col);
                }
                showLoading(STATE_REFRESH);
                // syncMatch replaces the loader with a fresh sync loader and calls startRoomGame,
                // so the owner's re-entry resumes play without waiting.
                multiplayer.checkAndJoinRoom(1);
                syncMatch();
            } else {
                // Create room
                showLoading(STATE_SEARCHING);
                int col = new Random().nextInt(4);
                Player.PlayerColor key = colorFromIndex(col);
                joinBetRoom(key);
            }
        } else {
            if (!multiplayer.isJoinedRoom()) {
                showLoading(STATE_SEARCHING);
                // Room not joined yet
                int col = new Random().nextInt(4);
                Player.PlayerColor key = colorFromIndex(col);
                joinRoom(key, multiplayer.getRoomId());
            } else {
                if (playerColor == null) {
                    int col = new Random().nextInt(4);
                    playerColor = colorFromIndex(col);
                }
                showLoading(STATE_REFRESH);
                multiplayer.checkAndJoinRoom(2);
            }
        }
    }

    /**
     * Keeps a restored color and picks a random one only when none exists, then resumes through
     * startRoomGame behind the sync loader.
     */
    private void syncMatch() {
        if (playerColor == null) {
            int col = new Random().nextInt(4);
            playerColor = colorFromIndex(col);
        }
        showLoading(STATE_REFRESH);
        multiplayer.startRoomGame();
    }

    /**
     * Sets the color and stage before asking the manager to join the room with this code.
     */
    private void joinRoom(Player.PlayerColor key, String code) {
        playerColor = key;
        stage = 1;
        multiplayer.joinRoom(code);
    }

    /**
     * Creates a four-player room for betRoomId whatever lobbyName says, after fixing the color and
     * marking the request as sent.
     */
    private void joinBetRoom(Player.PlayerColor key) {
        playerColor = key;
        stage = 1;
        multiplayer.createFourPlayerRoom(betRoomId);
    }

    /**
     * The Handler posts to the calling thread's looper. After 32 000 ms the dialog appears only if
     * the fragment still has a context and stage is still below STATE_FOUND, that is, the match
     * has not started.
     */
    private void startTimeoutTimer() {
        searchStartTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && stage < STATE_FOUND) {
                    showTimeoutDialog();
                }
            }
        }, 32000);
    }

    private void showTimeoutDialog() {
        if (getContext() == null) return;
        dismissTimeoutDialog();

        // A value of 4 from getGameStatus() + 1 selects the four-player retry text.
        int state = multiplayer.getGameStatus() + 1;

        timeoutDialog = new ExitDialog2(getContext(), 1);
        timeoutDialog.setTitle(getString(R.string.serachTimeOut));
        if (state == 4) {
            timeoutDialog.setMessage(getString(R.string.quickMatchRetry_4P));
        } else {
            timeoutDialog.setMessage(getString(R.string.quickMatchRetry));
        }
        timeoutDialog.setYesText(getString(R.string.ok));
        timeoutDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
        timeoutDialog.setNoHidden(true);
        timeoutDialog.setCloseVisible(false);
        timeoutDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                // OK clears the saved random search and leaves the match, which returns to the
                // menu.
                if (getContext() == null) return;
                dismissTimeoutDialog();
                if (getContext() == null || !isAdded() || !isActive) return;
                hideLoading();
                AppPreferences.getInstance().setRandomSearched(null);
                leaveMatch();
            }

            @Override
            public void onNoClicked() {
                if (getContext() == null) return;
                dismissTimeoutDialog();
            }

            @Override
            public void onCloseClicked() {

            }
        });
        timeoutDialog.setCancelable(false);
        // Logs an unsuccessful match request with a fixed time of 32 and 2 or 4 players depending
        // on lobbyName. For failures, logMatchRequest leaves out time_to_success.
        PlayerProfile profile = AppPreferences.getInstance().getUserStats();
        if (profile != null) {
            logMatchRequest(profile.getC(), betRoom != null ? betRoom.getE() : 0,
                    false, 32,
                    lobbyName.equals("lobby2") ? 2 : 4);
        }
        timeoutDialog.show();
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
     * 1 maps to GREEN, 2 to YELLOW and 3 to BLUE; 0 and any other value map to RED.
     */
    private Player.PlayerColor colorFromIndex(int idx) {
        switch (idx) {
            case 1:
                return Player.PlayerColor.GREEN;
            case 2:
                return Player.PlayerColor.YELLOW;
            case 3:
                return Player.PlayerColor.BLUE;
            default:
                return Player.PlayerColor.RED;
        }
    }

    /**
     * No leaves the match through setSearching(true), which shows the connecting loader. Yes only
     * closes the dialog.
     */
    private void showExitDialog() {
        dismissExitDialog();
        confirmDialog = new ExitDialog(getContext(), 1);
        confirmDialog.setListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onNo() {
                if (getActivity() == null || !isAdded()) return;
                setSearching(true);
                dismissExitDialog();
            }

            @Override
            public void onYes() {
                if( getActivity() != null) {

                    dismissExitDialog();
                }
            }
        });
        confirmDialog.show();
    }

    private void dismissExitDialog() {
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    /**
     * The first player in the list is treated as the winner and compared with this player's color.
     * An empty list means no win and no sound.
     */
    private void showResults(List<Player> result) {
        boolean victory = false;
        if (!result.isEmpty()) {
            // Determine winner
            Player winner = result.get(0);
            if (!winner.getColor().equals(playerColor)) {
                SoundManager.getInstance().playYouLose(getContext());
            } else {
                victory = true;
            }
        }
        // The lose sound plays before this guard, so it can be heard even when the results screen
        // is skipped.
        if (getContext() == null || !isAdded() || !isActive) return;
        // Display results screen
        JSONObject resJSon = new JSONObject();
        try {
            resJSon.put("playerCount", result.size());
            resJSon.put("players", new Gson().toJson(result));
            resJSon.put("isCurrentPlayerWinner", victory);
            resJSon.put("gameMode", MODE_FRIENDS);
            FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", resJSon.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the saved random search, closes dialogs and sets user status 1. It then builds the
     * game-over payload, tears the session down and opens screen 8.
     */
    private void handleGameOver() {
        AppPreferences.getInstance().setRandomSearched(null);

        dismissExitDialog();
        dismissTimeoutDialog();
        hideLoading();
        clearGameView();

        if (multiplayer != null) {
            if(getActivity() != null)
            ((MainActivity) getActivity()).setUserStatus(1, false);
            if (multiplayer.getLobby() != null && multiplayer.getLobby().getW1() != null && !multiplayer.getLobby().getW1().equals(((MainActivity) getActivity()).getUid())) {
                SoundManager.getInstance().playYouLose(getContext());
            }
            // Victory means the lobby's getW1() value equals the user's uid. A missing lobby or a
            // null value counts as a loss without a sound.
            boolean victory = multiplayer.getLobby() != null && multiplayer.getLobby().getW1() != null && multiplayer.getLobby().getW1().equals(((MainActivity) getActivity()).getUid());

            if (getContext() == null || !isAdded() || !isActive) return;

            JSONObject resJSon = new JSONObject();

            try {
                resJSon.put("isCurrentPlayerWinner", victory);
                resJSon.put("gameMode", 1);
                // The match key, the player key and the match info are read into the payload
                // before the teardown calls below run.
                resJSon.put("mathId", multiplayer.getMatchKey());
                resJSon.put("playerId", multiplayer.getMyKey());
                IncompleteGameData data = multiplayer.getMatchInfo();
                // The match info is stored as a JSON string, or as null when the manager has none.
                String keyMap = data != null ? new Gson().toJson(data) : null;
                resJSon.put("player_key_map", keyMap);
                multiplayer.sendOfflineStatus();
                multiplayer.reset();
                ((MainActivity) getActivity()).getDatabase().c().c();
                multiplayer.markFinishedPlayers(((MainActivity) getActivity()).getDatabase());
                // Display results screen
                FragmentNavigator.getInstance().showScreen(getActivity(), 8, true, "gameOverScreen", resJSon.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendGameStartedEvent() {
        String countryCode = com.jaldarix.ludo.util.AppUtils.getCountryCode(getContext());
        JsonObject baseJSON = new JsonObject();
        baseJSON.addProperty("versionName", "3.44");

        JsonObject userJSON = new JsonObject();
        userJSON.addProperty("uniqueId", 1);
        String uid = ((MainActivity) getActivity()).getUid();
        userJSON.addProperty("type", uid != null ? uid : "");
        baseJSON.addProperty("callType", 0);
        baseJSON.addProperty("callName", "event");

        JsonObject dataJSON = new JsonObject();
        dataJSON.addProperty("eId", "Game Started");
        dataJSON.addProperty("appNm", "ludo");
        dataJSON.addProperty("property1", 2);
        dataJSON.addProperty("property2", multiplayer.getPositionIndex());
        dataJSON.addProperty("property3", multiplayer.getMatchKey());
        dataJSON.addProperty("property4", String.valueOf(AppUtils.checkSettingsFlags(getContext())));
        if( countryCode == null){
            dataJSON.addProperty("country", "");
        } else {
            dataJSON.addProperty("country", countryCode);
        }
        JsonObject wrapperJSON = new JsonObject();
        wrapperJSON.add("header", baseJSON);
        wrapperJSON.add("user", userJSON);
        wrapperJSON.add("data", dataJSON);
    }

    private void sendGameCompletedEvent() {
        String countryCode = com.jaldarix.ludo.util.AppUtils.getCountryCode(getContext());
        JsonObject baseJSON = new JsonObject();
        baseJSON.addProperty("versionName", "3.44");

        JsonObject userJSON = new JsonObject();
        userJSON.addProperty("uniqueId", 1);
        String uid = ((MainActivity) getActivity()).getUid();
        userJSON.addProperty("type", uid != null ? uid : "");
        baseJSON.addProperty("callType", 0);
        baseJSON.addProperty("callName", "event");

        JsonObject dataJSON = new JsonObject();
        dataJSON.addProperty("eId", "Game Completed");
        dataJSON.addProperty("appNm", "ludo");
        dataJSON.addProperty("property1", 2);
        dataJSON.addProperty("property2", multiplayer.getPositionIndex());
        if(multiplayer.getMatchKey() != null) {
            dataJSON.addProperty("property3", multiplayer.getMatchKey());
        }
        dataJSON.addProperty("property4", String.valueOf(AppUtils.checkSettingsFlags(getContext())));
        if( countryCode == null){
            dataJSON.addProperty("country", "");
        } else {
            dataJSON.addProperty("country", countryCode);
        }
        JsonObject wrapperJSON = new JsonObject();
        wrapperJSON.add("header", baseJSON);
        wrapperJSON.add("user", userJSON);
        wrapperJSON.add("data", dataJSON);
    }

    /**
     * Converts a slot key m1..m4 into the player key p1..p4; any other key gives null.
     */
    private String mapToPlayerKey(String participantKey) {
        switch (participantKey) {
            case KEY_PARTICIPANT_1:
                return "p1";
            case KEY_PARTICIPANT_2:
                return "p2";
            case KEY_PARTICIPANT_3:
                return "p3";
            case KEY_PARTICIPANT_4:
                return "p4";
        }
        return null;
    }

    /**
     * Stores an id under the slot named m1..m4; unknown slot names are ignored.
     */
    private void storePlayerId(String id, String p) {
        switch (p) {
            case KEY_PARTICIPANT_1:
                player1Id = id;
                break;
            case KEY_PARTICIPANT_2:
                player2Id = id;
                break;
            case KEY_PARTICIPANT_3:
                player3Id = id;
                break;
            case KEY_PARTICIPANT_4:
                player4Id = id;
                break;
        }
    }

    /**
     * Reads the id stored for player key p1..p4; other keys give null.
     */
    private String getStoredPlayerId(String p) {
        String pId = null;
        switch (p) {
            case "p1":
                pId = player1Id;
                break;
            case "p2":
                pId = player2Id;
                break;
            case "p3":
                pId = player3Id;
                break;
            case "p4":
                pId = player4Id;
                break;
        }
        return pId;
    }

    /**
     * Adds "~" when uid equals the id stored for this player's own key and that id has no tag yet.
     * Example: my key "p2", player2Id "abc", uid "abc" becomes "abc~". showTitledError removes
     * everything from "~" onward before showing a profile.
     */
    private String tagDuplicateId(String uid) {
        if (multiplayer != null) {
            String tempMyKey = multiplayer.getMyKey();
            String storedId = getStoredPlayerId(tempMyKey);
            if (storedId != null && !storedId.contains("~")) {
                if (uid.equals(storedId)) {
                    uid += "~";
                }
            }
        }
        return uid;
    }

    /**
     * Callbacks the board invokes. Each handler below forwards to the manager or to this fragment
     * as its body shows.
     */
    private GameListener gameCallback = new GameListener() {
        @Override
        public void onPlayersUpdated(List<Player> tokens) {
            if (getContext() == null || !isAdded() || !isVisible() || getActivity().isFinishing())
                return;
            // Show end game results
            showResults(tokens);
        }

        @Override
        public void onDataUpdated(Map<String, Object> data, boolean appliedBefore) {

        }

        @Override
        public void onGameStart() {
            // Runs handleGameOver, but only while the fragment is visible and the activity is not
            // finishing.
            if (getContext() == null || !isAdded() || !isVisible() || getActivity().isFinishing())
                return;
            // Show results and clean up the match
            handleGameOver();
        }

        @Override
        public void onGameEnd() {

        }

        @Override
        public void onReset() {
            // Go back to rooms screen
            if (getContext() == null || !isAdded() || !isActive) return;
            // Routes through exitMatch, which confirms when a match exists and otherwise leaves or
            // shows the wait message.
            exitMatch();
        }

        @Override
        public void onMoveResult(GameState state) {
            if (multiplayer != null) {
                // Shows the connecting loader, because STATE_REJOIN is not STATE_REFRESH, and asks
                // the manager to resync.
                showLoading(STATE_REJOIN);
                multiplayer.requestSync();
            }
        }

        @Override
        public void onTokenMoved(BoardState data, boolean kill, boolean checkpoint) {
            // Update multiplayer state
            if (multiplayer != null && data != null) {
                // Forwards a move with its kill and checkpoint flags; a null board state is
                // dropped.
                multiplayer.sendMove(data, kill, checkpoint);
            }
        }

        @Override
        public void onTurnChanged(int count) {
            if (multiplayer != null) {
                multiplayer.sendDiceRoll(count);
            }
        }

        @Override
        public void onPause() {
            // Reports the match key to the activity, clears the saved random search, then leaves
            // and returns to the menu through setSearching(false).
            if (getActivity() == null || !isAdded()) return;
            ((MainActivity) getActivity()).notifyNetworkState(multiplayer.getMatchKey());
            AppPreferences.getInstance().setRandomSearched(null);
            setSearching(false);
        }

        @Override
        public String getPlayerName() {
            return multiplayer.getMyKey();
        }

        @Override
        public String[] getFriendIdsFor(String playerModel) {
            if (multiplayer != null) {
                return multiplayer.getPlayerInfo(playerModel);
            }
            return null;
        }

        @Override
        public void showError(String error) {
            // The text is tagged by tagDuplicateId before being sent as a chat message.
            if (multiplayer != null)
                multiplayer.sendChatMessage(tagDuplicateId(error));
        }

        @Override
        public PlayerProfile getPlayerModel(String model) {
            if (multiplayer != null) {
                return multiplayer.getPlayerState(model);
            }
            return null;
        }

        @Override
        public String getGameId() {
            // Returns "" without a manager, otherwise the room id, which can still be null.
            if (multiplayer == null) return "";
            return multiplayer.getRoomId();
        }

        @Override
        public BetRoom getConfig() {
            return getCurrentBetRoom();
        }

        @Override
        public int getTurnCount() {
            // Returns the sum from getTotalPoints, or 0 when there is no lobby result yet.
            if (multiplayer != null && multiplayer.getLobby() != null) {
                return getTotalPoints(multiplayer.getLobby());
            }
            return 0;
        }

        @Override
        public GameResult getBoard() {
            if (multiplayer != null) {
                return multiplayer.getLobby();
            }
            return null;
        }

        @Override
        public void showMessage(String msg, boolean myMsg) {
            if (multiplayer != null) {
                multiplayer.sendPrivateMessage(msg, myMsg);
            }
        }

        @Override
        public void removePlayer(String playerName) {
            if (getContext() != null) {
                sendRoomMessage(playerName);
            }
        }

        @Override
        public long getElapsedTime() {
            // Returns the bet amount from getBetAmount.
            return getBetAmount();
        }

        @Override
        public String getAvatarUrl() {
            // Returns the match key, or null without a manager.
            return multiplayer != null ? multiplayer.getMatchKey() : null;
        }

        @Override
        public String getNameFor(String playerModel) {
            if (multiplayer != null) {
                return multiplayer.getPlayerName(playerModel);
            }
            return null;
        }

        @Override
        public String getLocale() {
            return multiplayer != null ? multiplayer.getServerStatus() : "";
        }

        @Override
        public int getDiceValue() {
            // Returns the manager's player count, or -1 without a manager.
            return multiplayer != null ? multiplayer.getPlayerCount() : -1;
        }
    };

    /**
     * Receives MultiplayerManager events. Most handlers return early once the fragment is
     * detached.
     */
    private MultiplayerListener multiplayerListener = new MultiplayerListener() {
        @Override
        public void showMessage(String roomId) {
            Log.e("friendsMode", "created roomId : " + roomId );
            // A created private room invites currentPlayerId and builds or updates the board
            // through handleMatchState.
            sendRoomMessage(currentPlayerId);
            handleMatchState(STATE_SEARCHING);
            if (getContext() == null || !isActive) return;
            hideLoading();
        }

        @Override
        public void showError(String joinedRoomId) {
            Log.e("friendsMode", "joined roomId : " + joinedRoomId );
            // Joining adopts the manager's room number, so betRoomId and betRoom describe the
            // joined room before the board is built.
            betRoomId = multiplayer.getRoomNumber();
            betRoom = getCurrentBetRoom();
            handleMatchState(STATE_SEARCHING);
            sendRoomMessage(currentPlayerId);
            if (getContext() == null || !isActive) return;
            hideLoading();
        }

        @Override
        public void onTurnChanged(int count) {
            // The saved room is cleared on every count. 0 and 1 mean waiting, 2 records the color
            // and starts the match, 3 shows a failure toast and leaves; other values only clear
            // the saved room.
            if (getContext() == null || !isAdded()) return;
            // Clear saved room
            multiplayer.clearSavedRoom();

            switch (count) {
                case 0:
                case 1:
                    if (getContext() == null || !isAdded() || !isActive) return;
                    // Searching for players
                    if (!challengeMode) {
                        dismissTimeoutDialog();
                        showLobbyFragment(1);
                    } else {
                        handleMatchState(STATE_REJOIN);
                    }
                    break;

                case 2:
                    // Match started
                    AppPreferences.getInstance().setSavedMultiPlayerTokenColor(playerColor.ordinal() + COLOR_PREFIX + multiplayer.getMatchKey());
                    handleMatchState(STATE_STARTED);
                    break;
                case 3:
                    ToastManager.getInstance().showMessage("Match failed. Please try again after some time.", true);
                    leaveMatch();
                    break;
            }
        }

        @Override
        public void onPlayerJoined(BoardState data, String participants) {
            if (getContext() == null || !isAdded()) return;
            multiplayer.clearSavedRoom();

            // Updates are applied only when a board exists. A position index of 1 or less makes
            // the player leave instead.
            if (data != null && gameFragment != null) {
                hideLoading();
                dismissTimeoutDialog();
                int size = multiplayer.getPositionIndex();
                if (size > 1) {
                    gameFragment.onGameUpdate(data, participants, multiplayer.getMyKey(), size, isNewMatch);
                    if(isNewMatch) {
                        sendGameStartedEvent();
                        // This local shadows the betRoom field, hence the explicit
                        // MultiPlayerFragment.this below.
                        BetRoom betRoom = getCurrentBetRoom();
                        PlayerProfile userStats = AppPreferences.getInstance().getUserStats();
                        if (userStats != null) {
                            // Random mode prefers the field's getE() and falls back to the current
                            // room. Challenge mode looks the room up again by betRoomId and
                            // prefers that. Either way the fallback is 0.
                            if (!challengeMode) {
                                logMatchStarted(multiplayer.getPlayerCount(),
                                        userStats.getC(), multiplayer.getMatchKey(),
                                        MultiPlayerFragment.this.betRoom != null ? MultiPlayerFragment.this.betRoom.getE() : betRoom != null ? betRoom.getE() : 0, size);
                            } else {
                                betRoom = findBetRoom(betRoomId);
                                logMatchStarted(multiplayer.getPlayerCount(),
                                        userStats.getC(), multiplayer.getMatchKey(),
                                        betRoom != null ? betRoom.getE() : MultiPlayerFragment.this.betRoom != null ? MultiPlayerFragment.this.betRoom.getE() : 0, size);
                            }
                            // Time to match is logged in whole seconds. Example: 12 500 ms since
                            // the search started gives 12.
                            if(!challengeMode && searchStartTime > 0) {
                                long dif = System.currentTimeMillis() - searchStartTime;
                                logMatchRequest(userStats.getC(), MultiPlayerFragment.this.betRoom != null ? MultiPlayerFragment.this.betRoom.getE() : betRoom != null ? betRoom.getE() : 0,
                                        true, (int) (dif / 1000), size);
                            }
                        }
                        AppUtils.sendMatchToServer(getContext(), multiplayer.getMatchKey(), multiplayer.getMatchKey());
                    }
                    // Cleared after the first qualifying update, so the analytics and
                    // sendMatchToServer run once per fragment.
                    isNewMatch = false;
                } else {
                    if (multiplayer != null) {
                        multiplayer.leaveRoom();
                        multiplayer.sendOfflineStatus();
                        multiplayer.markFinishedPlayers(((MainActivity) getActivity()).getDatabase());
                    }
                    leaveMatch();
                }
            }
        }

        @Override
        public void onStateUpdate(GameResult result) {
            if (getContext() == null || !isAdded()) return;
            // With a board present, the result goes to the board and a completion event is built.
            // Without one, handleGameOver runs directly.
            if (gameFragment != null) {
                gameFragment.onGameResult(result);
                sendGameCompletedEvent();
            } else {
                handleGameOver();
            }

        }

        @Override
        public void showTitledMessage(String title, String message) {
            if (getContext() == null || !isAdded()) return;
            if (gameFragment != null) {
                gameFragment.onRoomUpdate(title, message);
            }
        }

        @Override
        public void sendState(GameResult result) {
            if (getContext() == null || !isAdded()) return;
            if (gameFragment != null)
            gameFragment.applyGameResult(result);
        }

        @Override
        public void setLoading(boolean loading) {
            if (gameFragment != null) {
                gameFragment.onNetworkStatusChanged(loading);
            }
        }

        @Override
        public void setEnabled(boolean loading) {
            if (getContext() == null || !isAdded()) return;
            if (loading) {
                // Show waiting indicator
                showLoading(STATE_REFRESH);
            } else {
                hideLoading();
            }
        }

        @Override
        public void applyPlayerState(PlayerTokens result) {
            if (getContext() == null || !isAdded()) return;
            if (gameFragment != null) {
                gameFragment.applyRoomChange(result);
            } else {
                // Held until showGameFragment creates the board and checks that the match key
                // still matches.
                pendingResult = result;
                pendingMatchId = multiplayer.getMatchKey();
            }
        }

        @Override
        public void onConnected() {
            // Hides the loader, clears the saved random search and leaves the match.
            if (getContext() == null || !isAdded() || !isActive) return;
            // Back to lobby
            hideLoading();
            AppPreferences.getInstance().setRandomSearched(null);
            leaveMatch();
        }

        @Override
        public void showTitledError(String title, String error) {
            if (getContext() == null || !isAdded()) return;
            String key = mapToPlayerKey(error);
            // Only a changed id for a slot is stored and shown. Example: slot m2 with title "abc~"
            // stores it and shows the profile for "abc" under key p2.
            if (!title.equals(getStoredPlayerId(key))) {
                storePlayerId(title, error);
                if (gameFragment != null) {
                    gameFragment.showPlayerProfile(title.split("~")[0], key);
                }
            }
        }

        @Override
        public Activity getActivity() {
            return MultiPlayerFragment.this.getActivity();
        }

        @Override
        public void onMoveReceived(ChallengeRoom command) {
            // Show private game setup screen
            matchSetup = command;
            // Stores the private setup and builds or updates the board through handleMatchState.
            handleMatchState(STATE_SEARCHING);
        }

        @Override
        public void onDisconnected() {
            if (getContext() != null) {
                hideLoading();
                dismissTimeoutDialog();
            }

            // If the screen cannot be popped now, pendingRestart defers the handling to onResume.
            if (getActivity() != null && getContext() != null && isAdded() && isActive) {
                popMultiPlayerScreen();
            } else {
                pendingRestart = true;
            }
        }

        @Override
        public void showDialog(ChatEvent data, String action, String receiver, boolean alignEnd) {
            if (gameFragment != null) {
                gameFragment.onChatMessage(data, action, receiver, alignEnd);
            }
        }

        @Override
        public void setConnected(boolean online) {
            // true resets the session and returns to the menu; false only hides the loader.
            if (online) {
                AppPreferences.getInstance().setRandomSearched(null);

                if (getContext() == null) return;
                if (multiplayer != null) {
                    multiplayer.reset();
                    if( getActivity() != null) {
                        ((MainActivity) getActivity()).getDatabase().c().c();
                        multiplayer.markFinishedPlayers(((MainActivity) getActivity()).getDatabase());
                    }
                }
                returnToMenu();
            } else {
                if (getContext() == null) return;
                hideLoading();
            }
        }

        @Override
        public void onGameOver() {
            if (getContext() == null) return;
            // Starts the 32-second timer and tells the lobby that an opponent was found.
            startTimeoutTimer();
            if (lobbyFragment != null)
            lobbyFragment.onOpponentFound();
        }

        @Override
        public void onReset() {
            if (getContext() == null || !isActive) return;
            // Shows the timeout dialog at once, but only while active.
            showTimeoutDialog();
        }
    };

    public void onReady() {
    }

    /**
     * Error dialog with a single OK button, whose press pops multiPlayerScreen.
     */
    private void showErrorDialog() {
        if (getContext() == null) return;
        dismissErrorDialog();
        errorDialog = new ExitDialog2(getContext(), 1);
        errorDialog.setTitle(getString(R.string.oops));
        errorDialog.setMessage(getString(R.string.multiplayerErrorMessage));
        errorDialog.setCloseVisible(false);
        errorDialog.setNoHidden(true);
        errorDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
        errorDialog.setYesText(getString(R.string.ok));
        errorDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                dismissErrorDialog();
                popMultiPlayerScreen();
            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onCloseClicked() {

            }
        });
        errorDialog.show();
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    /**
     * Pops up to and including multiPlayerScreen, but only while attached and active.
     */
    private void popMultiPlayerScreen() {
        if( getActivity() == null || getContext() == null || !isAdded() || !isActive)
            return;
        getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * In challenge mode, a room the player created or joined is left first, unless a restart is
     * pending. Every dialog and loader is then closed.
     */
    public void cleanup() {
        if (challengeMode) {
            if (multiplayer != null) {
                if (multiplayer.isRoomReady() || multiplayer.isJoinedRoom()) {
                    if(!pendingRestart)
                        leaveBeforeMatch();
                }
            }
        }
        dismissErrorDialog();
        clearGameView();
        hideLoading();
        dismissTimeoutDialog();
        dismissInfoDialog();
        dismissExitDialog();
    }

    /**
     * Returns the manager's room id, not its match key.
     */
    public String getMatchId() {
        return multiplayer != null ? multiplayer.getRoomId() : null;
    }

    /**
     * Status 2 is also set when the board is first shown; notifyMatchFinish sets status 3.
     */
    public void notifyMatchStart() {
        if( getActivity() != null)
        ((MainActivity) getActivity()).setUserStatus(2, true);
    }

    public void notifyMatchFinish() {
        if( getActivity() != null)
        ((MainActivity) getActivity()).setUserStatus(3, true);
    }

    /**
     * Logs at most once per match id, by remembering the last logged id in preferences. Callers
     * pass the player count as testType, so a count of 1 (MODE_RANDOM) gives pr_gameStart and any
     * other count gives mul_gameStart.
     */
    private void logMatchStarted(int testType, long coins, String matchId, long rupees, int playerCount) {
        if (getActivity() == null) return;
        String id = AppPreferences.getInstance().getLastGameStartedAnalyticsForGameId();
        boolean sendEvent = matchId != null && (id == null || id.isEmpty() || !id.equals(matchId));
        if (sendEvent) {
            Bundle payload = new Bundle();
            payload.putString("UserId", ((MainActivity) getActivity()).getUid());
            payload.putLong("coins", coins);
            payload.putString("matchId", matchId);
            payload.putLong("bet", rupees);
            payload.putInt("no_of_players", playerCount);
            String eventName = testType == MODE_RANDOM ? "pr_gameStart" : "mul_gameStart";
            ((MainActivity) getActivity()).logAnalyticsEvent(eventName, payload);
            AppPreferences.getInstance().setLastGameStartedAnalyticsForGameId(matchId);
        }
    }

    /**
     * Writes time_to_success only for successful requests, then records mathId, which stays null
     * unless a match was resumed from the arguments.
     */
    private void logMatchRequest(long coins, long rupees, boolean success, int time, int playerCount) {
        if (getActivity() == null) return;
        Bundle payload = new Bundle();
        payload.putString("UserId", ((MainActivity) getActivity()).getUid());
        payload.putLong("coins", coins);
        payload.putBoolean("success", success);
        payload.putLong("bet", rupees);
        if (success)
            payload.putInt("time_to_success", time);
        payload.putInt("no_of_players", playerCount);

        ((MainActivity) getActivity()).logAnalyticsEvent("mul_matchReq", payload);
        AppPreferences.getInstance().setLastGameReceivedAnalyticsForGameId(mathId);
    }
}
