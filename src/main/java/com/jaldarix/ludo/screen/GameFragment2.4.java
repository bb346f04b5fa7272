package com.jaldarix.ludo.screen;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardOverlayView;
import com.jaldarix.ludo.customView.PopupMenuView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.game.engine.LudoEngine;
import com.jaldarix.ludo.game.engine.LudoEngine.TokenPosition;
import com.jaldarix.ludo.board.MoveScore;
import com.jaldarix.ludo.board.MoveScore.Priority;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.match.state.MatchState;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GameController;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TooltipManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameFragment2 extends Fragment {
    public static HashMap<Integer, int[]> boardCoordinates;
    public static HashMap<Integer, int[]> boardOffsets;
    private ImageView diceImageTopLeft;
    private ImageView diceImageTopRight;
    private ProgressPieView timerPieBottomLeft;
    private ProgressPieView timerPieTopLeft;
    private ProgressPieView timerPieTopRight;
    private ProgressPieView timerPieBottomRight;
    private View playerPanelTopLeft;
    private View playerPanelTopRight;
    private View playerPanelBottomLeft;
    private View playerPanelBottomRight;
    private View topDiceSlot;
    private View dialogRootView;
    private View bottomTurnIndicator;
    private View diceBottomRight;
    private View pathOne;
    private View pathTwo;
    private View bottomLeftArrow;
    private View bottomRightArrow;
    private View finishOne;
    private View dicePanel;
    private View finishThree;
    private View bottomTurnAnimView;
    private TextView turnTimerText;
    private View undoView;
    private View progressView;
    private View resultView;
    private View timeoutView;
    private View undoDisabledView;
    private View undoToggleView;
    private View undoPanelView;
    private Handler moveHandler;
    private View chatMenuParent;
    private boolean timerPaused;
    private boolean moveInProgress;
    private boolean isLayoutReady;
    private boolean touchBlocked;
    private boolean autoMoved;
    private int winningCoins;
    private View bannerView;
    private View bottomBar;
    private boolean chatOpen;
    private ImageView chatIcon;
    private TextView chatIndicatorTitle;
    private View chatEnableView;
    private View chatDisableView;
    private boolean chatLocked;
    private TextView chatHint;
    private ImageView sendToAllCheckBox;
    private ImageView botIndicatorImage;
    private boolean isInputLocked;
    private boolean gameStarted;
    private ExitDialog exitDialog;
    private View boardView;
    private EditText chatInput;
    private boolean hasMovesPending;
    private View playerDpParentTopLeft;
    private View playerDpParentTopRight;
    private View bottomLeftPlayerView;
    private View bottomRightPlayerView;
    private View bottomRightNameView;
    private View chatBubbleTwo;
    private View chatBubbleThree;
    private boolean isSendToAll;
    private View bubbleOverlay;
    private TextView avatarRank;
    private View avatarFrame;
    private PopupMenuView dialogView;
    private TooltipManager tooltipManager;
    private View botTurnIndicatorBottomLeft;
    private boolean bottomPanelHidden;
    private LudoEngine gameEngine;
    private BoardOverlayView boardOverlay;
    private GameController gameController;
    private MatchState matchState;
    private RelativeLayout boardContainer;
    private float boardRotation;
    private boolean animationRunning;
    private Timer uiTimer;
    private TextView titleText;
    private View leftActionView;
    private View rightActionView;
    private View rootView;
    private View diceDialogTopRight;
    private View bottomBar2;
    private View bottomIndicatorGroup;
    private ImageView diceImageBottomLeft;
    private ImageView diceImageBottomRight;

    private Runnable noMoveRunnable = new Runnable() {
        @Override
        public void run() {
            handleNoMoveAvailable();
        }
    };

    /**
     * -1 means no turn or player has been recorded yet.
     */
    private int currentTurn = -1;
    private int currentPlayer2 = -1;
    private int lastTokenIndex = -1000;

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep a closed
     * fragment in memory. Once the fragment has been collected, messages are dropped without any
     * effect.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 GameFragment2) {
            this.fragmentRef = new WeakReference<>(GameFragment2);
        }

        @Override
        public void handleMessage(Message message) {
            GameFragment2 GameFragment2 = fragmentRef.get();
            if (GameFragment2 != null) {
                GameFragment2.handleMoveMessage(message.getData());
            }
        }
    }

    /**
     * Returns true for every id it handles and false for any other view. The gift actions use
     * seats 5, 6 and 7, and the player actions use seats 1 to 4.
     */
    private boolean handleClick(View view) {
        switch (view.getId()) {
            case R.id.invite_topLeft:
            case R.id.invite_topRight:
            case R.id.invite_bottomLeft:
            case R.id.invite_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                shareResult();
                return true;
            case R.id.gift_topLeft:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                // A missing or non-String tag skips the action, but the panels above are still
                // hidden.
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 5);
                }
                return true;
            case R.id.gift_topRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 6);
                }
                return true;
            case R.id.gift_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    startGiftSelection((String) view.getTag(), 7);
                }
                return true;
            case R.id.playerDp_top_left:
                hideUndoPanel();
                hidePanel();
                hideBottomBar();
                hideChatPanel();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    applyPlayerAction((String) view.getTag(), 2);
                }
                LudoUtils.pulseView(playerDpParentTopLeft);
                return true;
            case R.id.playerDp_top_right:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    applyPlayerAction((String) view.getTag(), 3);
                }
                LudoUtils.pulseView(playerDpParentTopRight);
                return true;
            case R.id.playerDp_bottom_left:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    applyPlayerAction((String) view.getTag(), 1);
                }
                LudoUtils.pulseView(bottomLeftPlayerView);
                return true;
            case R.id.playerDp_bottom_right:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                if (view.getTag() != null && view.getTag() instanceof String) {
                    applyPlayerAction((String) view.getTag(), 4);
                }
                LudoUtils.pulseView(bottomRightPlayerView);
                return true;
            case R.id.playerName_topLeft:
                // Player names only act while the matching bubble is visible. Otherwise the click
                // is consumed and does nothing.
                if (chatBubbleThree.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (chatBubbleThree.getTag() != null && chatBubbleThree.getTag() instanceof String) {
                        startGiftSelection((String) chatBubbleThree.getTag(), 5);
                    }
                }
                return true;
            case R.id.playerName_topRight:
                if (chatBubbleTwo.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (chatBubbleTwo.getTag() != null && chatBubbleTwo.getTag() instanceof String) {
                        startGiftSelection((String) chatBubbleTwo.getTag(), 6);
                    }
                }
                return true;
            case R.id.playerName_bottomRight:
                if (bottomRightNameView.getVisibility() == View.VISIBLE) {
                    hideUndoPanel();
                    hidePanel();
                    hideChatPanel();
                    hideBottomBar();
                    if (bottomRightNameView.getTag() != null && bottomRightNameView.getTag() instanceof String) {
                        startGiftSelection((String) bottomRightNameView.getTag(), 7);
                    }
                }
                return true;
            case R.id.yes_chatEnable:
                // Chat is enabled only for the current match id. Storing null turns chat off for
                // any match.
                AppPreferences.getInstance().setChatEnabledForMatchId(gameController.getTitle());
                updateChatVisibility();
                return true;
            case R.id.no_chatEnable:
                AppPreferences.getInstance().setChatEnabledForMatchId(null);
                hideChatPanel();
                return true;
            case R.id.chatMenuIcon_game:
                hideUndoPanel();
                hideChatPanel();
                togglePanel();
                hideBottomBar();
                tooltipManager.setVisibility(View.GONE);
                return true;
            case R.id.closeGifts:
                setGiftPanelVisible(false);
                return true;
            case R.id.pmSend_game:
                hideUndoPanel();
                hideBottomBar();
                hideBottomBar();
                if (chatInput != null && chatInput.getText() != null) {
                    if (!chatInput.getText().toString().trim().isEmpty()) {
                        hideChatPanel();
                        sendEmojiMessage(chatInput.getText().toString().trim());
                        chatInput.setText("");
                    }
                }
                return true;
            case R.id.privateChatMenuIcon_game:
                hideUndoPanel();
                hideBottomBar();
                hidePanel();
                hideBottomBar();
                toggleChatPanel();
                return true;
            case R.id.topBarLeftItem_gameScreen_touch:
                // Acts as a toggle: an open popup is dismissed, and otherwise a new one is
                // created.
                if (dialogView != null) {
                    dismissPopup();
                } else {
                    initPopup();
                }
                return true;
            case R.id.topBarRightItem_gameScreen:
                hideUndoPanel();
                hideBottomBar();
                showBottomBar();
                return true;
            case R.id.diamondParent_game:
            case R.id.diamondAdd_home:
                hideUndoPanel();
                notifyMainActivity();
                return true;
            case R.id.coinPile_game:
            case R.id.winningCoinsParent_game:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                showPlayerDialog();
                return true;
            case R.id.sendToAll:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                isSendToAll = !isSendToAll;
                updateCheckBox();
                return true;
            case R.id.saleBanner:
                hideUndoPanel();
                resumeGameActivity();
                return true;
            case R.id.undoDice:
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                // A true tag performs the undo directly. A false tag only opens or closes the undo
                // panel.
                if ((Boolean) view.getTag()) {
                    performUndo();
                } else {
                    toggleUndoPanel();
                }
                return true;
            case R.id.botIndicator_game:
                requestBotDeactivate();
                return true;
            case R.id.undoEnableToggle:
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                switchUndoTarget();
                return true;
            case R.id.chatIndicator_gameScreen:
                AppPreferences.getInstance().setChatEnabledForMatchId(null);
                hideChatPanel();
                return true;
            case R.id.diceDialog_bottomLeft:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                updateRollButton();
                return true;
            case R.id.diceDialog_topLeft:
            case R.id.diceDialog_topRight:
            case R.id.diceDialog_bottomRight:
                hideUndoPanel();
                hidePanel();
                hideChatPanel();
                hideBottomBar();
                return true;
        }
        return false;
    }

    private void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a controller. Dialogs are dismissed before the controller is handed a
     * null game.
     */
    private void stopGame() {
        if (gameController != null) {
            dismissDialogs();
            dismissWaitingDialog();
            gameController.showDialog((LudoGame) null);
        }
    }

    private void togglePanel() {
        if (chatMenuParent.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    /**
     * boardView serves as the chat panel here. It opens when input is locked, or when chat is open
     * and not blocked. A blocked chat and a disabled chat each get their own toast.
     */
    private void toggleChatPanel() {
        if (boardView.getVisibility() == View.VISIBLE) {
            hideChatPanel();
        } else if (isInputLocked || (chatOpen && !chatLocked)) {
            showChatPanel();
        } else if (chatLocked) {
            ToastManager.getInstance().showToast(getString(R.string.blockedChatMsg), false);
        } else {
            ToastManager.getInstance().showToast(getString(R.string.disabledChatMsg), false);
        }
    }

    private void showPanel() {
        chatMenuParent.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        chatMenuParent.setVisibility(View.GONE);
    }

    private void showChatPanel() {
        boardView.setVisibility(View.VISIBLE);
        updateChatVisibility();
    }

    private void updateChatVisibility() {
        String matchId = gameController.getTitle();
        // A null match id never counts as saved, so chat stays disabled unless input is locked.
        boolean isSavedMatch = matchId != null ? matchId.equals(AppPreferences.getInstance().getChatEnabledForMatchId()) : false;
        if (!isInputLocked && !isSavedMatch) {
            chatEnableView.setVisibility(View.GONE);
            chatDisableView.setVisibility(View.VISIBLE);
            return;
        }
        bannerView.setVisibility(View.GONE);
        chatEnableView.setVisibility(View.VISIBLE);
        chatDisableView.setVisibility(View.GONE);
        if (!isInputLocked) {
            chatHint.setVisibility(View.VISIBLE);
            chatIcon.setVisibility(View.VISIBLE);
            chatIndicatorTitle.setVisibility(View.VISIBLE);
            return;
        }
        chatIcon.setVisibility(View.GONE);
        chatIndicatorTitle.setVisibility(View.GONE);
    }

    private void hideChatPanel() {
        boardView.setVisibility(View.GONE);
        // Without a context the fragment is detached, and the keyboard is not hidden.
        InputMethodManager inputMethodManager = getContext() != null ? (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                : null;
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        }
    }

    /**
     * Token positions are redrawn before the timer restarts, so the first tick updates an
     * up-to-date board.
     */
    public void resumeGame() {
        prepareResume();
        animationRunning = false;
        boardOverlay.setVisibility(View.VISIBLE);
        gameEngine.updateAllTokens();
        startTimer();
        refreshSkipState();
    }

    private void startTimer() {
        // Any previous schedule is stopped before a new one starts. Otherwise two schedules would
        // each subtract 16 ms per period and the turn would run out twice as fast.
        cancelTimer();
        if (uiTimer == null) {
            uiTimer = new Timer();
        }
        // Fixed-rate scheduling catches up after a delayed run, so the total subtracted follows
        // wall time. At 16 ms per tick a 10000 ms turn reaches zero after 625 ticks.
        uiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0L, 16L);
    }

    // Runs every 16 ms and counts the turn time down by the same amount
    private void onTimerTick() {
        // The countdown only advances while isLayoutReady is false and the fragment is attached.
        // Ticks that arrive at any other time are ignored, so that time is not charged to the
        // turn.
        if (isLayoutReady || getActivity() == null || getContext() == null || getActivity() == null) {
            return;
        }
        if (gameEngine != null) {
            // The timestamp is decremented on the Timer thread. The view update below is posted to
            // the UI thread, because views may only be touched there.
            gameEngine.setTimestamp(gameEngine.getTimestamp() - 16L);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted runnable, because the fragment can detach
                    // between the post and the run.
                    if (getContext() != null && gameEngine != null) {
                        updateTimer();
                    }
                }
            });
            return;
        }
        // With no engine there is nothing to count down, so the schedule stops itself instead of
        // ticking forever.
        cancelTimer();
    }

    /**
     * Returns a new list and leaves the input untouched. An empty input, or one where every entry
     * is UNMOVABLE, gives an empty list.
     */
    private List<MoveScore> filterMovableTokens(List<MoveScore> list) {
        List<MoveScore> movableList = new ArrayList<>();
        for (MoveScore moveScore : list) {
            if (!moveScore.priority.equals(Priority.UNMOVABLE)) {
                movableList.add(moveScore);
            }
        }
        return movableList;
    }

    private void handleTouchMove(int touchX) {
        // A touch only moves a token when all of these hold: autoMoved is still set, touches are
        // not blocked, it is the local turn, and the current player has no one at home. The turn
        // must also be the local seat, or the partner seat while hasMovesPending is set.
        if (autoMoved && !touchBlocked && isLocalTurn() && !hasPlayerAtHome(gameEngine.getCurrentPlayerColor(), gameEngine.getPlayerStates())
                && (gameEngine.getLocalIndex() == gameEngine.getCurrentTurn().getIndex() || (hasMovesPending && gameEngine.getPartnerIndex() == gameEngine.getCurrentTurn().getIndex()))) {
            // Touches are ignored while the current turn index equals currentPlayer2.
            if (gameEngine.getCurrentTurn().getIndex() != currentPlayer2) {
                String currentPlayer;
                TokenPosition[] possibleMoves;
                if (!gameStarted) {
                    possibleMoves = gameEngine.getTokensAt(touchX);
                    currentPlayer = gameEngine.getCurrentPlayerColor();
                } else if (gameEngine.getFinishedTokenCount() < 4) {
                    possibleMoves = gameEngine.getTokensAt(touchX);
                    currentPlayer = gameEngine.getCurrentPlayerColor();
                } else {
                    currentPlayer = gameEngine.getPartnerColor();
                    // The partner flag is set before the touch is evaluated. It stays set even
                    // when no token lies under the touch.
                    gameEngine.setPartnerMove(true);
                    possibleMoves = gameEngine.getPartnerTokensAt(currentPlayer, touchX);
                }
                if (possibleMoves.length > 0) {
                    List<MoveScore> result = gameEngine.evaluateMoves(possibleMoves, getActivity() != null ? ((MainActivity) getActivity()).getGameSettings() : null, gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(), false, currentPlayer);
                    DebugLog.log("###", "touched token count: " + possibleMoves.length);
                    DebugLog.log("###", "touched token move: " + (result.size() > 0 ? result.get(0).priority.name() : null));
                    // Only the first evaluated entry is applied. When that entry is UNMOVABLE, the
                    // touch does nothing.
                    if (result.size() > 0 && !result.get(0).priority.equals(Priority.UNMOVABLE)) {
                        // Cleared before applying the move so that further touches during the same
                        // turn do not apply a second move.
                        autoMoved = false;
                        clearAllTokens();
                        gameEngine.applyMove((MoveScore) result.get(0));
                        // A kill awards 1 XP and reaching home awards 2 XP. Moves made for the
                        // partner award nothing.
                        if (result.get(0).priority == Priority.KILL) {
                            if (!gameEngine.isPartnerMove()) {
                                LudoUtils.awardXp(getActivity(), 1, !isInputLocked);
                            }
                        } else if (result.get(0).priority == Priority.HOME && !gameEngine.isPartnerMove()) {
                            LudoUtils.awardXp(getActivity(), 2, !isInputLocked);
                        }
                        // When moves are pending, the turn progress and timeout are reset, undo is
                        // disabled and the result is sent. This happens before onTokenMoveDone
                        // runs.
                        if (hasMovesPending && gameController != null) {
                            resetProgress();
                            cancelTurnTimeout();
                            markUndoDisabled();
                            sendMoveResult();
                            clearAllTokens();
                        }
                        DebugLog.log("###", "token move on touch");
                        DebugLog.log("###", "touched token: " + ((MoveScore) result.get(0)).baseScore);
                        onTokenMoveDone();
                    }
                }
            }
        }
    }

    protected void animateTokenMove(String playerColor) {
        // Cleared before the early return as well, so a touch move cannot follow once an animated
        // move has been requested.
        autoMoved = false;
        if (getContext() == null || playerColor == null) {
            return;
        }
        clearAllTokens();
        boolean needTokenOut;
        String currentPlayerColor;
        boolean isLastTurn;
        // Before the game has started, the partner branch is never used. The player's own colour
        // and counts always apply.
        if (!gameStarted) {
            currentPlayerColor = gameEngine.getCurrentPlayerColor();
            needTokenOut = gameEngine.needsTokenOut();
            // With all 4 tokens finished this is the last turn, and no token needs to come out.
            // needTokenOut is forced false even if the engine reported otherwise.
            if (gameEngine.getFinishedTokenCount() == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }
        else if (gameEngine.isPartnerMove()) {
            currentPlayerColor = gameEngine.getPartnerColor();
            needTokenOut = gameEngine.partnerNeedsTokenOut();
            if (gameEngine.getFinishedTokenCountOf(gameEngine.getPartnerColor()) == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }
        else
        {
            currentPlayerColor = gameEngine.getCurrentPlayerColor();
            needTokenOut = gameEngine.needsTokenOut();
            if (gameEngine.getFinishedTokenCount() == 4) {
                isLastTurn = true;
                needTokenOut = false;
            } else {
                isLastTurn = false;
            }
        }

        if (gameController != null) {
            // The engine's move state is reset before the pending-move check and before the result
            // is shown.
            gameEngine.resetMoveState();
            // lastTokenIndex stores the turn index plus one, which makes the queue step run at
            // most once per turn index while moves are pending. For example, index 2 is stored as
            // 3, and a second call for index 2 skips the block. The starting value of -1000 never
            // matches index plus one for any real index.
            if (gameEngine.getPendingCount() != 0 && lastTokenIndex != gameEngine.getCurrentTurn().getIndex() + 1) {
                lastTokenIndex = gameEngine.getCurrentTurn().getIndex() + 1;
                gameEngine.updateTurn(gameEngine.getCurrentTurn(), false, true);
                animatePieceQueue((Runnable) null);
            }
            DebugLog.log("###", "moving token animation: " + gameEngine.getCurrentTurn().getMove());
            gameController.showResult(gameEngine.getCurrentTurn(), needTokenOut, isLastTurn, gameEngine.getDiceValue(), currentPlayerColor);
        }
    }

    private void showInterstitialAd() {
        if (isLocalTurn() && !isLayoutReady) {
            SoundManager.getInstance().playOpponentTurn(getContext());
        }
    }


    // Shows the turn indicator of the given seat, taking the board rotation into account
    private void showTurnIndicators(int currentUser) {
        // A negative seat leaves every indicator as it was. A seat above 3 hides them all and
        // shows none.
        if (currentUser > -1) {
            // All four indicators and arrows are hidden first, so that at most one seat is marked
            // afterwards.
            setLeftIndicatorVisibility(View.GONE);
            // The bottom side is hidden with INVISIBLE rather than GONE, so that bottomBar2 stays
            // visible (see setBottomIndicatorVisibility).
            setBottomIndicatorVisibility(View.INVISIBLE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);
            bottomTurnIndicator.setEnabled(false);
            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);
            bottomRightArrow.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.clearAnimation();
            View indicatorLTR2 = null;
            // The seat-to-side mapping rotates with the board. At 0 degrees seats 0 to 3 are
            // bottom, top, right and left, and each 90 degree step moves every seat one side
            // further. Any rotation other than exactly 90, 180 or 270 uses the 0 degree mapping.
            // hideTurnArrows must use the same mapping.
            if (boardRotation == 270.0F) {
                switch (currentUser) {
                    case 0:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 1:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 2:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = topDiceSlot;
                        showTopTurnArrow();
                        break;
                    case 3:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 180.0F) {
                switch (currentUser) {
                    case 0:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 1:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 2:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 3:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = topDiceSlot;
                        showTopTurnArrow();
                        break;
                    default:
                        break;
                }
            } else if (boardRotation == 90.0F) {
                switch (currentUser) {
                    case 0:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = topDiceSlot;
                        showTopTurnArrow();
                        break;
                    case 1:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 2:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    case 3:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    default:
                        break;
                }
            } else {
                switch (currentUser) {
                    case 0:
                        setBottomIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = bottomTurnIndicator;
                        showBottomTurnArrow();
                        break;
                    case 1:
                        setTopIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = topDiceSlot;
                        showTopTurnArrow();
                        break;
                    case 2:
                        setRightIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = dialogRootView;
                        showRightTurnArrow();
                        break;
                    case 3:
                        setLeftIndicatorVisibility(View.VISIBLE);
                        indicatorLTR2 = diceBottomRight;
                        showLeftTurnArrow();
                        break;
                    default:
                        break;
                }
            }
            if (indicatorLTR2 != null) {
                indicatorLTR2.setVisibility(View.VISIBLE);
                indicatorLTR2.setBackgroundResource(diceFaceRes());
            }
        }
    }

    private void setTopIndicatorVisibility(int visibility) {
        // GONE is turned into INVISIBLE for the outer view, so it keeps its space and the layout
        // does not shift when the turn moves.
        rootView.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        topDiceSlot.setVisibility(visibility);
    }

    private void setRightIndicatorVisibility(int visibility) {
        diceDialogTopRight.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        dialogRootView.setVisibility(visibility);
    }

    private void setBottomIndicatorVisibility(int visibility) {
        // Showing the bottom turn indicator always closes the undo panel.
        if (visibility == View.VISIBLE) {
            hideUndoPanel();
        }
        // While the bottom panel is hidden, the bottom indicator stays gone
        if (bottomPanelHidden && visibility != View.GONE) {
            bubbleOverlay.setVisibility(View.GONE);
            avatarFrame.setVisibility(View.GONE);
            avatarRank.setVisibility(View.GONE);
            hideUndoPanel();
            visibility = View.GONE;
        }
        // INVISIBLE from the caller keeps bottomBar2 visible, and only the indicator itself
        // disappears. VISIBLE and GONE pass through unchanged.
        bottomBar2.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE : visibility);
        bottomTurnIndicator.setVisibility(visibility);
    }

    private void setLeftIndicatorVisibility(int visibility) {
        bottomIndicatorGroup.setVisibility(visibility == View.GONE ? View.INVISIBLE : visibility);
        diceBottomRight.setVisibility(visibility);
    }

    private void showTopTurnArrow() {
        // Arrows are only shown on the local turn when the local index is below the current turn
        // index.
        if (isLocalTurn() && gameEngine.getLocalIndex() < gameEngine.getCurrentTurn().getIndex()) {
            pathOne.setVisibility(View.VISIBLE);
            finishOne.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_right));
        }
    }

    private void showRightTurnArrow() {
        if (isLocalTurn() && gameEngine.getLocalIndex() < gameEngine.getCurrentTurn().getIndex()) {
            pathTwo.setVisibility(View.VISIBLE);
            dicePanel.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_right));
        }
    }

    private void showBottomTurnArrow() {
        if (isLocalTurn() && gameEngine.getLocalIndex() < gameEngine.getCurrentTurn().getIndex()) {
            // When the current player has someone at home, the bot indicator animates instead of
            // the arrow.
            if (!hasPlayerAtHome(gameEngine.getCurrentPlayerColor(), gameEngine.getPlayerStates())) {
                botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                bottomLeftArrow.setVisibility(View.VISIBLE);
                finishThree.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.turn_indicator_left));
            } else {
                botTurnIndicatorBottomLeft.setVisibility(View.VISIBLE);
                botTurnIndicatorBottomLeft.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.bot_turn_indicator_left));
            }
            // The bottom indicator is only enabled here. showTurnIndicators disables it on every
            // turn change.
            bottomTurnIndicator.setEnabled(true);
        }
    }

    private void showLeftTurnArrow() {
        if (isLocalTurn() && gameEngine.getLocalIndex() < gameEngine.getCurrentTurn().getIndex()) {
            bottomRightArrow.setVisibility(View.VISIBLE);
            bottomTurnAnimView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.turn_indicator_left));
        }
    }

    /**
     * Hides the arrow of the given seat, using the same rotation mapping as showTurnIndicators.
     * The bot indicator is always hidden, whatever the seat.
     */
    private void hideTurnArrows(int currentUser) {
        View oldLTR;
        botTurnIndicatorBottomLeft.setVisibility(View.GONE);
        if (boardRotation == 270.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = bottomRightArrow;
                    break;
                case 1:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 2:
                    oldLTR = pathOne;
                    break;
                case 3:
                    oldLTR = pathTwo;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = pathTwo;
                    break;
                case 1:
                    oldLTR = bottomRightArrow;
                    break;
                case 2:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 3:
                    oldLTR = pathOne;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (currentUser) {
                case 0:
                    oldLTR = pathOne;
                    break;
                case 1:
                    oldLTR = pathTwo;
                    break;
                case 2:
                    oldLTR = bottomRightArrow;
                    break;
                case 3:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        } else {
            switch (currentUser) {
                case 0:
                    oldLTR = bottomLeftArrow;
                    botTurnIndicatorBottomLeft.setVisibility(View.GONE);
                    break;
                case 1:
                    oldLTR = pathOne;
                    break;
                case 2:
                    oldLTR = pathTwo;
                    break;
                case 3:
                    oldLTR = bottomRightArrow;
                    break;
                default:
                    oldLTR = null;
                    break;
            }
        }
        if (oldLTR != null) {
            oldLTR.setVisibility(View.GONE);
        }
    }

    private void refreshTurn(int newTurn) {
        onStopCleanup();
    }

    private void restartGame() {
        // The timer is stopped before the score is posted, so no further ticks reduce the turn
        // time during the restart.
        cancelTimer();
        postScore(true);
        if (gameController != null) {
            gameController.refreshBoard();
        }
    }
}
