/*
 * Shows the end-of-match podium for a board game and updates the locally stored game counters.
 * onViewCreated parses a JSON "data" argument and then either fills the podium at once from a
 * players list (modes 0 and 2) or goes through handleGameMode and loadMatchResult. Those two fetch
 * a match record from a Firebase Realtime Database, fill matchResult, playerCount, playerRank,
 * gameStats, rankedPlayerIds and lastPlayerId, and then call showRunnerUps. A delayed runnable
 * then starts confetti and may open a review or tutorial dialog. The isResumed flag gates dialogs
 * and back-stack changes. Coins won by the local player fly from their slot to the coin counter
 * through MainActivity's overlay.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.GameState;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.game.Player;
import com.jaldarix.ludo.game_2.model.GameResult;
import com.jaldarix.ludo.game_2.model.IncompleteGameData;
import com.jaldarix.ludo.game_2.model.MatchRecord;
import com.jaldarix.ludo.game_2.model.PlayerTokens;
import com.jaldarix.ludo.shop.FriendListDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.EmptyCallback;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameOverFragment extends Fragment {
    /**
     * Slot key ("p2", "p3", "p4" or another value resolved as the first slot) of the player drawn
     * in the last podium place. It is set by findLastPlayer during loadMatchResult, and null means
     * showRunnerUps fills no last slot.
     */
    private String lastPlayerId;
    private ImageView winnerImage;
    private TextView winnerNameText;
    private TextView secondRunnerUpNameText;
    private TextView firstRunnerUpNameText;
    private TextView rightRunnerUpNameText;
    private TextView p2RunnerUpNameText;
    private ImageView secondRunnerUpImage;
    private ImageView firstRunnerUpImage;
    private ImageView rightRunnerUpImage;
    private ImageView p2RunnerUpImage;
    private View leftRunnerUpParent;
    private View centerRunnerUpParent;
    private View rightRunnerUpParent;
    private View p2RunnerUpParent;
    private TextView coinsText;
    private TextView earnedCoinsText;
    private TextView p2RunnerUpCoinsText;
    private View winnerCoinParent;
    private TextView winnerCoinsText;
    private View firstRunnerUpCoinParent;
    private TextView firstRunnerUpCoinsText;
    private View secondRunnerUpCoinParent;
    private TextView secondRunnerUpCoinsText;
    private View rightRunnerUpCoinParent;
    private TextView rightRunnerUpCoinsText;
    private View rightRunnerUpTrophy;
    private View firstRunnerUpTrophy;
    private View secondRunnerUpTrophy;
    private View gameOverLayout;
    private View loadingBlock;
    private View raysView;
    private View coinGameOverView;
    private TextView winTextView;
    /**
     * Read from the JSON key "mathId". When it is null or empty, loadMatchResult requests nothing
     * and logging is skipped. It also keys the once-per-match analytics event and the toast
     * cleared by tapping the winner picture.
     */
    private String matchId;
    /**
     * Outside modes 0 and 2 this is first parsed from the "players" JSON and then replaced by the
     * record's getW() value after the database read. Its W1..W4 hold slot keys that are compared
     * with playerId, and its C1..C4 hold coin amounts shown with a leading "+".
     */
    private GameResult matchResult;
    /**
     * Set only in modes 0 and 2. Index 0 is drawn as the winner and later indices fill the
     * runner-up slots in order. Whenever it is non-null, showRunnerUps uses it instead of
     * matchResult.
     */
    private List<Player> players;
    /**
     * Built by getFinishedPlayers, with one entry per token set whose STATUS is 3. It feeds the
     * "left" fallbacks and the left/lost label of the last slot.
     */
    private List<String> rankedPlayerIds;
    /**
     * isFirstShow is true only when the fragment is created without saved state, so a recreated
     * screen cannot count the same win twice. isResumed is true from onResume until
     * onSaveInstanceState.
     */
    private boolean isWinner, isFirstShow, isTutorial, isResumed;
    /**
     * Taken from the record's getU(). Its C1..C4 are the base values in getPlayerCoinRange.
     */
    private GameState gameStats;
    /**
     * Defaults to 2 from the arguments and is overwritten by the record. showRunnerUps fills slots
     * only when it is 2, 3 or 4. It is also the divisor for averageCoins, which is guarded against
     * zero.
     */
    private int playerCount;
    /**
     * Number of non-null W1..W4 entries from countWinners. findLastPlayer and the runner-up
     * fallbacks compare it with playerCount and with the finished-player count.
     */
    private int playerRank;

    /**
     * Integer mean of C1..C4 over playerCount. For example, C values 60, 30, 0 and 0 in a
     * three-player match give 90 / 3 = 30. Stays 0 on the modes 0 and 2 path, where no record is
     * read.
     */
    private int averageCoins;
    /**
     * Key of the local player, defaulting to the empty string when it is absent from the
     * arguments. It is compared against W1..W4 and lastPlayerId to decide which slot reads "you"
     * and which slot animates coins.
     */
    private String playerId;
    /**
     * Four emitters created together in startConfettiEmitters and stopped in onStop. A later call
     * replaces all four references.
     */
    private ParticleSystem confettiEmitter1, confettiEmitter2, confettiEmitter3, confettiEmitter4;
    /**
     * Holds the handler that posted showRewardRunnable so onStop can remove the pending post. A
     * new handler is created each time the runnable is scheduled.
     */
    private Handler handler;
    private ExitDialog2 reviewDialog;
    private ExitDialog2 ratingDialog;
    private ExitDialog2 tutorialDialog;
    private FriendListDialog shopDialog;

    /**
     * Parsed from "player_key_map". It supplies the avatar and name for each slot through
     * getAv1..4 and getN1..4. Its getS() chooses the database in handleGameMode and its getG()
     * chooses the event name in logGameOverEvent.
     */
    private IncompleteGameData playerKeys;

    /**
     * One listener shared by the home, replay, coins and winner-picture views. Clicks that arrive
     * after the fragment has lost its context are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (getContext() != null) {
                onButtonClick(view);
            }
        }
    };
    /**
     * Posted 1500 ms after the podium is ready. The isAdded check keeps confetti and dialogs from
     * starting on a detached fragment if the post outlives it.
     */
    private Runnable showRewardRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null && isAdded()) {
                startConfetti();
                maybeShowDialogs();
            }
        }
    };
    private EmptyCallback bannerListener = new EmptyCallback() {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_game_over, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments holding a "data" string. A JSONException from malformed data is only
        // printed, so the fields keep their defaults: gameMode 0, playerCount 2 and no players.
        String data = getArguments().getString("data");
        matchId = null;
        // The host activity must be a MainActivity, because this cast and the later ones are
        // unchecked.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onGameOver();
        }
        int gameMode = 0;
        try {
            JSONObject json = new JSONObject(data);
            isTutorial = json.optBoolean("isTutorial", false);
            gameMode = json.optInt("gameMode", 0);
            playerCount = json.optInt("playerCount", 2);
            matchId = json.optString("mathId", null);
            // Modes 0 and 2 carry a player array for an immediate podium; every other mode carries
            // a GameResult and reads the full record from the database later.
            if (gameMode == 0 || gameMode == 2) {
                players = new ArrayList<>(Arrays.asList(new Gson().fromJson(json.optString("players", ""), Player[].class)));
            } else {
                matchResult = new Gson().fromJson(json.optString("players", ""), GameResult.class);
            }
            isWinner = json.optBoolean("isCurrentPlayerWinner", false);
            playerId = json.optString("playerId", "");
            String playerProfileKeysJson = json.optString("player_key_map", null);
            if (playerProfileKeysJson != null) {
                playerKeys = new Gson().fromJson(playerProfileKeysJson, IncompleteGameData.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Counters change only on a fresh creation, so a configuration change that recreates the
        // fragment does not count the same game again.
        if (savedInstanceState == null) {
            isFirstShow = true;
            // Tutorial games do not add to the games-played count.
            if (!isTutorial) {
                AppPreferences.getInstance().setGamesPlayed(getContext(), AppPreferences.getInstance().getGamesPlayed(getContext()) + 1);
            }
            // Runs even in tutorial games, where the count was not incremented. It clears the
            // new-user flag once exactly one counted game exists.
            if (AppPreferences.getInstance().getGamesPlayed(getContext()) == 1) {
                AppPreferences.getInstance().setNewUser(getContext(), false);
            }
            // Modes 0 and 2 count the win from the argument flag. Other modes count it in
            // loadMatchResult, once the record shows W1 equal to playerId.
            if (gameMode == 0 || gameMode == 2) {
                if (isWinner) {
                    AppPreferences.getInstance().setGamesWon(getContext(), AppPreferences.getInstance().getGamesWon(getContext()) + 1);
                }
            }

            // Only the immediate-podium modes schedule the reward here; the other modes schedule
            // it after the match record arrives.
            if ((gameMode == 0 || gameMode == 2)) {
                handler = new Handler();
                handler.postDelayed(showRewardRunnable, 1500);
            }
        } else {
            isFirstShow = false;
        }
        gameOverLayout = view.findViewById(R.id.p4_gameOver);

        winnerImage = view.findViewById(R.id.winnerDp_4p);
        winnerImage.setOnClickListener(clickListener);
        winnerNameText = view.findViewById(R.id.winnerName_4pGameOver);
        firstRunnerUpNameText = view.findViewById(R.id.name_firstRunnerUp_4pGameOver);
        secondRunnerUpNameText = view.findViewById(R.id.name_secondRunnerUp_4pGameOver);
        rightRunnerUpNameText = view.findViewById(R.id.name_rightRunnerUp_4pGameOver);
        p2RunnerUpNameText = view.findViewById(R.id.name_p2RunnerUp_4pGameOver);
        firstRunnerUpImage = view.findViewById(R.id.dp_firstRunnerUp_4p);
        secondRunnerUpImage = view.findViewById(R.id.dp_secondRunnerUp_4p);
        rightRunnerUpImage = view.findViewById(R.id.dp_rightRunnerUp_4p);
        p2RunnerUpImage = view.findViewById(R.id.dp_p2RunnerUp_4p);
        leftRunnerUpParent = view.findViewById(R.id.leftRunnerUpParent);
        centerRunnerUpParent = view.findViewById(R.id.centerRunnerUpParent);
        rightRunnerUpParent = view.findViewById(R.id.rightRunnerUpParent);
        p2RunnerUpParent = view.findViewById(R.id.p2RunnerUpParent);
        coinGameOverView = view.findViewById(R.id.coin_gameOver);
        coinsText = view.findViewById(R.id.coinsGameOver);
        earnedCoinsText = view.findViewById(R.id.earnedCoins_gameOver);
        // Hidden until showEarnedCoins shows the "+coins" popup.
        earnedCoinsText.setVisibility(View.GONE);
        p2RunnerUpCoinsText = view.findViewById(R.id.coins_p2RunnerUp_4pGameOver);
        winnerCoinParent = view.findViewById(R.id.coin_winner_4pGameOver);
        winnerCoinsText = view.findViewById(R.id.coins_winner_4pGameOver);
        firstRunnerUpCoinParent = view.findViewById(R.id.coin_firstRunnerUp_4pGameOver);
        firstRunnerUpCoinsText = view.findViewById(R.id.coins_firstRunnerUp_4pGameOver);
        secondRunnerUpCoinParent = view.findViewById(R.id.coin_secondRunnerUp_4pGameOver);
        secondRunnerUpCoinsText = view.findViewById(R.id.coins_secondRunnerUp_4pGameOver);
        rightRunnerUpCoinParent = view.findViewById(R.id.coin_rightRunnerUp_4pGameOver);
        rightRunnerUpCoinsText = view.findViewById(R.id.coins_rightRunnerUp_4pGameOver);
        rightRunnerUpTrophy = view.findViewById(R.id.trophy_rightRunnerUp_4p);
        firstRunnerUpTrophy = view.findViewById(R.id.trophy_firstRunnerUp_4p);
        secondRunnerUpTrophy = view.findViewById(R.id.trophy_secondRunnerUp_4p);
        // All per-slot coin badges start hidden. showRunnerUps reveals only the ones for slots
        // that received coins.
        winnerCoinParent.setVisibility(View.GONE);
        winnerCoinsText.setVisibility(View.GONE);
        firstRunnerUpCoinParent.setVisibility(View.GONE);
        firstRunnerUpCoinsText.setVisibility(View.GONE);
        secondRunnerUpCoinParent.setVisibility(View.GONE);
        secondRunnerUpCoinsText.setVisibility(View.GONE);
        rightRunnerUpCoinParent.setVisibility(View.GONE);
        rightRunnerUpCoinsText.setVisibility(View.GONE);
        loadingBlock = view.findViewById(R.id.loadingBlock_gameOver);
        raysView = view.findViewById(R.id.rays_p4);
        winTextView = view.findViewById(R.id.winTextP4);

        View v = view.findViewById(R.id.home_gameOver);
        v.setOnClickListener(clickListener);
        View replayButton = view.findViewById(R.id.replay_gameOver);
        // The replay button pulses with the emphasis animation, even when the next check hides it.
        replayButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
        replayButton.setOnClickListener(clickListener);
        view.findViewById(R.id.coinsParent_gameOver).setOnClickListener(clickListener);

        // Replay is offered only in mode 0 outside the tutorial, so other modes must leave through
        // the home button.
        if (gameMode > 0 || isTutorial) {
            replayButton.setVisibility(View.GONE);
        }

        // Modes 0 and 2 draw the podium at once from the argument list. All other modes show the
        // loading block until the record is read.
        if (gameMode == 0 || gameMode == 2) {
            showRunnerUps();
        } else {
            // A positive getS() becomes the database id string, for example 7 becomes "7". Zero or
            // a negative value gives an empty id, which handleGameMode sends to MainActivity's
            // shared reference. playerKeys must be non-null on this path.
            String gameKey = playerKeys.getS() > 0 ? String.valueOf(playerKeys.getS()) : "";
            handleGameMode(gameKey);

        }
        // Shows the stored coin balance on every path, before any coin animation runs.
        updateCoins();
    }

    /**
     * Shows a one-button dialog whose yes action opens the tutorial video URL and whose close
     * action only dismisses. It marks the dialog as shown as soon as it appears, so
     * maybeShowDialogs never offers it again. Nothing is shown unless the fragment is resumed.
     */
    private void showTutorialDialog() {
        if (getContext() != null && isResumed) {
            tutorialDialog = new ExitDialog2(getContext(), 1);
            tutorialDialog.setTitle(getString(R.string.playWithFriends));
            tutorialDialog.setMessage(getString(R.string.watchTutorialMsg));
            tutorialDialog.setYesText(getString(R.string.watchTutorial_1));
            tutorialDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            tutorialDialog.setNoHidden(true);
            tutorialDialog.setCloseVisible(true);
            tutorialDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null && isResumed) {
                        dismissTutorialDialog();
                        AppUtils.openUrl(getActivity(), getString(R.string.youtubeTutorialLink));
                    }
                }

                @Override
                public void onNoClicked() {

                }

                @Override
                public void onCloseClicked() {
                    if (getContext() != null && isResumed) {
                        dismissTutorialDialog();
                    }

                }
            });
            tutorialDialog.show();
            AppPreferences.getInstance().setTutorialDialogShown();
        }
    }

    private void dismissTutorialDialog() {
            // The reference is cleared even when the dialog is no longer showing, so the next show
            // starts fresh.
            if (tutorialDialog != null) {
                if (tutorialDialog.isShowing()) {
                    tutorialDialog.dismiss();
                }
                tutorialDialog = null;
            }
    }

    @Override
    public void onStart() {
        // Resumes the smart banner each time the screen becomes visible again.
        super.onStart();
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    /**
     * Chooses the database for the match record. A null, empty or "1" id uses MainActivity's
     * shared reference and leaves it attached afterwards. "3" and "4" use database instances named
     * in string resources. Any other id is initialised asynchronously from a stored Firebase
     * config. Every non-default path passes detachAfter true so loadMatchResult runs its follow-up
     * call on that reference.
     */
    private void handleGameMode(String gameModeId) {
        if (gameModeId != null && !gameModeId.isEmpty() && !gameModeId.equals("1")) {
            if (gameModeId.equals("3")) {
                DatabaseReference dbRef = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_1)).getReference();
                dbRef.c().c();
                loadMatchResult(matchId, dbRef, true);
            } else if (gameModeId.equals("4")) {
                DatabaseReference dbRef = FirebaseDatabase.getInstance(LudoApp.getAppContext().getString(R.string.realTimeDbInstance_2)).getReference();
                dbRef.c().c();
                loadMatchResult(matchId, dbRef, true);
            } else {
                // The stored config for this id is a JSON string. It is turned into a JSONObject
                // through Gson before initFirebase, which calls onReady once auth and the
                // reference exist.
                String keyFileLocation = AppPreferences.getInstance().getFirebaseConfig(gameModeId);
                AppUtils.initFirebase(getActivity(), new Gson().fromJson(keyFileLocation, JSONObject.class), gameModeId,
                        new AppUtils.AuthCallback() {
                            @Override
                            public void onReady(FirebaseAuth auth, DatabaseReference dbReference) {
                                dbReference.c().c();
                                loadMatchResult(matchId, dbReference, true);
                            }
                        });
            }
        } else {
            if (getActivity() != null) {
                loadMatchResult(matchId, ((MainActivity) getActivity()).getDatabaseReference(), false);
            }
        }
    }

    @Override
    public void onResume() {
        // Re-enables dialogs, shop, replay and home navigation after a pause that saved state.
        super.onResume();
        isResumed = true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared here because fragment transactions and DialogFragment shows after the state has
        // been saved throw IllegalStateException. Every isResumed check therefore skips the action
        // until the next onResume.
        isResumed = false;
    }

    private void updateCoins() {
        // Shows the profile coins formatted by AppUtils.formatCompactNumber with spaces removed,
        // or 0 when no profile is stored.
        PlayerProfile data = AppPreferences.getInstance().getPlayerProfile();
        if (data != null) {
            coinsText.setText(AppUtils.formatCompactNumber(data.getC(), 10000).replace(" ", ""));
        } else {
            coinsText.setText(String.valueOf(0));
        }
    }

    /**
     * Hides the podium behind the loading block and reads the match record. With a null or empty
     * matchId nothing is requested and the loading block stays visible. On success the fields are
     * filled in a fixed order: playerRank must be set before findLastPlayer, which reads it, and
     * every field must be set before showRunnerUps.
     */
    private void loadMatchResult(final String matchId, final DatabaseReference dbRef, final boolean detachAfter) {
        gameOverLayout.setVisibility(View.GONE);
        loadingBlock.setVisibility(View.VISIBLE);
        Log.d("###", "game over for matchId : " + matchId);
        if (matchId != null && !matchId.isEmpty()) {
            // The listener given here builds the podium from the snapshot and then runs the
            // follow-up call when detachAfter is set.
            dbRef.child("").child(matchId).child("").b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Results that arrive after the fragment has detached are dropped, because
                    // showRunnerUps and the dialogs need a context.
                    if (snapshot != null && snapshot.b() != null && getContext() != null && isAdded()) {
                        Log.d("###", "game over matchData : " + snapshot.toString());
                        MatchRecord matchRecord = snapshot.getValue(MatchRecord.class);
                        if (matchRecord != null) {
                            Log.e("match moves", "" + matchRecord);
                            matchResult = matchRecord.getW();
                            playerCount = matchRecord.getU().getC();
                            // For example, with only W1 and W2 set, playerRank is 2.
                            playerRank = countWinners(matchResult);
                            if (playerCount > 0 && matchResult != null) {
                                // The sum is divided with integers: C values 100, 50, 0 and 0 over
                                // 4 players give 37.
                                averageCoins = (matchResult.getC1() + matchResult.getC2() + matchResult.getC3() + matchResult.getC4()) / playerCount;
                            }
                            gameStats = matchRecord.getU();
                            rankedPlayerIds = getFinishedPlayers(matchRecord.getP());
                            lastPlayerId = findLastPlayer(matchRecord.getP(), matchResult, rankedPlayerIds, playerCount);
                            // The win is counted once per fresh creation. isFirstShow is cleared
                            // so a second data callback on the same fragment does not count it
                            // again.
                            if (matchResult != null && matchResult.getW1() != null && matchResult.getW1().equals(playerId)) {
                                isWinner = true;
                                if (isFirstShow) {
                                    isFirstShow = false;
                                    AppPreferences.getInstance().setGamesWon(getContext(), AppPreferences.getInstance().getGamesWon(getContext()) + 1);
                                }
                            }
                            showRunnerUps();
                            // A fresh handler replaces any earlier one, so onStop can cancel only
                            // this latest post.
                            handler = new Handler();
                            handler.postDelayed(showRewardRunnable, 1500);
                        }
                    }
                    // Runs after both the data and the cancel outcome, and only for references
                    // opened by handleGameMode for a specific id. MainActivity's shared reference
                    // never gets this call.
                    if (detachAfter) {
                        dbRef.c().d();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (detachAfter) {
                        dbRef.c().d();
                    }
                }
            });
        }
    }

    /**
     * Fills the podium for two, three or four players, from the players list when it exists and
     * otherwise from matchResult. In the matchResult path each key is resolved through
     * getPlayerInfo. The local player's slot reads "you", and any coins they won animate into the
     * counter through setPlayerSlot. reward records those coins for the analytics event logged at
     * the end.
     */
    private void showRunnerUps() {
        loadingBlock.setVisibility(View.GONE);
        int reward = 0;
        // The two-player layout uses only the winner slot and the single p2 runner-up slot.
        if (playerCount == 2) {
            gameOverLayout.setVisibility(View.VISIBLE);
            leftRunnerUpParent.setVisibility(View.GONE);
            centerRunnerUpParent.setVisibility(View.GONE);
            rightRunnerUpParent.setVisibility(View.GONE);
            p2RunnerUpParent.setVisibility(View.VISIBLE);
            rotateView(raysView);

            // The list path shows no coin badges and no animation, only avatars, names and
            // win/wins text.
            if (players != null && !players.isEmpty()) {
                MediaUtils.loadProfileImage(getContext(), winnerImage, players.get(0).getAvatar());
                winnerNameText.setText(isWinner ? getString(R.string.you) : players.get(0).getName());
                winTextView.setText(isWinner ? getString(R.string.win) : getString(R.string.wins));
                if (players.size() > 1) {
                    p2RunnerUpNameText.setText(players.get(1).getName());
                    MediaUtils.loadProfileImage(getContext(), p2RunnerUpImage, players.get(1).getAvatar());
                    p2RunnerUpCoinsText.setVisibility(View.GONE);

                }
            } else {
                if (matchResult != null) {
                    if (matchResult.getW1() != null) {
                        getPlayerCoinRange(matchResult.getW1(), 1);
                        String[] playerInfo = getPlayerInfo(matchResult.getW1());
                        if (playerId != null && matchResult.getW1().equals(playerId)) {
                            // For the local winner, a null name makes setPlayerSlot animate C1
                            // coins out of the winner badge; "you" then replaces the name.
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, null, null, winnerCoinParent, matchResult.getC1());
                            winnerNameText.setText(R.string.you);
                            winTextView.setText(getString(R.string.win));
                            reward = matchResult.getC1();
                        } else {
                            // For another player the name is passed, so setPlayerSlot sets the
                            // text and skips the coin animation.
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, playerInfo != null ? playerInfo[1] : null, winnerNameText, null, matchResult.getC1());
                            winTextView.setText(getString(R.string.wins));
                        }
                        winnerCoinParent.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + matchResult.getC1());

                    }
                    // The opponent slot in the record path is the player picked by findLastPlayer.
                    // It is labelled "left" when that key is among the finished entries and "lost"
                    // otherwise.
                    if (lastPlayerId != null) {
                        String[] playerInfo = getPlayerInfo(lastPlayerId);
                        if (playerId != null && lastPlayerId.equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, p2RunnerUpImage, null, null, null, 0);
                            p2RunnerUpNameText.setText(R.string.you);
                        } else {
                            // The coin amount passed here is not shown, because setPlayerSlot only
                            // animates when no name is given.
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, p2RunnerUpImage, playerInfo != null ? playerInfo[1] : null, p2RunnerUpNameText, null, matchResult.getC2());
                        }
                        p2RunnerUpCoinsText.setVisibility(View.GONE);
                        if (rankedPlayerIds.contains(lastPlayerId)) {
                            p2RunnerUpCoinsText.setVisibility(View.VISIBLE);
                            p2RunnerUpCoinsText.setText(R.string.left_new);
                        } else {
                            p2RunnerUpCoinsText.setVisibility(View.VISIBLE);
                            p2RunnerUpCoinsText.setText(R.string.lost_new);
                        }
                    }
                }
            }
        } else if (playerCount == 3) {
            gameOverLayout.setVisibility(View.VISIBLE);
            rotateView(raysView);
            p2RunnerUpParent.setVisibility(View.GONE);
            leftRunnerUpParent.setVisibility(View.VISIBLE);
            centerRunnerUpParent.setVisibility(View.INVISIBLE);
            rightRunnerUpParent.setVisibility(View.VISIBLE);
            if (players != null) {
                if (!players.isEmpty()) {
                    MediaUtils.loadProfileImage(getContext(), winnerImage, players.get(0).getAvatar());
                    winnerNameText.setText(isWinner ? getString(R.string.you) : players.get(0).getName());
                    winTextView.setText(isWinner ? getString(R.string.win) : getString(R.string.wins));
                }
                if (players.size() > 1) {
                    firstRunnerUpNameText.setText(players.get(1).getName());
                    MediaUtils.loadProfileImage(getContext(), firstRunnerUpImage, players.get(1).getAvatar());
                }
                if (players.size() > 2) {
                    MediaUtils.loadProfileImage(getContext(), rightRunnerUpImage, players.get(2).getAvatar());
                    rightRunnerUpNameText.setText(players.get(2).getName());
                    // The third list entry sits in the right slot without a trophy.
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                }
            } else {
                if (matchResult != null) {
                    if (matchResult.getW1() != null) {
                        getPlayerCoinRange(matchResult.getW1(), 1);
                        String[] playerInfo = getPlayerInfo(matchResult.getW1());
                        if (playerId != null && matchResult.getW1().equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, null, null, winnerCoinParent, matchResult.getC1());
                            winnerNameText.setText(R.string.you);
                            winTextView.setText(getString(R.string.win));
                            reward = matchResult.getC1();
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, playerInfo != null ? playerInfo[1] : null, winnerNameText, null, matchResult.getC1());
                            winTextView.setText(getString(R.string.wins));
                        }
                        winnerCoinParent.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + matchResult.getC1());

                    }
                    // A filled W2 gets the first runner-up slot with its coin badge, and it
                    // animates C2 when that player is the local player.
                    if (matchResult.getW2() != null) {
                        getPlayerCoinRange(matchResult.getW2(), 2);
                        String[] playerInfo = getPlayerInfo(matchResult.getW2());
                        if (playerId != null && matchResult.getW2().equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, null, null, firstRunnerUpCoinParent, matchResult.getC2());
                            firstRunnerUpNameText.setText(R.string.you);
                            reward = matchResult.getC2();
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, playerInfo != null ? playerInfo[1] : null, firstRunnerUpNameText, null, matchResult.getC2());
                        }
                        firstRunnerUpCoinParent.setVisibility(View.VISIBLE);
                        firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        firstRunnerUpCoinsText.setText("+" + matchResult.getC2());

                    } else {
                        // Without W2, a finished player is shown as "left" while places remain.
                        // For example, 3 players with 1 winner give playerRank 1, and 1 + 1 < 3
                        // holds. The coin badge stays hidden and no coins animate, because the
                        // local player's coin view is passed as null.
                        if (playerRank + 1 < playerCount && rankedPlayerIds != null && !rankedPlayerIds.isEmpty()) {
                            getPlayerCoinRange(rankedPlayerIds.get(0), 2);
                            String[] playerInfo = getPlayerInfo(rankedPlayerIds.get(0));
                            if (playerId != null && rankedPlayerIds.get(0).equals(playerId)) {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, null, null, null, matchResult.getC2());
                                firstRunnerUpNameText.setText(R.string.you);
                            } else {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, playerInfo != null ? playerInfo[1] : null, firstRunnerUpNameText, null, matchResult.getC2());
                            }
                            firstRunnerUpCoinParent.setVisibility(View.GONE);
                            firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            firstRunnerUpCoinsText.setText(R.string.left);

                        }
                    }
                    // The right slot always drops its trophy and coin badge and is labelled "left"
                    // or "lost" in the same way as the two-player opponent.
                    if (lastPlayerId != null) {
                        getPlayerCoinRange(lastPlayerId, 3);
                        String[] playerInfo = getPlayerInfo(lastPlayerId);
                        if (playerId != null && lastPlayerId.equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, rightRunnerUpImage, null, null, null, 0);
                            rightRunnerUpNameText.setText(R.string.you);
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, rightRunnerUpImage, playerInfo != null ? playerInfo[1] : null, rightRunnerUpNameText, null, 0);
                        }
                        rightRunnerUpTrophy.setVisibility(View.GONE);
                        rightRunnerUpCoinParent.setVisibility(View.GONE);
                        if (rankedPlayerIds.contains(lastPlayerId)) {
                            rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            rightRunnerUpCoinsText.setText(R.string.left);
                        } else {
                            rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            rightRunnerUpCoinsText.setText(R.string.lost);
                        }
                    }

                }

            }

        } else if (playerCount == 4) {
            // Four players use all three runner-up slots and hide the two-player slot.
            gameOverLayout.setVisibility(View.VISIBLE);
            p2RunnerUpParent.setVisibility(View.GONE);
            leftRunnerUpParent.setVisibility(View.VISIBLE);
            centerRunnerUpParent.setVisibility(View.VISIBLE);
            rightRunnerUpParent.setVisibility(View.VISIBLE);
            rotateView(raysView);

            if (players != null) {
                if (!players.isEmpty()) {
                    MediaUtils.loadProfileImage(getContext(), winnerImage, players.get(0).getAvatar());
                    winnerNameText.setText(isWinner ? getString(R.string.you) : players.get(0).getName());
                    winTextView.setText(isWinner ? getString(R.string.win) : getString(R.string.wins));
                }
                if (players.size() > 1) {
                    firstRunnerUpNameText.setText(players.get(1).getName());
                    MediaUtils.loadProfileImage(getContext(), firstRunnerUpImage, players.get(1).getAvatar());
                }
                if (players.size() > 2) {
                    MediaUtils.loadProfileImage(getContext(), secondRunnerUpImage, players.get(2).getAvatar());
                    secondRunnerUpNameText.setText(players.get(2).getName());
                }
                if (players.size() > 3) {
                    MediaUtils.loadProfileImage(getContext(), rightRunnerUpImage, players.get(3).getAvatar());
                    rightRunnerUpNameText.setText(players.get(3).getName());
                    rightRunnerUpTrophy.setVisibility(View.GONE);
                }
            } else {
                if (matchResult != null) {
                    // Index into rankedPlayerIds for the second runner-up fallback. It becomes 1
                    // once the first runner-up fallback has used entry 0, so the two fallbacks
                    // show different players. For example, with only W1 and two finished entries,
                    // slot two gets entry 0 and slot three gets entry 1.
                    int previousRank = 0;
                    if (matchResult.getW1() != null) {
                        getPlayerCoinRange(matchResult.getW1(), 1);
                        String[] playerInfo = getPlayerInfo(matchResult.getW1());
                        if (playerId != null && matchResult.getW1().equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, null, null, winnerCoinParent, matchResult.getC1());
                            winnerNameText.setText(R.string.you);
                            winTextView.setText(getString(R.string.win));
                            reward = matchResult.getC1();
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, winnerImage, playerInfo != null ? playerInfo[1] : null, winnerNameText, null, matchResult.getC1());
                            winTextView.setText(getString(R.string.wins));
                        }
                        winnerCoinParent.setVisibility(View.VISIBLE);
                        winnerCoinsText.setVisibility(View.VISIBLE);
                        winnerCoinsText.setText("+" + matchResult.getC1());

                    }
                    if (matchResult.getW2() != null) {
                        getPlayerCoinRange(matchResult.getW2(), 2);
                        String[] playerInfo = getPlayerInfo(matchResult.getW2());
                        if (playerId != null && matchResult.getW2().equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, null, null, firstRunnerUpCoinParent, matchResult.getC2());
                            firstRunnerUpNameText.setText(R.string.you);
                            reward = matchResult.getC2();
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, playerInfo != null ? playerInfo[1] : null, firstRunnerUpNameText, null, matchResult.getC2());
                        }
                        firstRunnerUpCoinParent.setVisibility(View.VISIBLE);
                        firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        firstRunnerUpCoinsText.setText("+" + matchResult.getC2());

                    } else {
                        if (playerRank + 1 < playerCount && rankedPlayerIds != null && !rankedPlayerIds.isEmpty()) {
                            getPlayerCoinRange(rankedPlayerIds.get(0), 2);
                            String[] playerInfo = getPlayerInfo(rankedPlayerIds.get(0));
                            if (playerId != null && rankedPlayerIds.get(0).equals(playerId)) {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, null, null, null, matchResult.getC2());
                                firstRunnerUpNameText.setText(R.string.you);
                            } else {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, firstRunnerUpImage, playerInfo != null ? playerInfo[1] : null, firstRunnerUpNameText, null, matchResult.getC2());
                            }
                            firstRunnerUpCoinParent.setVisibility(View.GONE);
                            firstRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            firstRunnerUpCoinsText.setText(R.string.left);
                            previousRank = 1;
                        }

                    }
                    // A filled W3 gets the second runner-up slot with its coins, and C3 becomes
                    // the reward when it is the local player.
                    if (matchResult.getW3() != null) {
                        getPlayerCoinRange(matchResult.getW3(), 3);
                        String[] playerInfo = getPlayerInfo(matchResult.getW3());
                        if (playerId != null && matchResult.getW3().equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, secondRunnerUpImage, null, null, secondRunnerUpCoinParent, matchResult.getC3());
                            secondRunnerUpNameText.setText(R.string.you);
                            reward = matchResult.getC3();
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, secondRunnerUpImage, playerInfo != null ? playerInfo[1] : null, secondRunnerUpNameText, null, matchResult.getC3());
                        }
                        secondRunnerUpCoinParent.setVisibility(View.VISIBLE);
                        secondRunnerUpCoinsText.setVisibility(View.VISIBLE);
                        secondRunnerUpCoinsText.setText("+" + matchResult.getC3());

                    } else {
                        // This fallback needs at least two finished entries. When W2 was filled,
                        // previousRank is still 0, so entry 0 fills this slot.
                        if (playerRank + 1 < playerCount && rankedPlayerIds != null && rankedPlayerIds.size() > 1) {
                            getPlayerCoinRange(rankedPlayerIds.get(previousRank), 3);
                            String[] playerInfo = getPlayerInfo(rankedPlayerIds.get(previousRank));
                            if (playerId != null && rankedPlayerIds.get(previousRank).equals(playerId)) {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, secondRunnerUpImage, null, null, null, matchResult.getC3());
                                secondRunnerUpNameText.setText(R.string.you);
                            } else {
                                setPlayerSlot(playerInfo != null ? playerInfo[0] : null, secondRunnerUpImage, playerInfo != null ? playerInfo[1] : null, secondRunnerUpNameText, null, matchResult.getC3());
                            }
                            secondRunnerUpCoinParent.setVisibility(View.GONE);
                            secondRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            secondRunnerUpCoinsText.setText(R.string.left);
                            previousRank += 1;
                        }

                    }
                    if (lastPlayerId != null) {
                        getPlayerCoinRange(lastPlayerId, 4);
                        String[] playerInfo = getPlayerInfo(lastPlayerId);
                        if (playerId != null && lastPlayerId.equals(playerId)) {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, rightRunnerUpImage, null, null, null, 0);
                            rightRunnerUpNameText.setText(R.string.you);
                        } else {
                            setPlayerSlot(playerInfo != null ? playerInfo[0] : null, rightRunnerUpImage, playerInfo != null ? playerInfo[1] : null, rightRunnerUpNameText, null, 0);
                        }
                        rightRunnerUpTrophy.setVisibility(View.GONE);
                        rightRunnerUpCoinParent.setVisibility(View.GONE);
                        if (rankedPlayerIds.contains(lastPlayerId)) {
                            rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            rightRunnerUpCoinsText.setText(R.string.left);
                        } else {
                            rightRunnerUpCoinsText.setVisibility(View.VISIBLE);
                            rightRunnerUpCoinsText.setText(R.string.lost);
                        }

                    }
                }
            }
        }
        // without a reward, the per-player average is logged as a loss
        if (reward == 0 && averageCoins > 0) {
            // For example, an average of 30 becomes a reward of -30, which logGameOverEvent files
            // under the coins-lost key.
            reward = averageCoins*-1;
        }
        // The event is logged at most once per match id: a recreated screen finds its own matchId
        // stored as the last one and skips logging. It also needs playerKeys, a matchId and a
        // stored profile.
        String lastOverId = AppPreferences.getInstance().getLastGameOverMatchId();
        PlayerProfile profile = AppPreferences.getInstance().getPlayerProfile();
        if (playerKeys != null && matchId != null && (lastOverId == null || lastOverId.isEmpty() || !lastOverId.equals(matchId)) && profile != null) {
            logGameOverEvent(playerKeys.getG(), profile.getC(), matchId, reward, playerCount);
        }
    }

    /**
     * Sends the analytics event through MainActivity. A negative reward goes under the lost key
     * and zero or more under the gained key, and game equal to 1 selects the event name. The
     * matchId is stored as logged only when the activity is present, which is the same condition
     * under which the event is sent.
     */
    private void logGameOverEvent(int game, long availCoins, String matchId, long reward, int playerCount) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("UserId", ((MainActivity) getActivity()).getUserId());
            bundle.putLong("coins", availCoins);
            bundle.putString("matchId", matchId);
            bundle.putLong((reward < 0) ? "no_of_coins_lost" : "no_of_coins_gained", reward);
            bundle.putInt("no_of_players", playerCount);
            ((MainActivity) getActivity()).logEvent((game == 1) ? "pr_gameOver" : "mul_gameOver", bundle);
            AppPreferences.getInstance().setLastGameOverMatchId(matchId);
        }
    }

    /**
     * Returns {avatar, name} for a slot key. "p2", "p3" and "p4" map to their own fields, and
     * every other key, "p1" included, uses the slot-one fields. When playerId is the empty string,
     * every key returns the local user's info instead. The result is null when playerKeys is
     * missing. playerPos must be non-null, because a string switch throws NullPointerException;
     * every caller checks first.
     */
    private String[] getPlayerInfo(String playerPos) {
        String[] playerInfo = null;
        switch (playerPos) {
            case "p2":
                if (playerId.equals("")) {
                    playerInfo = getLocalPlayerInfo();
                } else if (playerKeys != null) {
                    playerInfo = new String[]{playerKeys.getAv2(), playerKeys.getN2()};
                }
                break;
            case "p3":
                if (playerId.equals("")) {
                    playerInfo = getLocalPlayerInfo();
                } else if (playerKeys != null) {
                    playerInfo = new String[]{playerKeys.getAv3(), playerKeys.getN3()};
                }
                break;
            case "p4":
                if (playerId.equals("")) {
                    playerInfo = getLocalPlayerInfo();
                } else if (playerKeys != null) {
                    playerInfo = new String[]{playerKeys.getAv4(), playerKeys.getN4()};
                }
                break;
            default:
                if (playerId.equals("")) {
                    playerInfo = getLocalPlayerInfo();
                } else if (playerKeys != null) {
                    playerInfo = new String[]{playerKeys.getAv1(), playerKeys.getN1()};
                }
                break;
        }
        return playerInfo;
    }

    private String[] getLocalPlayerInfo() {
        // Returns the stored user's avatar then name, in the same order as getPlayerInfo.
        String name = AppPreferences.getInstance().getUser().getN();
        return new String[]{AppPreferences.getInstance().getUser().getA(), name};
    }

    /**
     * Returns {base, base + coins for rank} for a slot, using gameStats for the base. For example,
     * gameStats C2 of 500 and rank 2 with C2 of 50 give {500, 550}. The result is null until both
     * gameStats and matchResult are set. Unknown keys use slot one.
     */
    private int[] getPlayerCoinRange(String playerPos, int rank) {
        int[] coinsRange = null;
        switch (playerPos) {
            case "p2":
                if (gameStats != null && matchResult != null) {
                    coinsRange = new int[]{gameStats.getC2(), gameStats.getC2() + getCoinsForRank(rank)};
                }
                break;
            case "p3":
                if (gameStats != null && matchResult != null) {
                    coinsRange = new int[]{gameStats.getC3(), gameStats.getC3() + getCoinsForRank(rank)};
                }
                break;
            case "p4":
                if (gameStats != null && matchResult != null) {
                    coinsRange = new int[]{gameStats.getC4(), gameStats.getC4() + getCoinsForRank(rank)};
                }
                break;
            default:
                if (gameStats != null && matchResult != null) {
                    coinsRange = new int[]{gameStats.getC1(), gameStats.getC1() + getCoinsForRank(rank)};
                }
                break;
        }
        return coinsRange;
    }

    /**
     * Rank 1 to 3 map to C1..C3, and rank 4 or any other value maps to C4. matchResult must be
     * non-null, which getPlayerCoinRange checks first.
     */
    private int getCoinsForRank(int rank) {
        int coins = 0;
        switch (rank) {

            case 1: coins = matchResult.getC1(); break;
            case 2: coins = matchResult.getC2(); break;
            case 3: coins = matchResult.getC3(); break;
            default: coins = matchResult.getC4(); break;

        }

        return coins;
    }

    /**
     * Loads the avatar when one is given. A name and a coin animation exclude each other: a
     * non-null name and text view only set the text, while otherwise a non-null coin view flies
     * startCoins from that view into the counter.
     */
    private void setPlayerSlot(String imageUrl, ImageView imageView, String name, TextView nameText, View view, int startCoins) {
        if (imageUrl != null && imageView != null) {
            MediaUtils.loadProfileImage(getContext(), imageView, imageUrl);
        }
        if (name != null && nameText != null) {
            nameText.setText(name);
        } else if (view != null) {
            animateCoinsFrom(view, startCoins);
        }
    }

    @Override
    public void onStop() {
        // Removes the pending reward post so confetti and dialogs cannot appear after the screen
        // has stopped. If this happens before the 1.5 s delay ends, no later lifecycle step posts
        // the reward again.
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(showRewardRunnable);
        }
        stopConfetti();
    }

    private void startConfetti() {
        // Every emitter uses the winner picture as its anchor.
        startConfettiEmitters(winnerImage);

    }

    private void rotateView(View view) {
        MediaUtils.startRotateAnimation(view, 0, 360, 0.5f, 0.5f, 20000, Animation.INFINITE);
    }

    private void startConfettiEmitters(View parent) {
        // Four emitters with the same settings are started on the same anchor. Each takes at most
        // 37 particles of the star drawable, each particle lives 2000 ms, and the fade-out lasts
        // 100 ms.
        confettiEmitter1 = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiEmitter1.b(0.1f, 0.8f);
        confettiEmitter1.a(0.1f, 0.55f);
        confettiEmitter1.c(90.0f, 180.0f);
        confettiEmitter1.setFadeOut(100L, new AccelerateInterpolator());
        confettiEmitter1.a(parent, 12);

        confettiEmitter2 = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiEmitter2.b(0.1f, 0.8f);
        confettiEmitter2.a(0.1f, 0.55f);
        confettiEmitter2.c(90.0f, 180.0f);
        confettiEmitter2.setFadeOut(100L, new AccelerateInterpolator());
        confettiEmitter2.a(parent, 12);

        confettiEmitter3 = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiEmitter3.b(0.1f, 0.8f);
        confettiEmitter3.a(0.1f, 0.55f);
        confettiEmitter3.c(90.0f, 180.0f);
        confettiEmitter3.setFadeOut(100L, new AccelerateInterpolator());
        confettiEmitter3.a(parent, 12);

        confettiEmitter4 = new ParticleSystem(getActivity(), 37, R.drawable.star_confettie, 2000L);
        confettiEmitter4.b(0.1f, 0.8f);
        confettiEmitter4.a(0.1f, 0.55f);
        confettiEmitter4.c(90.0f, 180.0f);
        confettiEmitter4.setFadeOut(100L, new AccelerateInterpolator());
        confettiEmitter4.a(parent, 12);

    }

    private void stopConfetti() {
        // Each emitter is checked for null because emitters exist only after the reward runnable
        // has run.
        if (confettiEmitter1 != null) {
            confettiEmitter1.a();
        }
        if (confettiEmitter2 != null) {
            confettiEmitter2.a();
        }
        if (confettiEmitter3 != null) {
            confettiEmitter3.a();
        }
        if (confettiEmitter4 != null) {
            confettiEmitter4.a();
        }
    }

    private void onButtonClick(View v) {
        // The winner picture clears the ToastManager message for this match id; an unknown id does
        // nothing.
        switch (v.getId()) {

            case R.id.home_gameOver:
                clearGameBackStack();

                break;
            case R.id.winnerDp_4p:
                ToastManager.getInstance().clearMessage(matchId == null ? "" : matchId);
                break;
            case R.id.replay_gameOver:
                replay();
                break;
            case R.id.coinsParent_gameOver:
                openShop();
                break;
            default:
                break;
        }
    }

    private void openShop() {
        // Opens the shop only when MainActivity allows it and the fragment is resumed. Any earlier
        // instance is dismissed first so only one is shown. The child fragment manager ties the
        // dialog to this fragment.
        if (getActivity() != null && ((MainActivity) getActivity()).canOpenShop() && getContext() != null && isAdded() && isResumed) {
            dismissShop();
            shopDialog = new FriendListDialog();
            shopDialog.show(getChildFragmentManager(), "shopDialog");
        }
    }

    private void dismissShop() {
        // The reference is dropped even when the dialog is no longer visible.
        if (shopDialog != null) {
            if (shopDialog.isVisible()) {
                shopDialog.dismiss();
            }
            shopDialog = null;
        }
    }

    /**
     * Shows at most one prompt per game over. The review prompt appears only for a non-tutorial
     * win while the app is unrated, on the first win or when the win count reaches the stored
     * prompt count + 2: a prompt at win 5 stores 5, so the next comes at win 7. Otherwise the
     * tutorial dialog is shown if it never has been. The flag is set even when showReviewDialog
     * bails out because the fragment is not resumed.
     */
    private void maybeShowDialogs() {
        boolean isTutorialShown = false;
        if (!AppPreferences.getInstance().isRated(getContext()) && !isTutorial && isWinner) {
            if ((AppPreferences.getInstance().getGamesWon(getContext()) == 1)
                    || (AppPreferences.getInstance().getGamesWon(getContext()) == (AppPreferences.getInstance().getReviewPromptWinCount(getContext()) + 2))) {
                isTutorialShown = true;
                showReviewDialog();
            }
        }
        if (!isTutorialShown && !AppPreferences.getInstance().isTutorialDialogShown()) {
            showTutorialDialog();
        }
    }

    private void showReviewDialog() {
        // Stores the current win count before showing, which schedules the next prompt. Yes opens
        // the rating dialog. No marks the app rated, shows a toast and starts a feedback email.
        // Close only dismisses, so the prompt can return two wins later.
        if (getContext() != null && isAdded() && isResumed) {
            dismissReviewDialog();
            AppPreferences.getInstance().setReviewPromptWinCount(getContext(), AppPreferences.getInstance().getGamesWon(getContext()));
            reviewDialog = new ExitDialog2(getContext(), 1);
            reviewDialog.setTitle(getString(R.string.doYouLikeUs));
            reviewDialog.setMessage(getString(R.string.reviewMessage));
            reviewDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            reviewDialog.setYesText(getString(R.string.loveIt));
            reviewDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
            reviewDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
            reviewDialog.setNoText(getString(R.string.notGood));
            reviewDialog.setCloseVisible(true);
            reviewDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null) {
                        dismissReviewDialog();
                        showRatingDialog();
                    }
                }

                @Override
                public void onNoClicked() {
                    if (getContext() != null) {
                        dismissReviewDialog();
                        ToastManager.getInstance().showMessage("Please share your feedback", false);
                        AppPreferences.getInstance().setRated(getContext(), true);
                        if (getActivity() != null) {
                            AppUtils.sendFeedbackEmail(getContext(), ((MainActivity) getActivity()).getUserId(), 1);
                        }
                    }
                }

                @Override
                public void onCloseClicked() {
                    if (getContext() != null) {
                        dismissReviewDialog();
                    }
                }
            });
            reviewDialog.show();
        }
    }

    private void showRatingDialog() {
        // A single-button dialog whose yes action calls rateApp. Close dismisses without marking
        // the app rated.
        if (getContext() != null && isAdded() && isResumed) {
            ratingDialog = new ExitDialog2(getContext(), 1);
            ratingDialog.setTitle(getString(R.string.YouLikedUs));
            ratingDialog.setMessage(getString(R.string.ratingMsg));
            ratingDialog.setYesText(getString(R.string.sure));
            ratingDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
            ratingDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            ratingDialog.setCloseVisible(true);
            ratingDialog.setNoHidden(true);
            ratingDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null) {
                        dismissRatingDialog();
                        rateApp();
                    }
                }

                @Override
                public void onNoClicked() {

                }

                @Override
                public void onCloseClicked() {
                    if (getContext() != null) {
                        dismissRatingDialog();
                    }
                }
            });
            ratingDialog.show();
        }
    }

    private void dismissRatingDialog() {
        // Acts only while resumed. Otherwise the dialog and its reference are left as they are.
        if (getContext() != null && isAdded() && isResumed) {
            if (ratingDialog != null) {
                if (ratingDialog.isShowing()) {
                    ratingDialog.dismiss();
                }
                ratingDialog = null;
            }
        }
    }

    private void rateApp() {
        // Marking the app rated before opening the Play Store means the review prompt never
        // returns, whether or not a rating is left.
        AppPreferences.getInstance().setRated(getContext(), true);
        AppUtils.openPlayStore(getContext());
    }

    private void dismissReviewDialog() {
            if (reviewDialog != null) {
                if (reviewDialog.isShowing()) {
                    reviewDialog.dismiss();
                }
                reviewDialog = null;
            }
    }

    /**
     * Leaves the game through the back stack by checking entry names. Without a
     * "multiPlayerScreen" entry, it pops "game" and "colorSelectorScreen" inclusively. Otherwise
     * it pops the first entry present, in the order challenge mode, bet room, multiplayer, so the
     * screen below that entry is shown. Skipped while not resumed, because popping after the state
     * has been saved throws.
     */
    public void clearGameBackStack() {
        if (getActivity() != null && isAdded() && isResumed) {
            boolean hasMultiPlayerScreen = false;
            boolean hasBetRoomScreen = false, hasChallengeScreen = false;
            for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
                android.support.v4.app.FragmentManager.BackStackEntry entry = getActivity().getSupportFragmentManager().getBackStackEntryAt(i);
                if (entry.getName().equals("multiPlayerScreen")) {
                    hasMultiPlayerScreen = true;
                } else if (entry.getName().equals("betRoomScreen")) {
                    hasBetRoomScreen = true;
                } else if (entry.getName().equals("challengeModeScreen")) {
                    hasChallengeScreen = true;
                }
            }
            if (!hasMultiPlayerScreen) {
                getActivity().getSupportFragmentManager().popBackStack("game", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getActivity().getSupportFragmentManager().popBackStack("colorSelectorScreen", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                if (hasChallengeScreen) {
                    getActivity().getSupportFragmentManager().popBackStack("challengeModeScreen", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else if (hasBetRoomScreen) {
                    getActivity().getSupportFragmentManager().popBackStack("betRoomScreen", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack("multiPlayerScreen", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    /**
     * Finds the game fragment by its "game" tag, sets its ignore-saved-state flag, and pops the
     * topmost back-stack entry. Does nothing when no such fragment exists or the screen is not
     * resumed.
     */
    public void replay() {
        if (getContext() != null && isAdded() && isResumed) {
            GameFragment fragment = (GameFragment) getActivity().getSupportFragmentManager().findFragmentByTag("game");
            if (fragment != null) {
                fragment.setIgnoreSavedState(true);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Counts the filled winner slots: W1 and W3 set gives 2, and a null result gives 0.
     */
    private int countWinners(GameResult gameResult) {
        int win = 0;
        if (gameResult != null) {
            if (gameResult.getW1() != null) {
                win++;
            }
            if (gameResult.getW2() != null) {
                win++;
            }
            if (gameResult.getW3() != null) {
                win++;
            }
            if (gameResult.getW4() != null) {
                win++;
            }
        }
        return win;
    }

    /**
     * Adds one entry per token set, checked in the order p1 to p4, whose STATUS equals 3. A null
     * token set adds nothing, so a null input gives an empty list.
     */
    private List<String> getFinishedPlayers(PlayerTokens playerTokens) {
        List<String> finishedPlayers = new ArrayList<>();
        if (playerTokens != null) {
            if (playerTokens.getP1() != null && playerTokens.getP1().getSTATUS() == 3) {
                finishedPlayers.add("");
            }
            if (playerTokens.getP2() != null && playerTokens.getP2().getSTATUS() == 3) {
                finishedPlayers.add("");
            }
            if (playerTokens.getP3() != null && playerTokens.getP3().getSTATUS() == 3) {
                finishedPlayers.add("");
            }
            if (playerTokens.getP4() != null && playerTokens.getP4().getSTATUS() == 3) {
                finishedPlayers.add("");
            }
        }
        return finishedPlayers;
    }

    // Picks a player who is neither a winner nor listed as finished; otherwise the last listed one
    private String findLastPlayer(PlayerTokens playerTokens, final GameResult gameResult, final List<String> finishedPlayers, int playerCount) {
        // Reads the playerRank field, so it must run after countWinners. The loop branch runs
        // while fewer than playerCount - 1 players have finished; each later match overwrites an
        // earlier one, so the highest-numbered qualifying set wins. The fallback to the last
        // finished entry applies only when winners plus finished players account for everyone. For
        // example, 4 players with 2 winners and 2 finished give 2 + 2 = 4.
        String lastPlayer = null;
        if (playerTokens != null && gameResult != null && finishedPlayers != null) {
            if (finishedPlayers.size() < playerCount - 1) {
                if (playerTokens.getP1() != null && !isWinnerId("", gameResult) && !finishedPlayers.contains("")) {
                    lastPlayer = "";
                }
                if (playerTokens.getP2() != null && !isWinnerId("", gameResult) && !finishedPlayers.contains("")) {
                    lastPlayer = "";
                }
                if (playerTokens.getP3() != null && !isWinnerId("", gameResult) && !finishedPlayers.contains("")) {
                    lastPlayer = "";
                }
                if (playerTokens.getP4() != null && !isWinnerId("", gameResult) && !finishedPlayers.contains("")) {
                    lastPlayer = "";
                }
                if (lastPlayer == null) {
                    if (playerRank + finishedPlayers.size() == playerCount) {
                        if (!finishedPlayers.isEmpty()) {
                            lastPlayer = finishedPlayers.get(finishedPlayers.size() - 1);
                        }
                    }

                }
            } else {
                // Here at least playerCount - 1 players have finished, for example 2 of 3, so the
                // last entry in that list is used.
                if (!finishedPlayers.isEmpty()) {
                    lastPlayer = finishedPlayers.get(finishedPlayers.size() - 1);
                }
            }
        }
        return lastPlayer;
    }

    /**
     * True when the key equals any of W1..W4; false for a null result.
     */
    private boolean isWinnerId(String player, GameResult gameResult) {
        return gameResult != null && ((gameResult.getW1() != null && gameResult.getW1().equals(player))
                || (gameResult.getW2() != null && gameResult.getW2().equals(player))
                || (gameResult.getW3() != null && gameResult.getW3().equals(player))
                || (gameResult.getW4() != null && gameResult.getW4().equals(player)));
    }

    /**
     * Runs after a layout pass so the badge and counter have real positions. The start is the
     * badge's screen position. The end is the counter's window position moved so a coin of
     * ad_bubble_dimen size is centred on it. For example, a counter at x 900 and 80 px wide with a
     * 40 px coin gives 900 + 40 - 20 = 920.
     */
    private void animateCoinsFrom(final View view, final int coins) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded()) {
                    int[] startPosition = new int[2];
                    int[] endPosition = new int[2];
                    view.getLocationOnScreen(startPosition);
                    coinGameOverView.getLocationInWindow(endPosition);
                    int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                    endPosition[0] += coinGameOverView.getWidth() / 2 - (dimen / 2);
                    endPosition[1] += coinGameOverView.getHeight() / 2 - (dimen / 2);
                    animateCoins(startPosition, endPosition, coins);
                }
            }
        });
    }

    /**
     * Adds three coin images to MainActivity's overlay after clearing it. The coins start at 0,
     * 100 and 200 ms and each moves for 400 ms. At 400 ms the coin sound plays and "+coins"
     * appears, and the overlay is cleared at 1000 ms. Each coin has a new FrameLayout.LayoutParams
     * and no offset, so the translation from/to values act as positions within the overlay.
     */
    public void animateCoins(final int[] fromPos, final int[] toPos, final int coins) {
        int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimen, dimen);
        if (getActivity() != null) {
            final ImageView coin1 = new ImageView(getContext());
            coin1.setLayoutParams(params);
            coin1.setImageResource(R.drawable.coin);
            // The coins stay invisible until their animation starts, so none shows at the
            // overlay's corner beforehand.
            coin1.setVisibility(View.INVISIBLE);
            final ImageView coin2 = new ImageView(getContext());
            coin2.setLayoutParams(params);
            coin2.setImageResource(R.drawable.coin);
            coin2.setVisibility(View.INVISIBLE);
            final ImageView coin3 = new ImageView(getContext());
            coin3.setLayoutParams(params);
            coin3.setImageResource(R.drawable.coin);
            coin3.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).clearCoinOverlay();
            ((MainActivity) getActivity()).getCoinOverlay().addView(coin1);
            ((MainActivity) getActivity()).getCoinOverlay().addView(coin2);
            ((MainActivity) getActivity()).getCoinOverlay().addView(coin3);
            ((MainActivity) getActivity()).getCoinOverlay().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getContext() != null) {
                        Log.e("###", fromPos[0] + "" + toPos[0] + ", " + fromPos[1] + "" + toPos[1]);
                        final TranslateAnimation animation1 = new TranslateAnimation(
                                fromPos[0], toPos[0], fromPos[1],
                                toPos[1]); // new TranslateAnimation
                        // (xFrom,xTo, yFrom,yTo)
                        animation1.setDuration(400); // animation duration
                        // fillAfter keeps each coin at the counter after moving, until the overlay
                        // is cleared.
                        animation1.setFillAfter(true);

                        final TranslateAnimation animation2 = new TranslateAnimation(
                                fromPos[0], toPos[0], fromPos[1],
                                toPos[1]); // new TranslateAnimation
                        // (xFrom,xTo, yFrom,yTo)
                        animation2.setDuration(400); // animation duration
                        animation2.setFillAfter(true);

                        final TranslateAnimation animation3 = new TranslateAnimation(
                                fromPos[0], toPos[0], fromPos[1],
                                toPos[1]); // new TranslateAnimation
                        // (xFrom,xTo, yFrom,yTo)
                        animation3.setDuration(400); // animation duration
                        animation3.setFillAfter(true);

                        coin1.startAnimation(animation1);
                        coin1.setVisibility(View.VISIBLE);
                        // The 400 ms delay matches the first coin's travel time, so the sound and
                        // "+coins" come on its arrival.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    SoundManager.getInstance().playCoin(getContext());
                                    showEarnedCoins(coins);
                                }
                            }
                        }, 400);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin2.startAnimation(animation2);
                                    coin2.setVisibility(View.VISIBLE);
                                }

                            }
                        }, 100);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && isAdded()) {
                                    coin3.startAnimation(animation3);
                                    coin3.setVisibility(View.VISIBLE);
                                }

                            }
                        }, 200);

                        // At 1000 ms the last coin, started at 200 ms, finished 400 ms earlier, so
                        // clearing removes only coins that have already arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null && getActivity() != null && isAdded()) {
                                    ((MainActivity) getActivity()).clearCoinOverlay();
                                }

                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    private void showEarnedCoins(int coins) {
        // Shows "+coins" with its animation for 1200 ms and then hides it, if the fragment is
        // still attached.
        earnedCoinsText.setText("+" + coins);
        earnedCoinsText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.earned_coins_game_over));
        earnedCoinsText.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && isAdded() && earnedCoinsText != null) {
                    earnedCoinsText.setVisibility(View.GONE);
                }
            }
        }, 1200);
    }

    /**
     * Lets outside code refresh the balance after it changes. It does nothing while the fragment
     * is detached.
     */
    public void refreshCoins() {
        if (getContext() != null && isAdded()) {
            updateCoins();
        }
    }

    /**
     * Closes the review and rating dialogs; the tutorial dialog and the shop are left open. The
     * rating dialog closes only while the fragment is resumed.
     */
    public void releaseDialogs() {
        dismissReviewDialog();
        dismissRatingDialog();
    }
}
