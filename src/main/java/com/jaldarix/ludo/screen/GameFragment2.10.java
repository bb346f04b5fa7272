package com.jaldarix.ludo.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.PlayerDpAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.entity.RoomInfo;
import com.jaldarix.ludo.features.events.GameEvent;
import com.jaldarix.ludo.board.MoveScore;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.widget.WheelChangedListener;
import com.jaldarix.ludo.widget.WheelScrollListener;
import com.jaldarix.ludo.widget.WheelView;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment2 extends Fragment {
    public static HashMap<Integer, int[]> coordinateMap;
    public static HashMap<Integer, int[]> secondaryCoordinateMap;
    private ImageView profileImage;
    private ProgressPieView turnProgressPie;
    private View statusPanel;
    private View loadingPanel;
    private View searchPanel;
    private View bottomTurnIndicator;
    private View chatButton;
    private View menuButton;
    private View emojiButton;
    private View settingsButton;
    private View exitButton;
    private boolean viewsCreated;
    private RoomInfo roomInfo;
    private LinearLayout firstInfoLayout;
    private View firstInfoIcon;
    private View firstInfoLabel;
    private View firstInfoBadge;
    private LinearLayout secondInfoLayout;
    private View secondInfoIcon;
    private View secondInfoLabel;
    private View secondInfoBadge;
    private LinearLayout thirdInfoLayout;
    private View thirdInfoIcon;
    private View thirdInfoLabel;
    private View thirdInfoBadge;
    private Handler uiHandler;
    private ArrayList<View> animatingViews;
    private TextView statusText;
    private boolean boardResized;
    private boolean autoMoved;
    private TextView dialogLabel;
    private int boardScale;
    private boolean gameStarted;
    private boolean canSplitPath;
    private boolean hasMovesPending;
    private long sessionStartTime;
    private WheelView leftWheel;
    private WheelView centerWheel;
    private WheelView matchingBottomRight;
    private boolean bottomRightWheelActive;
    private boolean isTimerOn;
    private boolean isNetworkOk;
    private long countdownMillis;
    private Timer countdownTimer;
    private TextView countdownLabel;
    private TextView xpText;
    private View bubbleOverlay;
    private ProgressPieView progressPie;
    private BundleHandler progressHolder;
    private View avatarPanel;
    private ImageView avatarImage_A;
    private TextView avatarName_A;
    private TextView attemptsText_A;
    private TextView avatarRank;
    private View avatarFrame;
    private boolean hasOverlay;
    private View dialogAnchor;
    private String boardTag;
    private View dialogContent;
    private PlayerTurn gameEngine;
    private BoardView boardView2;
    private GameView gameController;
    private GameEvent gameEvent;
    private RelativeLayout boardLayout;
    private float boardRotation;
    private boolean viewReady;
    private TextView titleText;
    private View overlayView;
    private View infoPanel;
    private View bottomBar;
    private ImageView arrowImage;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            autoMoveSingleToken();
        }
    };
    /**
     * -100 is outside every state setConnectionState handles.
     */
    private int connectionState = -100;
    private int currentPlayer2 = -1;
    /**
     * 1 is the voice-chat-off state.
     */
    private int voiceChatState = 1;

    /**
     * A weak reference lets a queued message outlive the fragment without keeping it in memory.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 fragment = getFragment();
                int messageTurnNumber;
                int messageDiceValue;
                Bundle bundle = msg.getData();
                if (fragment != null) {
                    if (fragment.getContext() != null && bundle != null) {
                        // Bundle.getInt returns 0 for a missing key.
                        messageTurnNumber = bundle.getInt("tc");
                        messageDiceValue = bundle.getInt("type");

                        fragment.handleTurnTimeout(messageTurnNumber, messageDiceValue);

                    }
                }

            } catch (JsonSyntaxException jSyE) {
                com.google.b.a.a.a.a.a_2.a(jSyE);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * This handler backs progressHolder. It receives the delayed turn timeout that
     * scheduleTurnTimeout sends.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;
        private BundleHandler(GameFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment = fragmentRef.get();

            if (fragment != null) {
                Bundle bundle = msg.getData();
                fragment.handleMoveMessage(bundle);
            }
        }
    }

    // =====================================================================
    // Wheel setup & spinning
    // =====================================================================

    private void setupWheel(WheelView wheelView, Context context, String label) {
        if (getContext() != null) {
            wheelView.setViewAdapter(new PlayerDpAdapter(getContext(), getAvatarIds()));
            // The start index is 0 to 9, while the adapter holds four avatars.
            wheelView.setCurrentItem((int) (Math.random() * 10));
            wheelView.addChangingListener(new WheelChangedListener() {
                @Override
                public void onValueChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
            wheelView.addScrollingListener(new WheelScrollListener() {
                @Override
                public void onScrollStarted(WheelView wheel) {
                }

                @Override
                public void onScrollFinished(WheelView wheel) {
                }
            });
            wheelView.setCircularClipped(true);
            wheelView.setVisibleItems(1);
            wheelView.setCyclic(true);

            wheelView.setInterpolator(new LinearInterpolator());
            wheelView.setEnabled(false);
            setWheelActive(wheelView);
        }
    }

    private void setWheelActive(final WheelView wheelView) {
        switch (wheelView.getId()) {
            case R.id.matchingView_bottomRight:
                bottomRightWheelActive = true;
                break;
            case R.id.matchingView_topLeft:
                isNetworkOk = true;
                break;
            case R.id.matchingView_topRight:
                isTimerOn = true;
                break;
            default:
                break;
        }
        // The flag is set before posting, and the runnable reads it again after 1000 ms. If
        // setWheelInactive runs in that second, the spin never starts.
        wheelView.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isWheelActive;
                switch (wheelView.getId()) {
                    case R.id.matchingView_bottomRight:
                        isWheelActive = bottomRightWheelActive;
                        break;
                    case R.id.matchingView_topLeft:
                        isWheelActive = isNetworkOk;
                        break;
                    case R.id.matchingView_topRight:
                        isWheelActive = isTimerOn;
                        break;
                    default:
                        isWheelActive = false;
                        break;
                }
                if (getContext() != null && isWheelActive) {
                    // This re-applies the current item without animation before the spin begins.
                    wheelView.setCurrentItem(wheelView.getCurrentItem(), false);
                    wheelView.spin(400, 60000);
                }
            }
        }, 1000);
    }

    private void setWheelInactive(WheelView wheelView) {
        switch (wheelView.getId()) {
            case R.id.matchingView_bottomRight:
                bottomRightWheelActive = false;
                break;
            case R.id.matchingView_topLeft:
                isNetworkOk = false;
                break;
            case R.id.matchingView_topRight:
                isTimerOn = false;
                break;
            default:
                break;
        }
        // Clearing the flag above also cancels a spin still waiting in setWheelActive.
        wheelView.stopScrolling();
    }

    /**
     * A new list is built on every call.
     */
    private List<Integer> getAvatarIds() {
        List<Integer> avatarIds = new ArrayList<>();
        avatarIds.add(R.drawable.avatar_1);
        avatarIds.add(R.drawable.avatar_6);
        avatarIds.add(R.drawable.avatar_3);
        avatarIds.add(R.drawable.avatar_7);
        return avatarIds;
    }

    // =====================================================================
    // Countdown timer
    // =====================================================================

    private void startCountdown(long millisUntilFinished) {
        // Any running timer is cancelled first, so two timers never decrement countdownMillis
        // together.
        stopCountdown();
        countdownMillis = millisUntilFinished;
        updateCountdownText();
        countdownTimer = new Timer();
        // The first tick comes after one second, then every second. The task runs on the Timer
        // thread, so label and wheel changes are posted to the UI thread. Attachment is checked
        // again there because the fragment may detach in between.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null) {
                        // Example: starting at 3000, ticks show 00:02, 00:01 and 00:00. The next
                        // run sees 0, cancels the timer from inside its own task, and stops all
                        // three wheels.
                        if (countdownMillis > 1) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null) {
                                        tickCountdown();
                                    }
                                }
                            });
                        } else {
                            stopCountdown();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getContext() != null) {
                                            setWheelInactive(matchingBottomRight);
                                            setWheelInactive(centerWheel);
                                            setWheelInactive(leftWheel);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    com.google.b.a.a.a.a.a_2.a(e);
                }
            }
        }, 1000, 1000);
    }

    private void tickCountdown() {
        countdownMillis -= 1000;
        updateCountdownText();
    }

    private void updateCountdownText() {
        long remaining = countdownMillis;
        // Minutes are taken modulo the hour and seconds modulo the minute, so hours are dropped.
        // For example, 125000 ms gives "02:05", and 3725000 ms also gives "02:05". Locale.ENGLISH
        // keeps the digits ASCII.
        String formatted = String.format(Locale.ENGLISH, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(remaining) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)),
                TimeUnit.MILLISECONDS.toSeconds(remaining) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)));
        countdownLabel.setText(formatted);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public long getCountdownMillis() {
        return countdownMillis;
    }

    // =====================================================================
    // XP animation
    // =====================================================================

    private void showXpGain(int amount) {
        // Zero or negative amounts, or a missing view, show nothing and play no sound.
        if (getContext() != null && xpText != null && amount > 0) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.xp_animation);
            xpText.setText("+" + amount + "xp");
            xpText.startAnimation(anim);
            xpText.setVisibility(View.VISIBLE);
            SoundManager.getInstance().playXpGained(getContext());
        }
    }

    // =====================================================================
    // Connection state management (UI)
    // =====================================================================

    public void setConnectionState(int state) {
        connectionState = state;
        // The state is stored even for -2, but -2 and unlisted values change nothing on screen.
        if (state != -2) {
            switch (state) {
                case 0:
                    setCountdownText(R.string.connecting);
                    if (gameEngine == null && getContext() != null && !gameStarted) {
                        refreshPlayerPanels();
                    }
                    break;
                case 1:
                    if (gameEngine == null && getContext() != null && !gameStarted) {
                        if (!canSplitPath) {
                            refreshPlayerPanels();
                        }
                        // Repeated state-1 calls start the countdown only once, while no timer
                        // exists.
                        if (countdownTimer == null) {
                            countdownLabel.setVisibility(View.VISIBLE);
                            startCountdown(countdownMillis);
                        }
                    }
                    if (canSplitPath) {
                        setCountdownText(R.string.searchingForOpponentTeam);
                    } else {
                        setCountdownText(R.string.searchingForOpponent);
                    }
                    break;
                case 2:
                    setCountdownText(R.string.connectingToGame);
                    resetTurnState();
                    break;
                case 3:
                    setCountdownText(R.string.preparingBoard);
                    resetTurnState();
                    break;
                default:
                    break;
            }
        }
    }

    public void setCountdownMillis(long millis) {
        this.countdownMillis = millis;
    }

    // =====================================================================
    // Turn / roll result handling
    // =====================================================================

    private void handleTurnResult(int result) {
        int dieResult = result;
        // Result 3 is handled only when the selected token equals the turn count. Any other result
        // is handled only on the local turn while the selected token is below the turn count.
        if (dieResult != 3) {
            if (isLocalTurn() && gameEngine.getSelectedToken() < gameEngine.getCurrentState().getTurnCount()) {
                if (dieResult == 1) {
                    Account userAccount = AppPreferences.getInstance().getUserStats();
                    long undoCost = getUndoTurnId();
                    int remainingUndos = getUndoRemaining();
                    String undoGameId = AppPreferences.getInstance().getUndoGameId();
                    // Undo is offered only when the overlay is on, stats exist, a cost is defined
                    // for the next attempt, the undo game id matches this game's title, the gems
                    // cover the cost and attempts remain. If any check fails, undo is disabled and
                    // the result goes out at once.
                    if (hasOverlay && userAccount != null && undoCost > -1) {
                        if (undoGameId == null || !undoGameId.equals(gameController.getTitle())
                                || userAccount.getGems() < undoCost || remainingUndos <= 0) {
                            markUndoDisabled();
                            sendMoveResult();
                        } else {
                            // Before the turn starts, the roll is saved as {"gId", "dV", "tC"} so
                            // the pending dice survive until the move is sent.
                            if (gameController != null && gameEngine != null && gameEngine.getCurrentState() != null) {
                                String prefGameId = gameController.getTitle();
                                if (prefGameId != null && !prefGameId.isEmpty()) {
                                    try {
                                        JSONObject diceData = new JSONObject();
                                        diceData.put("gId", prefGameId);
                                        diceData.put("dV", gameEngine.getCurrentRoll());
                                        diceData.put("tC", gameEngine.getCurrentState().getTurnCount());
                                        AppPreferences.getInstance().setRolledDice(diceData.toString());
                                    } catch (JSONException ex) {
                                        com.google.b.a.a.a.a.a_2.a(ex);
                                    }
                                }
                            }
                            beginTurn();
                        }
                    } else {
                        markUndoDisabled();
                        sendMoveResult();
                    }
                } else {
                    markUndoDisabled();
                    sendMoveResult();
                }
            }
        } else if (dieResult == 3 && gameEngine.getSelectedToken() == gameEngine.getCurrentState().getTurnCount()) {
            checkTurnOutcome();
        }
    }

    private long getUndoTurnId() {
        String undoCost = AppPreferences.getInstance().getUndoCost();
        long id = -1;
        if (undoCost != null && !undoCost.isEmpty()) {
            // The preference is a comma-separated cost list, indexed by the undo attempts already
            // made. For example, "5,10,20" after one attempt gives 10, and after three attempts
            // gives -1. A non-numeric entry throws NumberFormatException here.
            String[] parts = undoCost.split(",");
            int undoAttempts = AppPreferences.getInstance().getCurrentUndoAttempts();
            if (parts.length > undoAttempts) {
                id = Integer.parseInt(parts[undoAttempts].trim());
            }
        }
        return id;
    }

    private int getUndoRemaining() {
        // This is clamped at zero. For example, a max of 3 with 5 attempts shows 0, not -2.
        return Math.max(AppPreferences.getInstance().getMaxUndo() - AppPreferences.getInstance().getCurrentUndoAttempts(), 0);
    }

    private void performUndo() {
        // The bubbleOverlay tag is the undo-allowed flag. markUndoEnabled sets it in beginTurn,
        // and markUndoDisabled clears it in resetProgress and whenever a result is sent.
        if (getActivity() != null && isLocalTurn() && (Boolean) bubbleOverlay.getTag() && isLocalTurn() && gameEngine.getCurrentState().getTurnCount() != currentPlayer2) {
            // Pending moves, selection, the timeout and progress are cleared before undoing, so
            // the undone roll cannot time out or be sent later. Disabling undo here blocks a
            // second undo on the same roll.
            hasMovesPending = false;
            clearTokenSelection();
            cancelTurnTimeout();
            resetProgress();
            markUndoDisabled();
            // Only game type 0 counts the attempt and logs it. Other types undo without using up
            // an attempt.
            if (gameEngine.getGameType() == 0) {
                AppPreferences.getInstance().setCurrentUndoAttempts(AppPreferences.getInstance().getCurrentUndoAttempts() + 1);
                ((MainActivity) getActivity()).updateUndoAttempts(AppPreferences.getInstance().getCurrentUndoAttempts());
                sendUndoAnalytics(AppPreferences.getInstance().getCurrentUndoAttempts());
            }
            refreshUndoCounter();
            if (gameEngine.getGameType() == 0) {
                gameEngine.undoMove();
                if (gameController != null) {
                    String prefGameId = gameController.getTitle();
                    if (prefGameId != null && !prefGameId.isEmpty()) {
                        try {
                            JSONObject diceData = new JSONObject();
                            diceData.put("gId", prefGameId);
                            diceData.put("dV", gameEngine.getCurrentRoll());
                            diceData.put("tC", gameEngine.getCurrentState().getTurnCount());
                            AppPreferences.getInstance().setRolledDice(diceData.toString());
                        } catch (JSONException ex) {
                            com.google.b.a.a.a.a.a_2.a(ex);
                        }
                    }
                }
                playUndoAnimation();
                SoundManager.getInstance().playUndoGong(getContext());
                // After 1100 ms the roll animation replays, but only if the fragment is still
                // attached, it is still the local turn and the turn count is still above the
                // selected token.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null || gameEngine == null || !isLocalTurn() ||
                                gameEngine.getCurrentState() == null ||
                                gameEngine.getCurrentState().getTurnCount() <= gameEngine.getSelectedToken()) {
                            return;
                        }
                        playRollAnimation(2);
                    }
                }, 1100);
            } else {
                gameEngine.undoMove();
                if (gameController != null) {
                    String prefGameId = gameController.getTitle();
                    if (prefGameId != null && !prefGameId.isEmpty()) {
                        try {
                            JSONObject diceData = new JSONObject();
                            diceData.put("gId", prefGameId);
                            diceData.put("dV", gameEngine.getCurrentRoll());
                            diceData.put("tC", gameEngine.getCurrentState().getTurnCount());
                            AppPreferences.getInstance().setRolledDice(diceData.toString());
                        } catch (JSONException ex) {
                            com.google.b.a.a.a.a.a_2.a(ex);
                        }
                    }
                }
                playUndoAnimation();
                SoundManager.getInstance().playUndoGong(getContext());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null || gameEngine == null || !isLocalTurn() ||
                                gameEngine.getCurrentState() == null ||
                                gameEngine.getCurrentState().getTurnCount() <= gameEngine.getSelectedToken()) {
                            return;
                        }
                        playRollAnimation(2);
                    }
                }, 1100);
            }
        }
    }

    private void sendUndoAnalytics(int undoCount) {
        if (getActivity() != null) {
            Bundle params = new Bundle();
            params.putInt("undo_attempts", undoCount);
            ((MainActivity) getActivity()).logEvent("undo_dice", params);
        }
    }

    private void playUndoAnimation() {
        bottomTurnIndicator.clearAnimation();
        bottomTurnIndicator.setAnimation(null);
        bottomTurnIndicator.setBackgroundResource(R.drawable.dice_undo);
        AnimationSet shrinkAnimation = new AnimationSet(false);
        // Type 1 is Animation.RELATIVE_TO_SELF, so the shrink pivots at 20% across and 80% down.
        // The grow below uses the mirrored pivot.
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.2f, 1, 0.8f);
        scaleOut.setDuration(400);
        scaleOut.setFillAfter(true);
        shrinkAnimation.addAnimation(scaleOut);
        bottomTurnIndicator.startAnimation(shrinkAnimation);
        // Timeline: the shrink runs from 0 to 400 ms. The grow is posted at 405 ms with a 410 ms
        // offset, so it runs from about 815 to 1215 ms. fillAfter keeps each end scale.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || bottomTurnIndicator == null) {
                    return;
                }
                ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.8f, 1, 0.2f);
                scaleIn.setDuration(400);
                scaleIn.setStartOffset(410);
                scaleIn.setFillAfter(true);
                bottomTurnIndicator.startAnimation(scaleIn);
            }
        }, 405);

        // At 1500 ms the indicator is hidden if the turn has passed to another player during the
        // animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && !isLocalTurn()) {
                    bottomTurnIndicator.clearAnimation();
                    bottomTurnIndicator.setAnimation(null);
                    bottomTurnIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }, 1500);
    }

    // =====================================================================
    // Turn lifecycle
    // =====================================================================

    private void beginTurn() {
        if (getContext() != null) {
            // resetProgress also disables undo, so it must run before markUndoEnabled or the turn
            // would start with undo off.
            resetProgress();
            markUndoEnabled();
            applyAutoMoves();
            // The progress pie is shown only when the player has no token at home. The timeout is
            // scheduled either way.
            if (!hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())) {
                progressPie.setVisibility(View.VISIBLE);
                // The cast to int truncates values above Integer.MAX_VALUE.
                progressPie.setMax((int) sessionStartTime);
                progressPie.animateProgress(0, (int) sessionStartTime);
            }
            scheduleTurnTimeout(gameEngine.getCurrentState().getTurnCount(), gameEngine.getCurrentRoll());
        }
    }

    private void applyAutoMoves() {
        List<MoveScore> validMoves;
        // The engine is marked busy even when three sixes skip the move search.
        gameEngine.setBusy(true);
        if (!gameEngine.hasThreeSixes()) {
            PlayerTurn.TokenPosition[] allTokens;
            String playerKey;
            if (!canSplitPath) {
                allTokens = gameEngine.getTokenPositions();
                playerKey = gameEngine.getPlayerKey();
            } else if (gameEngine.countHomeTokens() < 4) {
                allTokens = gameEngine.getTokenPositions();
                playerKey = gameEngine.getPlayerKey();
            } else {
                playerKey = gameEngine.getPartnerKey();
                List partnerTokens = gameEngine.listTokensOf(playerKey);
                allTokens = (PlayerTurn.TokenPosition[]) partnerTokens.toArray(new PlayerTurn.TokenPosition[partnerTokens.size()]);
            }
            validMoves = gameEngine.evaluateTokenMoves(allTokens,
                    getActivity() != null ? ((MainActivity) getActivity()).getGameSettings() : null,
                    gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(),
                    false, playerKey);
            validMoves = filterMovableTokens(validMoves);
            if (validMoves.size() > 0) {
                // Every remaining move gets a highlight ring, and its token is flagged as rolled.
                for (MoveScore scoredMove : validMoves) {
                    showActiveRing(scoredMove.homeScore);
                    gameEngine.getTokenById(scoredMove.baseScore).setRolled(true);
                }
                hasMovesPending = true;
                gameEngine.setLastDice(gameEngine.getCurrentState().getTurnCount());
                autoMoved = true;
            }
        }
    }

    private void resetProgress() {
        if (getContext() != null) {
            markUndoDisabled();
            progressPie.setVisibility(View.GONE);
            progressPie.stopAnimating();
        }
    }

    private void sendMoveResult() {
        if (gameController != null) {
            // The pending timeout is removed before the result is sent, so it cannot send a second
            // result for the same turn.
            cancelTurnTimeout();
            if (gameEngine.getGameType() == 0) {
                gameController.setPosition(gameEngine.getCurrentRoll(), gameEngine.getCurrentState().getTurnCount());
            } else {
                gameController.setPositionAnimated(gameEngine.getCurrentRoll(), gameEngine.getCurrentState().getTurnCount(), gameEngine.isUndone());
            }
        }
    }

    private void handleMoveMessage(Bundle bundle) {
        int turnCount = bundle.getInt("tc");
        // A timeout can arrive after the turn has moved on. It acts only when its "tc" still
        // equals the current turn count and that count is above the selected token; any other
        // message is dropped.
        if (gameEngine != null && gameEngine.getCurrentState() != null &&
                gameEngine.getCurrentState().getTurnCount() == turnCount &&
                turnCount > gameEngine.getSelectedToken()) {
            if (gameController != null) {
                // When the counts match, type 0 passes the message's turn count and other types
                // pass the current one, so both are the same value.
                if (gameEngine.getGameType() == 0) {
                    gameController.setPosition(bundle.getInt("pv"), turnCount);
                } else {
                    gameController.setPositionAnimated(bundle.getInt("pv"), gameEngine.getCurrentState().getTurnCount(), false);
                }
                resetProgress();
            }
        }
    }

    // =====================================================================
    // Turn timeout management
    // =====================================================================

    private void scheduleTurnTimeout(int turnCount, int diceValue) {
        // Calling cancel first leaves at most one pending what=10 message, so a new turn's timeout
        // never runs beside an older one. The delay is sessionStartTime in milliseconds, the same
        // value beginTurn uses as the progress pie's maximum, so the pie fills just as the timeout
        // fires.
        cancelTurnTimeout();
        Message msg = progressHolder.obtainMessage(10);
        msg.what = 10;
        Bundle bundle = new Bundle();
        bundle.putInt("pv", diceValue);
        bundle.putInt("tc", turnCount);
        msg.setData(bundle);
        progressHolder.sendMessageDelayed(msg, sessionStartTime);
    }

    private void cancelTurnTimeout() {
        progressHolder.removeMessages(10);
    }

    private void markUndoEnabled() {
        if (getContext() != null && bubbleOverlay != null) {
            // A Boolean tag, not a field, carries the undo-allowed state that performUndo reads.
            bubbleOverlay.setTag(true);
        }
    }

    private void markUndoDisabled() {
        if (getContext() != null && bubbleOverlay != null) {
            bubbleOverlay.setTag(false);
        }
    }

    // =====================================================================
    // Undo panel
    // =====================================================================

    private void toggleUndoPanel() {
        if (getContext() != null && avatarPanel != null) {
            // The panel content is refreshed only when opening, not when closing.
            if (avatarPanel.getVisibility() == View.VISIBLE) {
                avatarPanel.setVisibility(View.GONE);
            } else {
                avatarPanel.setVisibility(View.VISIBLE);
                updateUndoPanel(gameController.getTitle(), AppPreferences.getInstance().getCurrentUndoAttempts());
            }
        }
    }

    private void hideUndoPanel() {
        if (getContext() != null && avatarPanel != null) {
            avatarPanel.setVisibility(View.GONE);
        }
    }

    private void updateUndoPanel(String gameTitle, int undoAttempts) {
        if (getContext() != null) {
            String undoGameTitle = AppPreferences.getInstance().getUndoGameId();
            if (hasOverlay && undoGameTitle != null && undoGameTitle.equals(gameTitle)) {
                avatarImage_A.setImageResource(R.drawable.check_box);
                avatarName_A.setText(R.string.undoEnableDesc);
                // Remaining undos are clamped at zero in both branches.
                attemptsText_A.setText(String.valueOf(Math.max(AppPreferences.getInstance().getMaxUndo() - undoAttempts, 0)));
            } else {
                avatarImage_A.setImageResource(R.drawable.uncheck_box);
                avatarName_A.setText(R.string.undoDisableDesc);
                attemptsText_A.setText(String.valueOf(Math.max(AppPreferences.getInstance().getMaxUndo() - undoAttempts, 0)));
            }
            refreshUndoCounter();
        }
    }

    private void switchUndoTarget() {
        String undoGameTitle = AppPreferences.getInstance().getUndoGameId();
        String activeGameTitle = gameController.getTitle();
        // Toggles undo off when it is already enabled for the current game
        AppPreferences.getInstance().setUndoGameId(
                undoGameTitle != null && undoGameTitle.equals(activeGameTitle) ? null : activeGameTitle);
        updateUndoPanel(activeGameTitle, AppPreferences.getInstance().getCurrentUndoAttempts());
    }

    private void refreshUndoCounter() {
        long undoFee = getUndoTurnId();
        String enabledGameId = AppPreferences.getInstance().getUndoGameId();
        if (gameController != null) {
            String currentGameId = gameController.getTitle();
            if (currentGameId != null) {
                // The fee badge can show only when a cost exists for the next attempt and the
                // overlay is on.
                if (undoFee > -1 && hasOverlay) {
                    avatarRank.setText(String.valueOf(undoFee));
                    if (enabledGameId == null || (!enabledGameId.equals(currentGameId) && (gameEngine == null || !hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard())))) {
                        bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                        avatarRank.setVisibility(View.GONE);
                        avatarFrame.setVisibility(View.GONE);
                    } else if (overlayView.getVisibility() != View.VISIBLE) {
                        Account userAccount = AppPreferences.getInstance().getUserStats();
                        if (userAccount == null || userAccount.getGems() < undoFee || (gameEngine != null && hasPlayerAtHome(gameEngine.getPlayerKey(), gameEngine.getBoard()))) {
                            bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                            avatarRank.setVisibility(View.VISIBLE);
                            avatarFrame.setVisibility(View.VISIBLE);
                        } else {
                            bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                            avatarRank.setVisibility(View.VISIBLE);
                            avatarFrame.setVisibility(View.VISIBLE);
                        }
                    } else {
                        avatarRank.setVisibility(View.GONE);
                        avatarFrame.setVisibility(View.GONE);
                    }
                } else {
                    avatarRank.setVisibility(View.GONE);
                    avatarFrame.setVisibility(View.GONE);
                    if (hasOverlay) {
                        bubbleOverlay.setBackgroundResource(R.drawable.undo_gs);
                    }
                }
            }
        }
    }

    public void onReleaseViews() {
        updateCoinCount();
    }

    // =====================================================================
    // Voice chat state
    // =====================================================================

    public void setVoiceChatState(int state) {
        voiceChatState = state;
        try {
            // A state of 1 means voice chat is off, and any other value means on. The same test
            // picks the "off" or "on" label below.
            if (state == 1) {
                if (dialogContent != null) {
                    dialogContent.setVisibility(View.GONE);
                }
                if (dialogAnchor != null) {
                    dialogAnchor.setVisibility(View.GONE);
                }
            } else {
                if (dialogContent != null) {
                    dialogContent.setVisibility(View.VISIBLE);
                }
                if (dialogAnchor != null) {
                    dialogAnchor.setVisibility(View.VISIBLE);
                }
            }
            // The label is rewritten only outside team mode and only once boardTag is set.
            if (!canSplitPath && dialogLabel != null && boardTag != null) {
                dialogLabel.setText(boardTag + "\n"
                        + getString(R.string.voiceChat,
                        voiceChatState == 1
                                ? getString(R.string.off)
                                : getString(R.string.on)));
            }
        } catch (Exception ex) {
            com.google.b.a.a.a.a.a_2.a(ex);
        }
    }

    // =====================================================================
    // Board refresh
    // =====================================================================

    public void refreshBoard() {
        try {
            // Token positions are updated before the engine refreshes all tokens, and layout runs
            // last. Any failure is logged and the board is left as it was.
            updateTokenPositions();
            if (gameEngine != null) {
                gameEngine.updateAllTokens();
                if (boardView2 != null) {
                    boardView2.invalidate();
                }
                layoutPieces(getContext(), boardRotation, boardScale);
            }
        } catch (Exception ex) {
            com.google.b.a.a.a.a.a_2.a(ex);
        }
    }
}
