package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.feature.event.MatchInfo;
import com.jaldarix.ludo.board.BoardState;
import com.jaldarix.ludo.board.BoardZone;
import com.jaldarix.ludo.board.MoveScore;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.TokenImages;
import com.jaldarix.ludo.util.ToastManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class GameFragment2 extends Fragment {

    private BoardView boardView2;
    public static HashMap<Integer, int[]> startPositions;
    public static HashMap<Integer, int[]> safePositions;


    private RelativeLayout boardLayout;
    private FrameLayout drawingAreaToken;

    private GameView gameController;
    private MatchInfo matchInfo;

    private boolean gameStarted, attached, resumed;
    private boolean chatLocked;
    private boolean isAnimating, canSplitPath;

    private Details currentTurnState;

    private boolean chatOpen;

    private float boardRotation;
    private int boardScale;
    private int cellSize;
    private int currentTurn = -1;
    private int currentPlayer2 = -1;

    private HashMap<String,ImageView> imageViewsByName;

    private PlayerTurn gameEngine;
    private GameMessageHandler gameMessageHandler;

    private Timer uiTimer;
    private Runnable pendingRunnable;

    private ImageView bannerIcon;
    private TextView bannerText;
    private HostDialog gameDialog;
    private View dialogRootView;
    private View headerPanel, rootView, boardCorner, botHintView;
    private View contentView, containerView;
    private ImageView arrowImage;

    private View autoBotView;
    private TextView autoBotLabel;
    private ImageView autoBotIcon;
    private View rectangleTriple;

    private TextView leftTextBottomRight;
    private TextView infoText, statusText;
    private ProgressPieView bottomRightPie;
    private ProgressPieView secondaryPie;

    private com.plattysoft.leonids.c sparkParticles, starParticles, burstParticles;

    private ImageView avatarOne;
    private TextView nameOne;
    private ExitDialog autoBotDialog;


    /**
     * The fragment is held weakly so that queued messages do not keep it alive. Messages that
     * arrive after it has been collected are dropped.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override public void handleMessage(Message message) {
            GameFragment2 fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMoveMessage(message.getData());
            }
        }
    }

    /**
     * The fragment is held weakly. Messages are ignored once the fragment is detached or when no
     * bundle is attached. Only JSON syntax errors are caught here.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                GameFragment2 fragment = getFragment();
                Bundle data = message.getData();
                if (fragment == null || fragment.getContext() == null || data == null) return;
                fragment.handleTurnTimeout(data.getInt("tc"), data.getInt("type"));
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * tc is the getC() value captured when the message was scheduled. If getC() has changed since
     * then, the message is stale and is dropped, so a late timeout cannot act on a newer turn.
     */
    private void handleTurnTimeout(int tc, int type) {
        if (gameEngine == null || gameEngine.getCurrentState() == null || gameEngine.getCurrentState().getU().isEmpty()) return;
        if (tc != gameEngine.getCurrentState().getC()) return;

        String key = gameEngine.getCurrentState().getU();
        if (!hasPlayerAtHome(key, gameEngine.getBoard())) return;

        // For game type 0 the incoming type is replaced by comparing getC() with
        // getSelectedToken(): when they are equal, executeMove runs; when getC() is greater,
        // applyMove runs. When getC() is lower, the type sent with the message decides. All other
        // game types go to onTimeUp.
        if (gameEngine.getGameType() == 0) {
            if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                type = 1;
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                type = 2;
            }

            if (type == 2) {
                executeMove(key);
            } else {
                applyMove(key);
            }
        } else {
            onTimeUp(tc, false);
        }
    }


    /**
     * This rolls a fresh random die and hands the roll to the controller without choosing a token.
     * The move is recorded into the state only when a controller is present.
     */
    private void applyMove(String key) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;

        int val = gameEngine.rollRandomDie();
        PlayerTurn.TurnState outcome = gameEngine.createTurnState(key);
        outcome.setRollValue(val);
        outcome.setState(gameEngine.applyOutcome(gameEngine.getCurrentState()));

        if (gameController != null) {
            outcome.saveMoveToState();
            gameController.showMove(outcome);
        }
    }

    /**
     * This plays the current roll rather than a new one, choosing the first entry of the sorted,
     * filtered move list. Three sixes, or no movable token, marks the turn as skipped.
     */
    private void executeMove(String key) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;

        boolean splitCondition = false;
        List<PlayerTurn.TokenPosition> tokens;
        String target = key;
        int val = gameEngine.getCurrentRoll();

        PlayerTurn.TurnState answer = gameEngine.createTurnState(key);
        answer.setRollValue(val);
        answer.setState(gameEngine.applyOutcome(gameEngine.getCurrentState()));

        if (!answer.hasThreeSixes()) {
            if (!canSplitPath) {
                tokens = gameEngine.listTokensOf(key);
            } else {
                // With split paths enabled and all four own tokens home, the partner seat's tokens
                // are moved instead. target then becomes the partner key, and the extra-turn check
                // uses the partner rule.
                if (answer.countHomeTokens() >= 4) {
                    splitCondition = true;
                    target = gameEngine.getPartnerKeyOf(key);
                    tokens = gameEngine.listTokensOf(target);
                } else {
                    tokens = gameEngine.listTokensOf(key);
                }
            }

            PlayerTurn.TokenPosition[] pieces = tokens.toArray(new PlayerTurn.TokenPosition[tokens.size()]);

            List<MoveScore> curMoves = gameEngine.evaluateTokenMovesSorted(pieces, key, gameController.getTitle(), gameController.getSubtitle(), gameController.getTurn(), true, val, target);
            curMoves = filterMovableTokens(curMoves);

            if (curMoves.size() > 0) {
                answer = gameEngine.applyMoveToState(answer, key, curMoves.get(0));
            } else {
                answer.setSkipped(true);
            }
        } else {
            answer.setSkipped(true);
        }

        boolean shouldContinue = false;
        if (!splitCondition) {
            shouldContinue = answer.checkExtraTurn();
        } else {
            shouldContinue = answer.checkExtraTurnPartner();
        }

        boolean allDone = false;
        // Four tokens home ends the seat's play. The extra turn is cancelled even if the move
        // earned one.
        if (answer.countHomeTokens() == 4) {
            shouldContinue = false;
            allDone = true;
        }
        if (gameController != null) {
            answer.saveMoveToState();
            gameController.showResult(answer, shouldContinue, allDone, val, target);
        }
    }


    // status 2 marks a seat that is played by the auto bot
    private boolean hasPlayerAtHome(String key, PlayerSet p) {
        if (key == null || key.isEmpty()) return false;
        if (p != null) {
            switch (key) {
                case "p1": return p.getP1() != null && p.getP1().getS() == 2;
                case "p2": return p.getP2() != null && p.getP2().getS() == 2;
                case "p3": return p.getP3() != null && p.getP3().getS() == 2;
                case "p4": return p.getP4() != null && p.getP4().getS() == 2;
                default: return false;
            }
        }

        return false;
    }


    /**
     * For seats that hasPlayerAtHome accepts, this only schedules a delayed message 12. The engine
     * is not reset and pieces are not relaid out on that path. When getC() is below the selected
     * token, nothing is scheduled at all.
     */
    private void checkTurnOutcome() {
        if (gameEngine == null || gameEngine.getCurrentState() == null || gameEngine.getCurrentState().getU().isEmpty()) return;


        boolean allDone = hasPlayerAtHome(gameEngine.getCurrentState().getU(), gameEngine.getBoard());

        if (allDone) {

            int type = 0;
            if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                type = 1;
            } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                type = 2;
            }

            if (type > 0) {
                // Any earlier pending message 12 is removed first, so at most one timeout of this
                // kind is queued.
                cancelTurnTimeout2();

                Message msg = gameMessageHandler.obtainMessage(12);
                msg.what = 12;
                Bundle data = new Bundle();
                data.putInt("tc", gameEngine.getCurrentState().getC());
                data.putInt("type", type);
                msg.setData(data);
                // The 1.5 s delay gives the board time to settle. handleTurnTimeout drops the
                // message if getC() no longer matches tc.
                gameMessageHandler.sendMessageDelayed(msg, 1500);
            }
        } else {
            if (gameEngine.getCurrentState() != null && !gameEngine.getCurrentState().getU().isEmpty()) {
                if (gameEngine.getCurrentState().getC() > gameEngine.getSelectedToken()) {
                    if (!restoreSavedRoll()) {
                        advanceTurn();
                    }
                } else if (gameEngine.getCurrentState().getC() == gameEngine.getSelectedToken()) {
                    refreshAfterRoll();
                } else {
                    reportTurnSkip(gameEngine.getSelectedToken(), gameEngine.getCurrentState().getC());
                }
            }


            // Reset and relayout run after the turn handling above, on every non-bot outcome.
            gameEngine.reset();
            boardView2.invalidate();
            layoutPieces(getContext(), boardRotation, boardScale);
        }
    }

    private void cancelTurnTimeout2() {
        gameMessageHandler.removeMessages(12);
    }



    /**
     * The bot can be turned off only while it is not the local player's turn. During that turn a
     * toast is shown instead.
     */
    private void requestBotDeactivate() {
        if (getContext() == null) return;
        if (gameEngine == null) return;
        boolean myTurn = isLocalTurn();
        if (!myTurn) {
            if (gameController != null) {
                gameController.resume();
            }
        } else {
            ToastManager.getInstance().showToast(getString(R.string.deactivateBotOnTurn), false);
        }
    }

    /**
     * The default branch covers "p1" as well as any unexpected key. If the seat's entry is null,
     * the indicator keeps its current visibility. players must not be null.
     */
    private void updateBotIndicator(PlayerSet players, boolean showHint) {
        if (getContext() == null) return;
        if (botHintView == null) return;
        if (gameEngine == null) return;

        switch (gameEngine.getPlayerKey()) {
            default:
                if (players.getP1() != null) {
                    if (players.getP1().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p2":
                if (players.getP2() != null) {
                    if (players.getP2().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p3":
                if (players.getP3() != null) {
                    if (players.getP3().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case "p4":
                if (players.getP4() != null) {
                    if (players.getP4().getS() == 2) {
                        botHintView.setVisibility(View.VISIBLE);
                        if (showHint) {
                            showAutoBotTutorial();
                        }

                    } else {
                        botHintView.setVisibility(View.GONE);
                    }
                }
                break;
        }

    }

    public void setCurrentPlayer(int totalPlayer, int turn) {
        this.currentPlayer2 = turn;
    }


    private void showAutoBotTutorial() {
        if (getContext() == null) return;
        buildAutoBotDialog();
    }

    /**
     * Any dialog already showing is dismissed first, so only one is on screen. The seen flag is
     * stored only after show() returns. Any failure is logged and swallowed.
     */
    private void buildAutoBotDialog() {
        try {
            if (getContext() == null) return;
            dismissAutoBotDialog();
            autoBotDialog = new ExitDialog(getContext(),1);
            autoBotDialog.setTitleText(getString(R.string.autoBot));
            autoBotDialog.setMessageText(getString(R.string.autoBot_tutorial_msg));
            autoBotDialog.setYesBackground(ContextCompat.getDrawable(getContext(),R.drawable.green_button_bg));
            autoBotDialog.setYesText(getString(R.string.ok));
            autoBotDialog.setShowClose(false);
            autoBotDialog.setHideNo(true);
            autoBotDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getContext() == null) return;
                    dismissAutoBotDialog();
                }

                @Override
                public void onNo() {

                }

                @Override
                public void onClose() {

                }
            });
            autoBotDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissAutoBotDialog();

                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });
            autoBotDialog.show();

            AppPreferences.getInstance().setUserSawAutoBot(true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void dismissAutoBotDialog() {
        try {
            if (autoBotDialog != null && autoBotDialog.isShowing()) {
                autoBotDialog.dismiss();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * nameOne is expected to be set whenever avatarOne is.
     */
    public void showOverlay() {
        if (avatarOne != null) {
            avatarOne.setVisibility(View.VISIBLE);
            nameOne.setVisibility(View.VISIBLE);
        }
    }

    public void setOverlayText(String string) {
        if (nameOne != null)
            nameOne.setText(string);
    }

    public void hideOverlay() {
        if (avatarOne != null) {
            avatarOne.setVisibility(View.GONE);
            nameOne.setVisibility(View.GONE);
        }
    }

    /**
     * These casts assume the hosting activity is MainActivity.
     */
    private void pauseGameActivity() {
        if ((getActivity() != null) && ((MainActivity) getActivity()).isMultiplayer()){
            ((MainActivity)getActivity()).onBoardReset();
        }
    }
    private void resumeGameActivity() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).refreshUi();
            AnalyticsLogger.logStartCheckout2();
        }
    }

    /**
     * The message is sent once the game has started, or while chat is open and unlocked. The match
     * id is recorded each time the message is sent.
     */
    public void sharePlayingMessage(String magicChatId) {
        if (gameStarted || (!chatLocked && chatOpen)) {
            sendEmojiMessage("I'm playing Ludo version 9.20. Update the game to enjoy the new features! ");
            AppPreferences.getInstance().setSpammedMatchId(magicChatId);

        }

    }

    /**
     * Any login state other than 5 stops here with a toast. The invite is sent only when a
     * non-empty friend id comes back.
     */
    public void shareToFacebook(Context context, String fbMessage, String fbCaption, String storyTag, String storyContent, String storyTitle) {
        if (getContext() == null) return;
        if (getActivity() != null) {
            if (AuthManager.getInstance().getLoginState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                ToastManager.getInstance().showToast(context.getString(R.string.me_not_logged_in_fb), false);
                return;
            }
            String userId = ((MainActivity) getActivity()).getUserId();
            String idToInvite = FriendManager.getInstance().getValidFriendId(getContext(), storyTitle, storyContent, userId);
            if (idToInvite != null && !idToInvite.isEmpty()) {
                FriendManager.getInstance().sendFriendRequest(getContext(), fbCaption, storyTag, fbMessage, idToInvite, userId);
            }
        }
    }

    /**
     * There is one view per token, keyed as "playerIndex_tokenIndex" (for example "2_3").
     * findPieceView relies on exactly this key format. If two tokens share a key, both views are
     * added, but only the later one can be found.
     */
    private void rebuildPieceViews() {
        if (imageViewsByName != null) {
            imageViewsByName.clear();
            imageViewsByName = null;
        }
        imageViewsByName = new HashMap<>();
        int imageHeight = TokenImages.getInstance().getTokenHeight();
        int imageWidth = TokenImages.getInstance().getTokenWidth();
        List<BoardState> states = gameEngine.getTokens();
        if (drawingAreaToken != null) {
            drawingAreaToken.removeAllViews();
        }
        int i = 0;
        while (i < states.size()) {
            BoardState state = states.get(i);

            int drawableId = TokenImages.getInstance().getTokenDrawableRes(getContext(),gameEngine.getPlayerColor(state.getPlayerIndex()));
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(drawableId);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            imageView.setLayoutParams(frameParams);
            drawingAreaToken.addView(imageView);
            imageViewsByName.put(state.getPlayerIndex() + "_" + state.getTokenIndex(), imageView);
            i++;
        }
        layoutPieces(getContext(), boardRotation, boardScale);
    }

    /**
     * The third parameter is used only as an aspect switch, and callers pass boardScale. A value
     * of 1 sizes tokens at 73:47 (width 47 gives height 73); anything else uses 44:39 (width 39
     * gives height 44). Tokens sharing a zone are spread across the cell when isSharedCell says
     * so; otherwise they are centred and drawn at bitmap size.
     */
    public void layoutPieces(Context context, float boardRotation, int gameType) {
        if (gameEngine != null) {
            List<BoardZone> grouped = gameEngine.getZones();
            gameEngine.arrangeZones(grouped, boardRotation);

            for (BoardZone group : grouped) {
                for (int i = 0; i < group.getTokens().size(); i++) {
                    BoardState state = (BoardState) group.getTokens().get(i);
                    if (state != null) {
                        // Layout is skipped entirely until safePositions has been filled, because
                        // every pixel position comes from it.
                        if (safePositions == null || safePositions.isEmpty()) continue;
                        int width = 0, height = 0;

                        Bitmap bit = null;
                        if (context != null) {
                            bit = TokenImages.getInstance().getTokenBitmap(context,gameEngine.getPlayerColor(state.getPlayerIndex()));
                        }
                        if (bit != null) {
                            // A zero in either coordinate counts as unset, and the position is
                            // snapped to this zone's entry in safePositions. A token placed
                            // exactly on row or column 0 is also snapped.
                            if (state.getX() == 0 || state.getY() == 0) {
                                int[] safe = safePositions.get(group.getCellIndex());
                                if (safe != null) {
                                    state.setX(safe[0]);
                                    state.setY(safe[1]);
                                }
                            }

                            boolean show;
                            show = gameEngine.isSharedCell(group.getCellIndex(), boardRotation, state.getX(),state.getY());
                            int groupCount = 0;
                            // When the cell is not shared, one token is left out of the count, so
                            // 3 stacked tokens count as 2. When it is shared, every token counts.
                            groupCount = show ? group.getTokens().size() : (group.getTokens().size() > 1) ? group.getTokens().size() - 1 : group.getTokens().size();

                            int targetIndex = 0;
                            targetIndex = show ? i : 0;

                            int xOffset = 0;
                            // Worked example with cellSize 60 and two shared tokens: groupCount is
                            // 2 and the step is 60/3 = 20, so token 0 sits at x+20 and token 1 at
                            // x+40, each 120/3 = 40 wide. When not shared, every token sits at
                            // x+30.
                            xOffset = show ? cellSize / (groupCount + 1) : cellSize / 2;
                            xOffset = show ? xOffset + (xOffset * (targetIndex)) : xOffset;

                            width = cellSize * 2 / (groupCount + 1);
                            // A moving token, or one alone in a shared cell, keeps its bitmap
                            // width so it does not shrink while it moves.
                            width = (!show || state.isMoving()) ? bit.getWidth() : ((groupCount > 1) ? width : bit.getWidth());
                            height = 0;
                            height = gameType == 1 ? (73 * width/47) : (44 * width/39);

                            int mTokenX = state.getX();
                            int mTokenY = state.getY();
                            mTokenX = mTokenX + xOffset;
                            mTokenY = mTokenY + (cellSize / 2);
                            // In mode 1 the token's bottom edge sits 9*height/73 below the cell
                            // centre, 9 px for a 73 px token, so the token stands on the cell.
                            // Otherwise the token is centred vertically.
                            mTokenY = (gameType != 1) ? (mTokenY - (height / 2)) : (mTokenY - height + 9 * height/73);
                            mTokenX = mTokenX - (width / 2);
                            Rect rect = new Rect(mTokenX, mTokenY, mTokenX + width, mTokenY + height);
                            state.setBounds(rect);
                            if (imageViewsByName != null) {
                                ImageView p = findPieceView(state);
                                if (p != null) {
                                    p.getLayoutParams().width = width;
                                    p.getLayoutParams().height = height;
                                    p.bringToFront();
                                    p.setX(rect.left);
                                    p.setY(rect.top);
                                    p.requestLayout();
                                }

                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * This animates the head of the move queue one path step per call, re-entering from
     * onAnimationEnd until the path is used up. Each step takes 100 ms for move type 1 and 10 ms
     * for any other type.
     */
    private void animatePieceQueue(final Runnable runnable) {
        if (getActivity() == null) return;
        if (gameEngine.getMoveQueue().isEmpty()) {
            return;
        }
        if (boardLayout == null) return;
        int replayId = ((Integer) gameEngine.getMoveQueue().get(0)).intValue();
        BoardState delayed = gameEngine.findToken(replayId);
        if (delayed == null) {
            return;
        }
        isAnimating = true;
        int moveSpeed = 100;
        if (delayed.getMoveType() != 1) {
            moveSpeed = 10;
        }
        ImageView replayImage = findPieceView(delayed);
        if (replayImage == null) {
            return;
        }
        // A step index of -1 marks a move that has not started. The view is restored to full token
        // size once, so it does not move at its shared-cell size.
        if (delayed.getStepIndex() == -1) {
            delayed.setStepIndex(0);
            replayImage.getLayoutParams().width = TokenImages.getInstance().getTokenWidth();
            replayImage.getLayoutParams().height = TokenImages.getInstance().getTokenHeight();
            replayImage.bringToFront();
            replayImage.requestLayout();
        }
        if (delayed.getPath().size() <= delayed.getStepIndex()) {
            // runnable runs once for each queued move that finishes, not once for the whole queue.
            if (runnable != null) {
                runnable.run();
            }
            if (delayed.getPendingSparks() > 0) {
                clearSparks(delayed.getPendingSparks());
                delayed.clearPendingSparks();
            }
            if (delayed.hasReachedHome()) {
                if (gameEngine != null && gameEngine.getLocalPlayerIndex() == delayed.getPlayerIndex()) {
                    if (getContext() != null) {
                        SoundManager.getInstance().playHomeSound(getContext());
                        // XP for reaching home is 3 when gameStarted is true and 6 otherwise. A
                        // capture gives 2 or 4 in the same way.
                        showXpGain((gameStarted ? 1 : 2) * 3);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() == null) return;
                            if (gameEngine == null) return;
                            maybeShowMoodTip(-1);
                        }
                    }, 2300);
                    vibrateOnTurn();
                }

                startStarBurst(boardView2,250);

                delayed.setReachedHome(false);
            } else if (delayed.hasLandedSafe()) {
                SoundManager.getInstance().playSafeSound(getContext());
            } else if (delayed.hasCaptured()) {
                SoundManager.getInstance().playCaptureSound(getContext());
                vibrateOnTurn();
                if (delayed.getPlayerIndex() == gameEngine.getPlayerIndex(gameEngine.getPlayerKey())) {
                    showXpGain((gameStarted ? 1 : 2) * 2);
                    try {
                        if (gameEngine.getMoveQueue().size() > 1) {
                            final BoardState stateNext = gameEngine.findToken(((Integer) gameEngine.getMoveQueue().get(1)).intValue());
                            if (stateNext != null ) {
                                onResumeHook();
                                new Handler().postDelayed(() -> {
                                    try {
                                        if (getActivity() == null) return;
                                        maybeShowMoodTip(stateNext.getPlayerIndex());

                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }, 3000);

                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    try {
                        if (gameEngine.getMoveQueue().size() > 1) {
                            BoardState stateNext = gameEngine.findToken(((Integer) gameEngine.getMoveQueue().get(1)).intValue());
                            if (stateNext != null) {
                                if (stateNext.getPlayerIndex() == gameEngine.getLocalPlayerIndex()) {
                                    onStartHook();
                                }

                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                delayed.setCaptured(false);
            }
            if (gameEngine != null && delayed.getMoveType() != 1) {
                if (delayed.getPlayerIndex() == gameEngine.getLocalPlayerIndex()) {
                    new Handler().postDelayed(() -> {
                        try {
                            if (getActivity() == null) return;
                            final int moodSkin = delayed.getSkinId();
                            maybeShowRandomTip(moodSkin);

                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }, 3000);
                }

            }
            // The finished move must be dequeued before the next one is posted, or the same head
            // entry would be animated again.
            gameEngine.dequeueMove(delayed.getTokenIndex());
            gameEngine.setTokenCell(delayed.getTokenIndex(), gameEngine.getCellOf(delayed.getTokenIndex()));
            isAnimating = false;
            delayed.setMoving(false);
            delayed.resetMove();
            if (!gameEngine.getMoveQueue().isEmpty()) {
                boardLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The queue is checked again inside the posted runnable because it may
                        // have been emptied before the runnable runs.
                        if (getContext() == null || gameEngine.getMoveQueue().isEmpty()) {
                            return;
                        }
                        animatePieceQueue(runnable);
                    }
                });
            }
            isAnimating = false;
            layoutPieces(getContext(), boardRotation, boardScale);
            return;
        }


        // Path entries are cell indices and must be keys of safePositions.
        int[] rv = getCellScreenPosition(((Integer) delayed.getPath().get(delayed.getStepIndex())).intValue());
        if (rv == null) {
            return;
        }
        ObjectAnimator vAnim2 = ObjectAnimator.ofFloat(replayImage, "y", rv[1]);
        ObjectAnimator hAnim2 = ObjectAnimator.ofFloat(replayImage, "x", rv[0]);
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(hAnim2, vAnim2);
        set.setDuration((long) moveSpeed);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the activity is gone, no further step is started and the chain ends here.
                if (getActivity() != null) {
                    delayed.setPreviousStep(delayed.getStepIndex());
                        delayed.setStepIndex(delayed.getStepIndex() + 1);

                    // The step sound plays only for move type 1 and never after the final step.
                    if (delayed.getMoveType() == 1) {
                        if (delayed.getPath().size() > delayed.getStepIndex()) {
                            SoundManager.getInstance().playStepSound(getContext());
                        }
                    }
                    animatePieceQueue(runnable);
                }
            }
        });
    }

    /**
     * This returns null before the views are built or when the token has no view.
     */
    private ImageView findPieceView(BoardState state) {
        if (imageViewsByName != null) {
            return imageViewsByName.get(state.getPlayerIndex() + "_" + state.getTokenIndex());
        }
        return null;
    }

    /**
     * This converts a cell index to the view's top-left corner using full token size, with the
     * same aspect rules as layoutPieces. With cellSize 60, a cell at (100,200), token width 39 and
     * boardScale 0, the height is 44 and the result is (111, 208). It returns null only when
     * safePositions is null.
     */
    private int[] getCellScreenPosition(int index) {
        if (safePositions == null) {
            return null;
        }
        int[] loc = safePositions.get(index);
        int x = loc[0];
        int y = loc[1];

        int border = cellSize / 2;
        x += border;
        y += border;
        int width = TokenImages.getInstance().getTokenWidth();
        int height = 0;
        height = boardScale == 1 ? (73 * width / 47) : (44 * width / 39);
        y = boardScale != 1 ? (y - height / 2) : (y - height + 9 * height / 73);
        x -= width / 2;
        return new int[]{x, y};
    }

    private void clearPieceAnimations() {
        if (getContext() == null) return;
        if (imageViewsByName == null) return;
        for (String all : imageViewsByName.keySet()) {
            ImageView ive = imageViewsByName.get(all);
            if (ive != null) {
                ive.clearAnimation();
            }
        }
    }
}
