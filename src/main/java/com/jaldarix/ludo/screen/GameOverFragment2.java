/*
 * Shows the end-of-match screen for a four-seat team game and runs a small emoji chat on it.
 * onViewCreated parses the argument JSON and saved match state and picks a realtime database from
 * the state's server id. loadGameOver then reads the match result once, and showResult fills the
 * winner and loser panels, starts the animations and may queue a team leaderboard record. One
 * shared listener then watches four per-seat emoji nodes and shows each new value as a timed
 * callout over the matching avatar. Avatar taps open a stats dialog, and onDestroy removes the
 * listeners and restores the database connections.
 */
package com.jaldarix.ludo.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.MatchData;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ChatCalloutDialog;
import com.jaldarix.ludo.dialog.ChatMenuDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.MatchSnapshot;
import com.jaldarix.ludo.game.SavedGame;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.ResultCallback;
import com.jaldarix.ludo.shop.ShopDialog;
import com.jaldarix.ludo.util.ActionCallback;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResponsePayload;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.plattysoft.leonids.ParticleSystem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameOverFragment2 extends Fragment implements View.OnClickListener {
    private TextView coinsWinnerText;
    private TextView winTeamText;
    private TextView lostTeamNameText;
    private TextView lostUser1NameText;
    private TextView lostUser2NameText;
    private TextView coinsText;
    private ImageView winner1Avatar;
    private ImageView winner2Avatar;
    private ImageView lostUser1Avatar;
    private ImageView lostUser2Avatar;
    private View loadingBlock;
    /**
     * playerId comes from the arguments in a form such as "P1" and is compared case-insensitively
     * with the winner ids; matchId is the key of the match node under "G" that loadGameOver reads.
     */
    private String playerId, matchId;
    /**
     * The four seat keys are copied from the result snapshot in loadGameOver. They form the team
     * id in sendTeamRecord, are looked up in the friend lists and key the report map.
     */
    private String playerKey1;
    private String playerKey2;
    private String playerKey3;
    private String playerKey4;
    /**
     * These four references are kept only so detachListeners can later remove the shared
     * moveListener from each emoji node.
     */
    private DatabaseReference moveRef1, moveRef2, moveRef3, moveRef4;
    private CoinDistribution winnerInfo;
    private int coinsWon;
    private int gameMode;
    private MatchData lobbyData, matchData;
    private SavedGame matchState;
    private View rays;
    private View completeView, shareButton;
    private View showLdbButton;
    /**
     * isTeamPlayer decides whether showResult sends a team record. resumed is true from onResume
     * until onSaveInstanceState and guards back stack pops and dialogs, which the support library
     * rejects once state has been saved.
     */
    private boolean isTeamPlayer, resumed;
    private String teamWinText, teamLostText;
    private WhatsNewWebDialog leaderboardDialog;
    private ExitDialog reportDialog;
    private View emojiBackground;
    private ChatMenuDialog emojiPicker;
    /**
     * The last value seen on each seat's emoji node. onMoveUpdate compares against it to skip
     * repeats, and encodeMove reads the local seat's entry.
     */
    private String lastMove1, lastMove2, lastMove3, lastMove4;
    private Handler popupHandler1, popupHandler2, popupHandler3, popupHandler4;
    private ChatCalloutDialog popup1, popup2, popup3, popup4;
    /**
     * Seat ids in lower case ("p1" to "p4") shown in each of the four avatar slots. showResult
     * sets them; they stay null until then, so taps and emoji popups have no target before the
     * result loads.
     */
    private String winnerTag1, winnerTag2;
    private String lostTag1, lostTag2;
    private ShopDialog shopDialog;
    /**
     * Per-player-key report flags, loaded from preferences in onViewCreated and written back whole
     * by setReported. An entry here overrides the comma-separated blacklist in isReported.
     */
    private Map<String, Boolean> reportedPlayers;
    private ParticleSystem confettiTopLeft, confettiTopRight, confettiBottomLeft, confettiBottomRight;

    /**
     * One listener serves all four emoji nodes; the snapshot key ("m1" to "m4") tells onMoveUpdate
     * which seat sent the value. Null values, such as a node that was never written, are ignored.
     */
    private ValueEventListener moveListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                String move = dataSnapshot.getValue(String.class);
                if (move != null) {
                    onMoveUpdate(move, dataSnapshot.getKey());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * Each of these tasks is posted for 3000 ms by the matching showPopup method, and the matching
     * dismissPopup method removes it again so a stale task cannot close a newer callout.
     */
    private Runnable dismissPopup1Task = new Runnable() {
        @Override
        public void run() {
            dismissPopup1();
        }
    };
    private Runnable dismissPopup2Task = new Runnable() {
        @Override
        public void run() {
            dismissPopup2();
        }
    };
    private Runnable dismissPopup3Task = new Runnable() {
        @Override
        public void run() {
            dismissPopup3();
        }
    };
    private Runnable dismissPopup4Task = new Runnable() {
        @Override
        public void run() {
            dismissPopup4();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gameover_teamup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading block stays visible and the result view hidden until showResult has the data
        // from the database.
        loadingBlock = view.findViewById(R.id.loadingBlock_gameOver);
        loadingBlock.setVisibility(View.VISIBLE);
        completeView = view.findViewById(R.id.completeView);
        completeView.setVisibility(View.GONE);
        rays = view.findViewById(R.id.rays);
        showLdbButton = view.findViewById(R.id.show_ldb_p);
        coinsWinnerText = (TextView) view.findViewById(R.id.coins_winner_4pGameOver);
        winTeamText = (TextView) view.findViewById(R.id.winTextP4);
        lostTeamNameText = (TextView) view.findViewById(R.id.lostTeamName);
        lostUser1NameText = (TextView) view.findViewById(R.id.lost_user_1_name);
        lostUser2NameText = (TextView) view.findViewById(R.id.lost_user_2_name);
        winner1Avatar = (ImageView) view.findViewById(R.id.winner1_dp);
        winner2Avatar = (ImageView) view.findViewById(R.id.winner2_dp);
        lostUser1Avatar = (ImageView) view.findViewById(R.id.lost_user_1_dp);
        lostUser2Avatar = (ImageView) view.findViewById(R.id.lost_user_2_dp);
        coinsText = (TextView) view.findViewById(R.id.coinsGameOver);
        shareButton = view.findViewById(R.id.share_gameover);
        view.findViewById(R.id.home_gameOver).setOnClickListener(this);
        shareButton.setOnClickListener(this);
        emojiBackground = view.findViewById(R.id.sendEmojiBg);
        emojiBackground.setOnClickListener(this);
        showLdbButton.setOnClickListener(this);
        winner1Avatar.setOnClickListener(this);
        winner2Avatar.setOnClickListener(this);
        lostUser1Avatar.setOnClickListener(this);
        lostUser2Avatar.setOnClickListener(this);
        Bundle args = getArguments();

        // The "data" argument is a JSON object carrying "playerId", "mathId" and "player_key_map";
        // the last is itself a JSON string of the saved match state.
        String lobbyString = args.getString("data");
        Log.d("###", " data "+lobbyString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(lobbyString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The map is created before parsing, so a malformed stored string leaves it empty rather
        // than null, and later lookups in isReported and setReported still work.
        try {
            String json = AppPreferences.getInstance().getMuteTobeChanged();
            Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
            reportedPlayers = new HashMap<>();
            if (json != null) {
                reportedPlayers.putAll(new Gson().<Map<String, Boolean>> fromJson(json, type));
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // A missing "playerId" becomes the empty string, so the case-insensitive comparisons below
        // simply fail; a missing "mathId" leaves matchId null, and loadGameOver then does nothing.
        playerId = jsonObject.optString("playerId", "");
        matchId = jsonObject.optString("mathId", null);
        lobbyString = jsonObject.optString("player_key_map", null);
        Log.d("###", " lobbyString "+lobbyString);
        // The flag is set only on a fresh creation and only for the ids "P1" and "P2". A fragment
        // recreated from saved state keeps it false, so showResult does not send the team record
        // again.
        if (savedInstanceState == null) {
            if (playerId.equalsIgnoreCase("P1")) {
                isTeamPlayer = true;

            }
            if (playerId.equalsIgnoreCase("P2")) {
                isTeamPlayer = true;
            }
        }

        // lobbyString is reused here for the saved match state. Without it no database is chosen
        // and the loading block stays on screen.
        if (lobbyString != null) {
            matchState = new Gson().fromJson(lobbyString, SavedGame.class);
            gameMode = matchState.getA();
            // A positive server id is used as text and anything else becomes "1". For example, S =
            // 5 gives "5", which initMatchDb formats into a database name, while S = 0 gives "1"
            // and selects the activity's main database.
            String uid = String.valueOf(matchState.getS() > 0 ? String.valueOf(matchState.getS()) : "1");
            initMatchDb(uid);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any confetti still running so the particle systems do not keep animating while
        // the screen is not visible.
        stopConfetti();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the state is saved, fragment transactions and dialog fragments would fail, so
        // goHome, openShop, showReportDialog and the player stats dialog check this flag before
        // acting.
        resumed = false;
    }

    @Override
    public void onClick(View v) {
        // Every clickable view shares this handler; the avatar cases pass the seat id stored in
        // that slot's tag, which stays null until showResult runs.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.coinsParent_gameOver:
                openShop();
                break;
            case R.id.home_gameOver:
                goHome();
                break;
            case R.id.winner1_dp:
                onPlayerClicked(winnerTag1);
                break;
            case R.id.winner2_dp:
                onPlayerClicked(winnerTag2);
                break;
            case R.id.lost_user_1_dp:
                onPlayerClicked(lostTag1);
                break;
            case R.id.lost_user_2_dp:
                onPlayerClicked(lostTag2);
                break;
            case R.id.sendEmojiBg:
                openEmojiPicker();
                break;
            case R.id.share_gameover:
                shareWin();
                break;
            case R.id.show_ldb_p:
                showLeaderboard();
                break;
        }
    }

    public void goHome() {
        // The pop runs only while attached and resumed, because popping the back stack after
        // onSaveInstanceState throws.
        if (getActivity() != null && isAdded() && resumed) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("teamupModeScreen");
            if (f != null && f instanceof TeamUpRoomFragment) {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is
                // removed as well as everything above it. When no team-up room fragment is
                // present, the multiplayer entry is popped instead.
                getActivity().getSupportFragmentManager().popBackStack("teamupModeScreen", 1);
            } else {
                getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", 1);
            }
        }
    }

    private void shareWin() {
        // coinsWon is 0 until showResult reads the winner's coins, so sharing does nothing before
        // the result loads or when the prize is zero.
        if (getContext() != null && coinsWon > 0) {
            String winText = "I won! I won!!! \nI won and earned " + coinsWon + " coins. Play #LudoSuperStar with me. Let see who wins this time. ;)\nhttps://invite.example/invite";
            LudoUtils.shareText(getActivity(), winText, "GameOver");
        }

    }

    private void openShop() {
        try {
            // The activity is cast to MainActivity to ask whether the shop may open; any
            // exception, including a failed cast, is caught and printed.
            if (getActivity() != null && ((MainActivity) getActivity()).isShopAvailable()) {
                if (getContext() != null && isAdded() && resumed) {
                    // Any earlier shop dialog is closed first so that only one instance is ever
                    // tracked in shopDialog.
                    dismissShop();
                    shopDialog = new ShopDialog();
                    shopDialog.show(getChildFragmentManager(), "shopDialog");
                    AnalyticsLogger.logStartCheckout2();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissShop() {
        if (shopDialog != null) {
            if (shopDialog.isVisible()) {
                shopDialog.dismiss();
            }
            shopDialog = null;
        }
    }

    /**
     * Chooses the database that holds the match and starts the one-time result read. The ids "3",
     * "4" and "7" map to their own named resource strings, any other id except "1" is formatted
     * into the game_db_instance resource, and null, empty or "1" use the activity's main database.
     */
    private void initMatchDb(String dbuUid) {
        if (dbuUid != null && !dbuUid.isEmpty() && !dbuUid.equals("1")) {
            if (dbuUid.equals("3")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
                // The dedicated instances are brought online here because onDestroy takes them
                // offline, and a later screen may find them offline.
                db.getDatabase().goOnline();
                loadGameOver(matchId, db, true);
            } else if (dbuUid.equals("4")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
                db.getDatabase().goOnline();
                loadGameOver(matchId, db, true);
            } else if (dbuUid.equals("7")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
                db.getDatabase().goOnline();
                loadGameOver(matchId, db, true);
            } else {
                String dbName = LudoApp.getAppContext().getString(R.string.game_db_instance, dbuUid);
                DatabaseReference db = FirebaseDatabase.getInstance(dbName).getReference();
                db.getDatabase().goOnline();
                loadGameOver(matchId, db, true);
            }
        } else {
            if (getActivity() != null) {
                // The main database is shared with the activity, so it is passed with disconnect
                // set to false and a failed read will not take it offline.
                DatabaseReference db = ((MainActivity) getActivity()).getDatabaseReference();
                loadGameOver(matchId, db, false);
            }
        }
    }

    /**
     * Reads the match's "O" node once and, on success, fills the shared result fields and drives
     * the rest of the screen. disconnect says whether db is a dedicated instance that may be taken
     * offline if the read fails.
     */
    private void loadGameOver(final String matchId, final DatabaseReference db, final boolean disconnect) {
        Log.d("###", "game over for matchId : "+matchId);
        if (matchId != null && !matchId.isEmpty() && db != null) {
            // A single-value read, not a continuing listener, so the result is shown once and
            // later changes to this node are not tracked.
            db.child("G").child(matchId).child("O").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // The callback can arrive after the fragment has been detached; getString
                        // and the views used by showResult need an attached fragment.
                        if (getContext() != null && isAdded()) {
                            Log.d("###", "game over matchData : "+dataSnapshot.toString());
                            MatchSnapshot snap = dataSnapshot.getValue(MatchSnapshot.class);
                            if (snap != null) {
                                Log.e("match moves", "" + snap);
                                winnerInfo = snap.getW();

                                // matchData and lobbyData are set from the same getU() value, so
                                // the lobby-based branches of getPlayerInfo and the stats in
                                // buildPlayerStats read the same object.
                                matchData = snap.getU();
                                playerKey1 = snap.getU1();
                                playerKey2 = snap.getU2();
                                playerKey3 = snap.getU3();
                                playerKey4 = snap.getU4();
                                lobbyData = snap.getU();
                            }

                            // The order matters: showResult sets the avatar tags before any emoji
                            // arrive. If listeners fired first, onMoveUpdate would record the
                            // values in lastMove, find no avatar slot, and never show them.
                            showResult();
                            attachDbListeners();

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only a dedicated game database is taken offline on failure; the shared main
                    // database passed with disconnect false stays connected.
                    if (disconnect) {
                        db.getDatabase().goOffline();
                    }
                }
            });
        }
    }

    private void showResult() {
        // The local profile supplies the avatar and name for any seat whose saved avatar is null,
        // which in mode 0 is taken to be the local player's own seat.
        PlayerProfile profile = AppPreferences.getInstance().getUserData();

        //show result
        if (winnerInfo.getW1().equalsIgnoreCase(playerId) || winnerInfo.getW2().equalsIgnoreCase(playerId)) {
            // If the local id matches either winner the labels read team A won and team B lost;
            // otherwise they are swapped and the share button is hidden, since shareWin is only
            // meant for a win.
            teamWinText = getString(R.string.team_wins, "A");
            teamLostText = getString(R.string.team_lost, "B");
        } else {
            if (shareButton != null) {
                shareButton.setVisibility(View.GONE);
            }
            teamWinText = getString(R.string.team_wins, "B");
            teamLostText = getString(R.string.team_lost, "A");
        }
        // The coins shown and shared are the first winner's amount, C1, whichever seat that is.
        coinsWon = winnerInfo.getC1();
        // The seat of the first winner picks the layout. For example W1 = "P2" fails both tests,
        // so seats 2 and 4 fill the winner slots and seats 1 and 3 the loser slots; W1 = "P1" or
        // "P3" gives the opposite.
        if (!winnerInfo.getW1().equalsIgnoreCase("P1") && !winnerInfo.getW1().equalsIgnoreCase("P3")) {
            // Mode 0 reads avatars and names from the saved match state and falls back to the
            // local profile when a seat's avatar is null.
            if (matchState.getA() == 0) {
                if (matchState.getAv2() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, matchState.getAv2());
                } else {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, profile.getA());
                }
                if (matchState.getAv4() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, matchState.getAv4());
                } else {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, profile.getA());
                }
                if (matchState.getAv1() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, matchState.getAv1());
                    lostUser1NameText.setText("" + matchState.getN1());
                } else {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, profile.getA());
                    lostUser1NameText.setText("" + profile.getN());
                }
                if (matchState.getAv3() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, matchState.getAv3());
                    lostUser2NameText.setText("" + matchState.getN3());
                } else {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, profile.getA());
                    lostUser2NameText.setText("" + profile.getN());
                }
            } else {
                // Other modes read from the downloaded match data with no fallback; a seat with a
                // null avatar keeps whatever the layout already shows, name included.
                if (matchData.getAv2() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, matchData.getAv2());
                }
                if (matchData.getAv4() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, matchData.getAv4());
                }
                if (matchData.getAv1() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, matchData.getAv1());
                    lostUser1NameText.setText("" + matchData.getN1());
                }
                if (matchData.getAv3() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, matchData.getAv3());
                    lostUser2NameText.setText("" + matchData.getN3());
                }
            }
            // These tags must match the slots filled above, because taps and emoji popups look up
            // a seat through them.
            winnerTag1 = "p2";
            winnerTag2 = "p4";
            lostTag1 = "p1";
            lostTag2 = "p3";
        } else {
            if (matchState.getA() == 0) {
                if (matchState.getAv1() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, matchState.getAv1());
                } else {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, profile.getA());
                }
                if (matchState.getAv3() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, matchState.getAv3());
                } else {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, profile.getA());
                }
                if (matchState.getAv2() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, matchState.getAv2());
                    lostUser1NameText.setText("" + matchState.getN2());
                } else {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, profile.getA());
                    lostUser1NameText.setText("" + profile.getN());
                }
                if (matchState.getAv4() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, matchState.getAv4());
                    lostUser2NameText.setText("" + matchState.getN4());
                } else {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, profile.getA());
                    lostUser2NameText.setText("" + profile.getN());
                }
            } else {
                if (matchData.getAv1() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner1Avatar, matchData.getAv1());
                }
                if (matchData.getAv3() != null) {
                    GameImageUtils.loadAvatar(getContext(), winner2Avatar, matchData.getAv3());
                }
                if (matchData.getAv2() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser1Avatar, matchData.getAv2());
                    lostUser1NameText.setText("" + matchData.getN2());
                }
                if (matchData.getAv4() != null) {
                    GameImageUtils.loadAvatar(getContext(), lostUser2Avatar, matchData.getAv4());
                    lostUser2NameText.setText("" + matchData.getN4());
                }
            }
            winnerTag1 = "p1";
            winnerTag2 = "p3";
            lostTag1 = "p2";
            lostTag2 = "p4";
        }

        // The coin text, team labels and wallet balance are set before the loading block is
        // hidden, so the result view never appears half filled.
        coinsWinnerText.setText(" " + coinsWon);
        lostTeamNameText.setText("" + teamLostText);
        winTeamText.setText("" + teamWinText);
        showCoins();
        // The leaderboard button appears only when the stored leaderboard flag is positive; the
        // same flag gates sendTeamRecord below.
        if (AppPreferences.getInstance().getLeaderBoardActive() > 0) {
            showLdbButton.setVisibility(View.VISIBLE);
        }
        loadingBlock.setVisibility(View.GONE);
        completeView.setVisibility(View.VISIBLE);
        spinRays(rays);
        // The confetti start is posted to the rays view's queue so it runs after layout, when the
        // view has a place on screen to emit from. Any failure is caught so it cannot break the
        // result screen.
        rays.post(() -> {
            try {
                startConfetti(rays);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Only a fresh creation for "P1" or "P2" sends a team record, and only while the
        // leaderboard is active; sendTeamRecord further checks that the local player won.
        if (isTeamPlayer) {
            if (AppPreferences.getInstance().getLeaderBoardActive() > 0) {
                sendTeamRecord();
            }
        }
    }

    private void showCoins() {
        // Shows the local wallet from stored stats, compacted by LudoUtils with spaces removed;
        // with no stored stats it shows 0.
        Account stats = AppPreferences.getInstance().getUserStats();
        if (stats != null) {
            String amount = LudoUtils.formatCompactNumber(stats.getC(), 10000L)
                    .replace(" ", "");
            coinsText.setText(amount);
        } else {
            coinsText.setText(String.valueOf(0));
        }
    }

    private void spinRays(View view) {
        // One full turn about the view's center every 20000 ms, repeated without end until the
        // view goes away.
        GameImageUtils.rotateView(view, 0.0F, 360.0F, .5f, .5f, 20000, Animation.INFINITE);
    }

    /**
     * Starts four identical one-shot bursts from the same view, each allowing up to 37 star
     * particles living 2000 ms, with 12 emitted. The systems are kept in fields so stopConfetti
     * can cancel them.
     */
    private void startConfetti(View viewGroup) {
        confettiTopLeft = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiTopLeft.setScaleRange(.1f, .8f);
        confettiTopLeft.setSpeedRange(.1f, .55f);
        confettiTopLeft.setRotationSpeedRange(90.0F, 180.0F);
        confettiTopLeft.setFadeOut(100L, new AccelerateInterpolator());
        confettiTopLeft.oneShot(viewGroup, 12);

        confettiTopRight = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiTopRight.setScaleRange(.1f, .8f);
        confettiTopRight.setSpeedRange(.1f, .55f);
        confettiTopRight.setRotationSpeedRange(90.0F, 180.0F);
        confettiTopRight.setFadeOut(100L, new AccelerateInterpolator());
        confettiTopRight.oneShot(viewGroup, 12);

        confettiBottomLeft = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiBottomLeft.setScaleRange(.1f, .8f);
        confettiBottomLeft.setSpeedRange(.1f, .55f);
        confettiBottomLeft.setRotationSpeedRange(90.0F, 180.0F);
        confettiBottomLeft.setFadeOut(100L, new AccelerateInterpolator());
        confettiBottomLeft.oneShot(viewGroup, 12);

        confettiBottomRight = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiBottomRight.setScaleRange(.1f, .8f);
        confettiBottomRight.setSpeedRange(.1f, .55f);
        confettiBottomRight.setRotationSpeedRange(90.0F, 180.0F);
        confettiBottomRight.setFadeOut(100L, new AccelerateInterpolator());
        confettiBottomRight.oneShot(viewGroup, 12);
    }

    private void stopConfetti() {
        // Each system is checked for null because onStop can run before showResult has started any
        // confetti.
        if (confettiTopLeft != null) {
            confettiTopLeft.cancel();
        }
        if (confettiTopRight != null) {
            confettiTopRight.cancel();
        }
        if (confettiBottomLeft != null) {
            confettiBottomLeft.cancel();
        }
        if (confettiBottomRight != null) {
            confettiBottomRight.cancel();
        }
    }

    /**
     * Records the local player's winning team for the team leaderboard; a losing player sends
     * nothing. The team's two seats are seats 1 and 3 when W1 is "P1" or "P3", otherwise seats 2
     * and 4.
     */
    private void sendTeamRecord() {
        if (winnerInfo.getW1().equalsIgnoreCase(playerId) || winnerInfo.getW2().equalsIgnoreCase(playerId)) {
            // The loading block covers the screen until the request's callback hides it, on
            // success or on error.
            loadingBlock.setVisibility(View.VISIBLE);
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            JsonObject object = new JsonObject();

            String teamId;
            boolean interchange = false;

            String otherPlayerId, otherPlayerName;
            String selfId, selfName;

            if (winnerInfo.getW1().equalsIgnoreCase("P1") || winnerInfo.getW1().equalsIgnoreCase("P3")) {
                // The team id puts the larger key first so the same pair of players always gets
                // the same id. For keys "b" on seat 1 and "a" on seat 3, "b".compareTo("a") > 0
                // gives "b#a" with interchange true; with the keys swapped between seats it is
                // "b#a" again.
                if (playerKey1.compareTo(playerKey3) > 0) {
                    teamId = playerKey1 + "#" + playerKey3;
                    interchange = true;
                } else {
                    teamId = playerKey3 + "#" + playerKey1;
                }

                // interchange keeps name1 and avtaar1 on the seat whose key comes first in the
                // team id, and name2 and avtaar2 on the other; when keys are equal, compareTo is 0
                // and the second seat's key comes first.
                if (interchange) {
                    // In every branch a seat with a null saved avatar is filled from the local
                    // profile's avatar and name.
                    if (matchState.getAv1() != null) {
                        otherPlayerId = matchState.getAv1();
                        otherPlayerName = matchState.getN1();
                    } else {
                        otherPlayerId = profile.getA();
                        otherPlayerName = profile.getN();
                    }
                    if (matchState.getAv3() != null) {
                        selfId = matchState.getAv3();
                        selfName = matchState.getN3();
                    } else {
                        selfId = profile.getA();
                        selfName = profile.getN();
                    }
                } else {
                    if (matchState.getAv3() != null) {
                        otherPlayerId = matchState.getAv3();
                        otherPlayerName = matchState.getN3();
                    } else {
                        otherPlayerId = profile.getA();
                        otherPlayerName = profile.getN();
                    }
                    if (matchState.getAv1() != null) {
                        selfId = matchState.getAv1();
                        selfName = matchState.getN1();
                    } else {
                        selfId = profile.getA();
                        selfName = profile.getN();
                    }
                }
            } else {
                if (playerKey2.compareTo(playerKey4) > 0) {
                    teamId = playerKey2 + "#" + playerKey4;
                    interchange = true;
                } else {
                    teamId = playerKey4 + "#" + playerKey2;
                }

                if (interchange) {
                    if (matchState.getAv2() != null) {
                        otherPlayerId = matchState.getAv2();
                        otherPlayerName = matchState.getN2();
                    } else {
                        otherPlayerId = profile.getA();
                        otherPlayerName = profile.getN();
                    }
                    if (matchState.getAv4() != null) {
                        selfId = matchState.getAv4();
                        selfName = matchState.getN4();
                    } else {
                        selfId = profile.getA();
                        selfName = profile.getN();
                    }
                } else {
                    if (matchState.getAv4() != null) {
                        otherPlayerId = matchState.getAv4();
                        otherPlayerName = matchState.getN4();
                    } else {
                        otherPlayerId = profile.getA();
                        otherPlayerName = profile.getN();
                    }
                    if (matchState.getAv2() != null) {
                        selfId = matchState.getAv2();
                        selfName = matchState.getN2();
                    } else {
                        selfId = profile.getA();
                        selfName = profile.getN();
                    }
                }
            }

            // The two avatar and name pairs come from the saved match state in all modes, unlike
            // showResult, which uses match data outside mode 0.
            object.addProperty("teamId", teamId);
            object.addProperty("name1", otherPlayerName);
            object.addProperty("avtaar1", otherPlayerId);
            object.addProperty("name2", selfName);
            object.addProperty("avtaar2", selfId);

            saveTeamLeaderboard(object);
        }
    }

    /**
     * Appends the record to a queue kept as a JSON array string in preferences and sends the whole
     * queue. The queue is cleared only when the server answers status true, so records from failed
     * sends are resent with the next one.
     */
    private void saveTeamLeaderboard(JsonObject teamData) {
        JsonArray jsonArray;
        if (AppPreferences.getInstance().getAnyDataPendingForLdb() != null) {
            jsonArray = new Gson().fromJson(AppPreferences.getInstance().getAnyDataPendingForLdb(), JsonArray.class);
        } else {
            jsonArray = new JsonArray();
        }
        // The new record is saved to preferences before the request starts, so it survives even if
        // the request never completes.
        jsonArray.add(teamData);
        AppPreferences.getInstance().setAnyDataPendingForLdb(jsonArray.toString());
        Log.v("jsonArray==>", "" + jsonArray);
        JsonObject object = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("call", "update_team_ldb");
        header.addProperty("versionName", "9.20");
        object.add("header", header);
        JsonObject list = new JsonObject();
        list.add("list", jsonArray);
        object.add("data", list);

        String jsonBody = new Gson().toJson(object);
        // The SHA-1 hex of the exact body string goes with it in the payload's msd field; the body
        // must not change after this line or the hash no longer matches.
        String msg = LudoUtils.sha1Hex(jsonBody);

        ResponsePayload payload = new ResponsePayload();
        payload.setJson(jsonBody);
        payload.setMsd(msg);

        ApiClient apiClient = new ApiClient();
        apiClient.setCompressBody(false);
        apiClient.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // This callback uses loadingBlock even if the view has since been destroyed.
                loadingBlock.setVisibility(View.GONE);
                if (result != null) {
                    // The result is cast to org.json JSONObject; a missing or non-boolean "status"
                    // throws JSONException, which is caught and leaves the queue pending.
                    JSONObject object = (JSONObject) result;
                    try {
                        if (object.getBoolean("status")) {
                            AppPreferences.getInstance().setAnyDataPendingForLdb(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(String reason) {
                loadingBlock.setVisibility(View.GONE);
                // Errors are only logged, and only in debug mode; the queued records stay in
                // preferences for the next send.
                if (AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "reason: " + reason);
                }
            }
        });
        String json = new Gson().toJson(payload);
        apiClient.requestWrapped("update_team_ldb", getString(R.string.temaLdbService), json);
    }

    private void showLeaderboard() {
        try {
            if (getActivity() != null && getContext() != null) {
                // Closes any previous leaderboard dialog so only one is tracked and shown at a
                // time.
                dismissLeaderboard();
                leaderboardDialog = new WhatsNewWebDialog(getContext(), 3);
                leaderboardDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLeaderboard() {
        if (getContext() != null) {
            if (leaderboardDialog != null) {
                if (leaderboardDialog.isShowing()) {
                    leaderboardDialog.dismiss();
                }
                leaderboardDialog = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            detachListeners();
            releaseResources();
            // The dedicated game database is taken offline when the server id is not "1".
            // getGameDb brings the instance online first and returns it, and it is then switched
            // off.
            if (matchState != null && !"1".equals(String.valueOf(matchState.getS()))) {
                DatabaseReference gameRealTimeDb = getGameDb(matchState.getS() > 0 ? String.valueOf(matchState.getS()) : "1");
                if (gameRealTimeDb != null) {
                    gameRealTimeDb.getDatabase().goOffline();
                }
            }
            // The activity's main database is switched back online in case a failed read or an
            // earlier screen left it offline.
            if (getActivity() != null) {
                DatabaseReference db;
                db = ((MainActivity) getActivity()).getDatabaseReference();
                db.getDatabase().goOnline();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the shared listener from each stored node and clears the reference, so a second call
     * does nothing and attachDbListeners can run again without doubling listeners.
     */
    private void detachListeners() {
        if (moveRef1 != null) {
            moveRef1.removeEventListener(moveListener);
            moveRef1 = null;
        }
        if (moveRef2 != null) {
            moveRef2.removeEventListener(moveListener);
            moveRef2 = null;
        }
        if (moveRef3 != null) {
            moveRef3.removeEventListener(moveListener);
            moveRef3 = null;
        }
        if (moveRef4 != null) {
            moveRef4.removeEventListener(moveListener);
            moveRef4 = null;
        }
    }

    private void releaseResources() {
    }

    /**
     * Starts watching the four per-seat emoji nodes under the match's "GOC" node. It needs the
     * saved state's match id and runs after showResult has set the avatar tags.
     */
    private void attachDbListeners() {
        if (matchState != null && matchState.getId() != null) {
            // Detaching first keeps each node to one registration of the shared listener even if
            // this method runs again.
            detachListeners();
            DatabaseReference gameRealTimeDb = getGameDb(matchState.getS() > 0 ? String.valueOf(matchState.getS()) : "1");
            if (gameRealTimeDb != null) {
                moveRef1 = gameRealTimeDb.child("G").child(matchState.getId()).child("GOC").child("m1");
                moveRef2 = gameRealTimeDb.child("G").child(matchState.getId()).child("GOC").child("m2");
                moveRef3 = gameRealTimeDb.child("G").child(matchState.getId()).child("GOC").child("m3");
                moveRef4 = gameRealTimeDb.child("G").child(matchState.getId()).child("GOC").child("m4");

                // Adding a value listener makes each node report its current value at once, so an
                // emoji already present when the screen opens is shown one time.
                moveRef1.addValueEventListener(moveListener);
                moveRef2.addValueEventListener(moveListener);
                moveRef3.addValueEventListener(moveListener);
                moveRef4.addValueEventListener(moveListener);
            }
        }
    }

    /**
     * Handles a value from one seat's emoji node: it is shown only if it differs from the last
     * value seen for that seat. The value is stored before showing, so a value that fails to
     * display is not retried.
     */
    private void onMoveUpdate(String move, String key) {
        try {
            if (getActivity() != null) {
                String playerId = moveToPlayer(key);
                String oldMove = getMove(playerId);
                if (!move.equals(oldMove)) {
                    storeMove(move, key);
                    switch (key) {
                        case "m1":
                            // The part before "~" is the emoji id: "smile~" and "smile" both show
                            // "smile". The suffix only makes a repeated choice look like a new
                            // value to the database.
                            showEmojiOnPlayer1(move.split("~")[0]);
                            break;
                        case "m2":
                            showEmojiOnPlayer2(move.split("~")[0]);
                            break;
                        case "m3":
                            showEmojiOnPlayer3(move.split("~")[0]);
                            break;
                        case "m4":
                            showEmojiOnPlayer4(move.split("~")[0]);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds which of the four avatar slots shows seat 1 through the tags that showResult set;
     * before that all tags are null and nothing is shown. The three methods below do the same for
     * seats 2 to 4.
     */
    private void showEmojiOnPlayer1(String emojiId) {
        ImageView anchorView = null;
        if (winnerTag1 != null && winnerTag1.equals("p1")) {
            anchorView = winner1Avatar;
        } else if (winnerTag2 != null && winnerTag2.equals("p1")) {
            anchorView = winner2Avatar;
        } else if (lostTag1 != null && lostTag1.equals("p1")) {
            anchorView = lostUser1Avatar;
        } else if (lostTag2 != null && lostTag2.equals("p1")) {
            anchorView = lostUser2Avatar;
        }

        if (anchorView != null) {
            showPopup1(anchorView, emojiId);
        }
    }

    private void showEmojiOnPlayer2(String emojiId) {
        ImageView anchorView = null;
        if (winnerTag1 != null && winnerTag1.equals("p2")) {
            anchorView = winner1Avatar;
        } else if (winnerTag2 != null && winnerTag2.equals("p2")) {
            anchorView = winner2Avatar;
        } else if (lostTag1 != null && lostTag1.equals("p2")) {
            anchorView = lostUser1Avatar;
        } else if (lostTag2 != null && lostTag2.equals("p2")) {
            anchorView = lostUser2Avatar;
        }
        if (anchorView != null) {
            showPopup2(anchorView, emojiId);
        }
    }

    private void showEmojiOnPlayer3(String emojiId) {
        ImageView anchorView = null;
        if (winnerTag1 != null && winnerTag1.equals("p3")) {
            anchorView = winner1Avatar;
        } else if (winnerTag2 != null && winnerTag2.equals("p3")) {
            anchorView = winner2Avatar;
        } else if (lostTag1 != null && lostTag1.equals("p3")) {
            anchorView = lostUser1Avatar;
        } else if (lostTag2 != null && lostTag2.equals("p3")) {
            anchorView = lostUser2Avatar;
        }
        if (anchorView != null) {
            showPopup3(anchorView, emojiId);
        }
    }

    private void showEmojiOnPlayer4(String emojiId) {
        ImageView anchorView = null;
        if (winnerTag1 != null && winnerTag1.equals("p4")) {
            anchorView = winner1Avatar;
        } else if (winnerTag2 != null && winnerTag2.equals("p4")) {
            anchorView = winner2Avatar;
        } else if (lostTag1 != null && lostTag1.equals("p4")) {
            anchorView = lostUser1Avatar;
        } else if (lostTag2 != null && lostTag2.equals("p4")) {
            anchorView = lostUser2Avatar;
        }
        if (anchorView != null) {
            showPopup4(anchorView, emojiId);
        }
    }

    /**
     * Shows the emoji as a callout over the avatar, plays a swoosh, and closes it after 3000 ms.
     * Any earlier callout for the same seat is closed first along with its pending timer.
     */
    private void showPopup1(View anchorView, String msg) {
        try {
            dismissPopup1();
            popup1 = new ChatCalloutDialog(getContext(), anchorView, false);
            popup1.setMessageText(msg);
            // Only seat 1's callout clears its context and field when cancelled; the other seats
            // rely on their timed dismiss.
            popup1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        popup1.clearContext();
                        popup1 = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            popup1.show();

            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }

            // A fresh handler is used each time; dismissPopup1 removes the pending task from it
            // and clears it before a new callout is made.
            popupHandler1 = new Handler();
            popupHandler1.postDelayed(dismissPopup1Task, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showPopup1 for seat 2, with its own callout, handler and dismiss task, so
     * popups for different seats are independent.
     */
    private void showPopup2(View anchorView, String msg) {
        try {
            dismissPopup2();
            popup2 = new ChatCalloutDialog(getContext(), anchorView, false);
            popup2.setMessageText(msg);
            popup2.show();

            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }

            popupHandler2 = new Handler();
            popupHandler2.postDelayed(dismissPopup2Task, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopup3(View anchorView, String msg) {
        try {
            dismissPopup3();
            popup3 = new ChatCalloutDialog(getContext(), anchorView, false);
            popup3.setMessageText(msg);
            popup3.show();

            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }

            popupHandler3 = new Handler();
            popupHandler3.postDelayed(dismissPopup3Task, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopup4(View anchorView, String msg) {
        try {
            dismissPopup4();
            popup4 = new ChatCalloutDialog(getContext(), anchorView, false);
            popup4.setMessageText(msg);
            popup4.show();

            if (getContext() != null) {
                SoundManager.getInstance().playSwoosh(getContext());
            }

            popupHandler4 = new Handler();
            popupHandler4.postDelayed(dismissPopup4Task, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes seat 1's callout if it is showing and cancels its pending auto-dismiss. It is called
     * by its own timer task, so the handler may already be idle. The three methods below do the
     * same for seats 2 to 4.
     */
    private void dismissPopup1() {
        try {
            if (popup1 != null) {
                if (popup1.isShowing()) {
                    popup1.dismiss();
                }
                popup1 = null;
            }
            if (popupHandler1 != null) {
                popupHandler1.removeCallbacks(dismissPopup1Task);
                popupHandler1 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPopup2() {
        try {
            if (popup2 != null) {
                if (popup2.isShowing()) {
                    popup2.dismiss();
                }
                popup2 = null;
            }
            if (popupHandler2 != null) {
                popupHandler2.removeCallbacks(dismissPopup2Task);
                popupHandler2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPopup3() {
        try {
            if (popup3 != null) {
                if (popup3.isShowing()) {
                    popup3.dismiss();
                }
                popup3 = null;
            }
            if (popupHandler3 != null) {
                popupHandler3.removeCallbacks(dismissPopup3Task);
                popupHandler3 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissPopup4() {
        try {
            if (popup4 != null) {
                if (popup4.isShowing()) {
                    popup4.dismiss();
                }
                popup4 = null;
            }
            if (popupHandler4 != null) {
                popupHandler4.removeCallbacks(dismissPopup4Task);
                popupHandler4 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the local player's emoji choice to its own seat's node; the listener then shows it
     * here and on the other players' screens. Unknown seat ids fall back to "m1".
     */
    private void saveEmojiMove(String playerId, String emojiId) {
        if (matchState != null) {
            DatabaseReference gameRealTimeDb = getGameDb(matchState.getS() > 0 ? String.valueOf(matchState.getS()) : "1");
            String value = encodeMove(emojiId);
            String moveRefName;
            switch (playerId) {
                case "p1":
                    moveRefName = "m1";
                    break;
                case "p2":
                    moveRefName = "m2";
                    break;
                case "p3":
                    moveRefName = "m3";
                    break;
                case "p4":
                    moveRefName = "m4";
                    break;
                default:
                    moveRefName = "m1";
            }
            if (gameRealTimeDb != null) {
                // The match id comes from the saved state, the same id attachDbListeners listens
                // under, so a write lands on a node this screen watches.
                gameRealTimeDb.child("G").child(matchState.getId()).child("GOC")
                        .child(moveRefName).setValue(value);
            }
        }
    }

    /**
     * Keys other than "m1" to "m4" store nothing.
     */
    private void storeMove(String move, String key) {
        switch (key) {
            case "m1":
                lastMove1 = move;
                break;
            case "m2":
                lastMove2 = move;
                break;
            case "m3":
                lastMove3 = move;
                break;
            case "m4":
                lastMove4 = move;
                break;
        }
    }

    /**
     * Unknown seat ids return null, which onMoveUpdate treats as "nothing seen yet".
     */
    private String getMove(String playerId) {
        switch (playerId) {
            case "p1":
                return lastMove1;
            case "p2":
                return lastMove2;
            case "p3":
                return lastMove3;
            case "p4":
                return lastMove4;
            default:
                return null;
        }
    }

    // A repeated emoji gets a "~" suffix so the database value changes and listeners fire again
    private String encodeMove(String emojiId) {
        // Example: if the seat's last value is "7" and "7" is picked again, "7~" is written;
        // picking "7" once more, after "7~", writes "7". Choices alternate so every repeat changes
        // the node. A different emoji is written plain.
        if (matchState != null) {
            String oldMove = getMove(matchState.getW());
            if (oldMove == null) {
                return emojiId;
            } else if (oldMove.contains("~")) {
                return emojiId;
            } else {
                if (emojiId.equals(oldMove)) {
                    return emojiId + "~";
                } else {
                    return emojiId;
                }
            }
        } else {
            return emojiId;
        }
    }

    /**
     * Maps an emoji node key to its lower-case seat id; any other key gives null.
     */
    private String moveToPlayer(String key) {
        switch (key) {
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
     * Opens the emoji picker over its background view; a choice is written for the local seat and
     * the picker is then closed.
     */
    private void openEmojiPicker() {
        if (getContext() != null) {
            dismissEmojiPicker();
            emojiPicker = new ChatMenuDialog(getContext(), emojiBackground);
            emojiPicker.setListener(new ChatMenuDialog.ChatMenuListener() {
                @Override
                public void onItemSelected(String str) {
                    String playerId = null;
                    if (matchState != null) {
                        // The local seat id comes from the saved state's W field. If it is missing
                        // or empty, the choice is dropped and the picker just closes.
                        playerId = matchState.getW();
                    }
                    if (playerId != null && !playerId.isEmpty()) {
                        saveEmojiMove(playerId, str);
                    }
                    dismissEmojiPicker();
                }
            });
            emojiPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissEmojiPicker();
                }
            });
            emojiPicker.show();
        }
    }

    private void dismissEmojiPicker() {
        if (emojiPicker != null) {
            if (emojiPicker.isShowing()) {
                emojiPicker.dismiss();
            }
            emojiPicker = null;
        }
    }

    /**
     * Same routing as initMatchDb but returns the reference: "3", "4" and "7" map to their named
     * resources, other ids except "1" are formatted into the game_db_instance resource, and null,
     * empty or "1" return the main database, or null without an activity. Dedicated instances are
     * switched online on each call.
     */
    private DatabaseReference getGameDb(String dbId) {
        if (dbId != null && !dbId.isEmpty() && !dbId.equals("1")) {
            if (dbId.equals("3")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
                db.getDatabase().goOnline();
                return db;
            } else if (dbId.equals("4")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
                db.getDatabase().goOnline();
                return db;
            } else if (dbId.equals("7")) {
                DatabaseReference db = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_7)).getReference();
                db.getDatabase().goOnline();
                return db;
            } else {
                String dbName = LudoApp.getAppContext().getString(R.string.game_db_instance, dbId);
                DatabaseReference db = FirebaseDatabase.getInstance(dbName).getReference();
                db.getDatabase().goOnline();
                return db;
            }
        } else {
            if (getActivity() != null) {
                return ((MainActivity) getActivity()).getDatabaseReference();
            } else {
                return null;
            }
        }
    }

    /**
     * Opens the stats dialog for the seat shown in a tapped avatar slot. It needs both per-seat
     * stats and display info; if either is null, nothing opens.
     */
    private void onPlayerClicked(String playerId) {
        if (matchState != null && playerId != null && !playerId.isEmpty()) {
            Account stats = buildPlayerStats(playerId);
            String[] info = getPlayerInfo(playerId);
            String playerKey = getPlayerKey(playerId);
            if (stats != null && info != null) {
                boolean reported = isReported(playerId);
                boolean isFriend = FriendManager.getInstance().isFriend(playerKey);
                boolean isFacebookFriend = FriendManager.getInstance().isFacebookFriend(playerKey);
                // Seat flag G equal to 1 enables friend requests. When it is disabled and the
                // tapped seat is not the local one, the dialog receives 1 instead of 0.
                boolean friendRequestEnabled = (matchState.getG() == 1) ? true : false;
                // The fourth info entry is present only for other seats; defaultPlayerInfo returns
                // three entries, so the local seat gets "0".
                String winCount = String.valueOf((info.length > 3) ? info[3] : 0);
                // info holds avatar, name, country and a per-seat value, in that order; an empty
                // country is passed as null.
                if (getActivity() != null && getContext() != null && isAdded() && resumed) {
                    ((MainActivity) getActivity()).getSoundController().showPlayerStats(info[0], info[1],
                            (info[2] == null || info[2].isEmpty()) ? null : info[2],
                            stats, false, !friendRequestEnabled && !playerId.equals(matchState.getW()) ? 1 : 0,
                            reported, isFriend, isFacebookFriend, !playerId.equals(matchState.getW()), new PlayerStatsDialog.StatsActionListener() {
                                @Override
                                public void onProfileClick() {
                                }

                                @Override
                                public void onChatClick(int id) {
                                    if (getActivity() != null && getContext() != null) {
                                        // Action 0 asks to report the player; any other action
                                        // clears the mute flag for that player's key. The stats
                                        // dialog closes after either choice.
                                        if (id == 0) {
                                            showReportDialog(playerId);
                                        } else {
                                            setReported(getPlayerKey(playerId), false);
                                        }
                                        PlayerStatsDialog statsDialog = ((MainActivity) getActivity()).getSoundController();
                                        if (statsDialog != null) {
                                            statsDialog.dismissStatsDialog();
                                        }
                                    }
                                }

                                @Override
                                public void onBuddyClick(int id) {
                                    if (getActivity() != null && getContext() != null) {
                                        // Action 0 asks to confirm unfriending, which needs the
                                        // local uid; any other action sends a friend request
                                        // through sendGiftToPlayer. The stats dialog closes after
                                        // either choice.
                                        if (id == 0) {
                                            String ident = ((MainActivity) getActivity()).getUid();
                                            if (ident != null) {
                                                FriendManager.getInstance().confirmUnfriend(getContext(), playerKey,
                                                        ident, (ActionCallback) null);
                                            }
                                        } else {
                                            sendGiftToPlayer(getContext(), info[0], info[1],
                                                    (info[2] == null || info[2].isEmpty()) ? null : info[2], playerKey, winCount);
                                        }
                                        PlayerStatsDialog statsDialog = ((MainActivity) getActivity()).getSoundController();
                                        if (statsDialog != null) {
                                            statsDialog.dismissStatsDialog();
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Combines two sources for a seat's player key: the comma-separated blacklist in preferences,
     * then the report map, whose entry, when present, decides the result. Example: blacklist "a,b"
     * with map {a: false} makes "a" not reported, while "b" stays reported.
     */
    private boolean isReported(String playerId) {
        String playerKey = getPlayerKey(playerId);
        boolean mute = false;
        if (playerKey != null && !playerKey.isEmpty()) {
            ArrayList<String> reportedPlayers = new ArrayList<>();
            String blackList = AppPreferences.getInstance().getBlackListed();
            if (blackList != null && !blackList.isEmpty()) {
                reportedPlayers.addAll(Arrays.asList(blackList.split(",")));
            }
            if (reportedPlayers.contains(playerKey)) {
                mute = true;
            }
            // The map lookup runs after the blacklist check so a map entry, true or false, takes
            // precedence.
            for (String key : this.reportedPlayers.keySet()) {
                if (playerKey.equals(key)) {
                    return this.reportedPlayers.get(key);
                }
            }
        }
        return mute;
    }

    /**
     * Updates one player's flag and writes the whole map back to preferences as JSON, so the
     * choice persists to the next game over screen.
     */
    private void setReported(String playerKey, boolean mute) {
        reportedPlayers.put(playerKey, mute);
        AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(reportedPlayers));
    }

    /**
     * Asks for confirmation before marking the player as reported. The dialog opens only while
     * resumed and shows a close button instead of a "no" button.
     */
    private void showReportDialog(String key) {
        try {
            if (getContext() != null && resumed) {
                dismissReportDialog();
                reportDialog = new ExitDialog(getContext(), 1);
                reportDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            reportPlayer(key);
                            dismissReportDialog();
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissReportDialog();
                        }
                    }

                    public void onCloseClick() {
                        if (getContext() != null) {
                            dismissReportDialog();
                        }
                    }
                });
                reportDialog.setCloseVisible(true);
                reportDialog.setTitle(getString(R.string.reportUserTitle));
                reportDialog.setMessage(getString(R.string.report_user_msg));
                reportDialog.setYesText(getString(R.string.report));
                // With the "no" button hidden, the close button and cancelling are the ways to
                // leave without reporting.
                reportDialog.setNoHidden(true);
                reportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissReportDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                reportDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissReportDialog() {
        if (reportDialog != null) {
            if (reportDialog.isShowing()) {
                reportDialog.dismiss();
            }
            reportDialog = null;
        }
    }

    /**
     * key is a seat id; it is turned into the player key before being flagged in the report map.
     */
    private void reportPlayer(String key) {
        setReported(getPlayerKey(key), true);
    }

    /**
     * Sends a friend request, not a gift: pid is the win-count string passed from onPlayerClicked
     * and mid is the player key, and FriendManager turns them into the target id.
     */
    public void sendGiftToPlayer(Context context, String avatar, String name, String country, String mid, String pid) {
        if (getContext() != null && getActivity() != null) {
            // Any auth state other than 5 shows the not-logged-in message and sends nothing.
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                ToastManager.getInstance().showMessage(context.getString(R.string.me_not_logged_in_fb), false);
            } else {
                String myId = ((MainActivity) getActivity()).getUid();
                String finalPid = FriendManager.getInstance().getValidFriendId(getContext(), pid, mid, myId);
                // An empty or null resolved id means no valid target, and no request is sent.
                if (finalPid != null && !finalPid.isEmpty()) {
                    FriendManager.getInstance().sendFriendRequest(getContext(), name, country, avatar, finalPid, myId);
                }
            }
        }
    }

    /**
     * Builds the stats shown in the dialog. Other seats get a new Account copied from that seat's
     * fields in the match data; the local seat (W) gets the stored user stats. Unknown ids use
     * seat 1's fields, and with no match data the result is null.
     */
    public Account buildPlayerStats(String playerId) {
        Account stats = null;
        if (matchData != null) {
            if (matchState != null && !matchState.getW().equals(playerId)) {
                switch (playerId) {
                    case "p2":
                        stats = new Account();
                        stats.setM(matchData.getM2());
                        stats.setCM(matchData.getCM2());
                        stats.setL(matchData.getL2());
                        stats.setV(matchData.getV2());
                        stats.setE(matchData.getE2());
                        stats.setG(matchData.isG2());
                        stats.setCr(matchData.getCr2());
                        stats.setC(matchData.getC2());
                        break;
                    case "p3":
                        stats = new Account();
                        stats.setM(matchData.getM3());
                        stats.setCM(matchData.getCM3());
                        stats.setL(matchData.getL3());
                        stats.setV(matchData.getV3());
                        stats.setE(matchData.getE3());
                        stats.setG(matchData.isG3());
                        stats.setCr(matchData.getCr3());
                        stats.setC(matchData.getC3());
                        break;
                    case "p4":
                        stats = new Account();
                        stats.setM(matchData.getM4());
                        stats.setCM(matchData.getCM4());
                        stats.setL(matchData.getL4());
                        stats.setV(matchData.getV4());
                        stats.setE(matchData.getE4());
                        stats.setG(matchData.isG4());
                        stats.setCr(matchData.getCr4());
                        stats.setC(matchData.getC4());
                        break;
                    case "p1":
                    default:
                        stats = new Account();
                        stats.setM(matchData.getM1());
                        stats.setCM(matchData.getCM1());
                        stats.setL(matchData.getL1());
                        stats.setV(matchData.getV1());
                        stats.setE(matchData.getE1());
                        stats.setG(matchData.isG1());
                        stats.setCr(matchData.getCr1());
                        stats.setC(matchData.getC1());
                        break;
                }
            } else if (matchState != null && matchState.getW().equals(playerId)) {
                stats = AppPreferences.getInstance().getUserStats();

            }
            return stats;
        }
        return null;
    }

    /**
     * Returns avatar, name, country and a per-seat value for display. Mode 0 reads the saved match
     * state and gives the local seat the profile data from defaultPlayerInfo; other modes read the
     * downloaded lobby data. Unknown ids fall to seat 1.
     */
    public String[] getPlayerInfo(String playerId) {
        String[] info = null;
        if (matchState != null) {
            switch (playerId) {
                case "p2":
                    if (gameMode == 0) {
                        if (matchState.getW().equals("p2")) {
                            info = defaultPlayerInfo();
                        } else {
                            // In mode 0 the fourth entry is the text form of the match data's
                            // per-seat value, or "null" when there is no match data.
                            info = matchState != null ? new String[]{matchState.getAv2(), matchState.getN2(),
                                    matchState.getC2(), String.valueOf(matchData != null ? matchData.getP2() : null)} : null;
                        }
                    } else {
                        // This array is built only when lobby data exists, and its fourth entry is
                        // read from matchData, which loadGameOver sets to the same object.
                        info = lobbyData != null ? new String[]{lobbyData.getAv2(), lobbyData.getN2(),
                                lobbyData.getCu2(), matchData.getP2()} : null;
                    }
                    break;
                case "p3":
                    if (gameMode == 0) {
                        if (matchState.getW().equals("p3")) {
                            info = defaultPlayerInfo();
                        } else {
                            info = matchState != null ? new String[]{matchState.getAv3(), matchState.getN3(),
                                    matchState.getC3(), String.valueOf(matchData != null ? matchData.getP3() : null)} : null;
                        }
                    } else {
                        info = lobbyData != null ? new String[]{lobbyData.getAv3(), lobbyData.getN3(),
                                lobbyData.getCu3(), matchData.getP3()} : null;
                    }
                    break;
                case "p4":
                    if (gameMode == 0) {
                        if (matchState.getW().equals("p4")) {
                            info = defaultPlayerInfo();
                        } else {
                            info = matchState != null ? new String[]{matchState.getAv4(), matchState.getN4(),
                                    matchState.getC4(), String.valueOf(matchData != null ? matchData.getP4() : null)} : null;
                        }
                    } else {
                        info = lobbyData != null ? new String[]{lobbyData.getAv4(), lobbyData.getN4(),
                                lobbyData.getCu4(), matchData.getP4()} : null;
                    }
                    break;
                case "p1":
                default:
                    if (gameMode == 0) {
                        if (matchState.getW().equals("p1")) {
                            info = defaultPlayerInfo();
                        } else {
                            info = matchState != null ? new String[]{matchState.getAv1(), matchState.getN1(),
                                    matchState.getC1(), String.valueOf(matchData != null ? matchData.getP1() : null)} : null;
                        }
                    } else {
                        info = lobbyData != null ? new String[]{lobbyData.getAv1(), lobbyData.getN1(),
                                lobbyData.getCu1(), matchData.getP1()} : null;
                    }
                    break;
            }
        }
        return info;
    }

    /**
     * Maps a lower-case seat id to the key copied from the result snapshot; any other id,
     * including null-free unknown ones, returns seat 1's key. The key is null until loadGameOver
     * has run.
     */
    public String getPlayerKey(String playerId) {
        String key;
        switch (playerId) {
            case "p2":
                key = playerKey2;
                break;
            case "p3":
                key = playerKey3;
                break;
            case "p4":
                key = playerKey4;
                break;
            default:
                key = playerKey1;
                break;
        }
        return key;
    }

    /**
     * Local player's display info as avatar, name and country, three entries with no fourth.
     * Without a stored profile it gives avatar "default_avatar", an empty name and a null country.
     */
    private String[] defaultPlayerInfo() {
        PlayerProfile profile = AppPreferences.getInstance().getUserData();
        String name = "";
        String avatar = "default_avatar";
        String country = null;
        if (profile != null) {
            name = profile.getN();
            avatar = profile.getA();
            country = profile.getC();
        }
        return new String[]{avatar, name, country};
    }
}
