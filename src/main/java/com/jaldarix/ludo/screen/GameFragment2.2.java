package com.jaldarix.ludo.screen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.PlayerStats;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.logic.player.PlayerColor;
import com.jaldarix.ludo.util.ActionCallback;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.CoinPath;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameSession;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.TokenImages;
import com.jaldarix.ludo.util.TooltipManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment2 extends Fragment {
    public static HashMap<Integer, int[]> startPositions;
    public static HashMap<Integer, int[]> safePositions;
    private ProgressPieView progressPie;
    private View boardFrame;
    private View waitingPanel;
    private View bottomRightNameView;
    private View bottomPanel;
    private View diceView;
    private View rootView;
    private TextView statusText;
    private ScrollView chatScrollView;
    private View centerView;
    private boolean countdownRunning;
    private ArrayList<View> animatingViews;
    private View bannerView;
    private boolean boardAnimating;
    private boolean paused;
    private boolean pausedAgain;
    private boolean diceRolling;
    private boolean stoppedMidGame;
    private boolean isTutorial;
    private boolean gameInitialized;
    private int cellSize;
    private int boardPadding;
    private ImageView boardImage;
    private TextView gameInfoText;
    private boolean chatOpen;
    private boolean chatLocked;
    private TextView privateChatMenuTitle;
    private Map<String, Boolean> blockedUsers;
    private int boardTheme;
    private boolean canShowDialogs;
    private boolean boardLoaded;
    private boolean isPrivateRoom;
    private boolean gameStarted;
    private View boardFrame2;
    private ChatAdapter chatAdapter;
    private View actionBar;
    private View bottomLeftAnchor;
    private View chatBubbleTwo;
    private View chatBubbleThree;
    private View chatBubbleFour;
    private long countdownMillis;
    private View bubbleOverlay;
    private TextView avatarRank;
    private View avatarFrame;
    private boolean hasOverlay;
    private String genericShareUrl;
    private TooltipManager tooltipManager;
    private boolean hasChatBubbles;
    private boolean autoRollEnabled;
    private String gameInfoSummary;
    private PlayerTurn gameEngine;
    private int boardHeight;
    private int boardWidth;
    private BoardView boardView2;
    private GameSession gameController;
    private PlayerColor localColor;
    private RelativeLayout boardLayout;
    private float boardRotation;
    private boolean boardRotated;
    private Timer uiTimer;
    private TextView titleText;
    private View footerPanel;
    private View headerPanel;
    private View overlayView;
    private View bottomPanel2;
    private View menuButton;
    private View settingsButton;
    private ImageView avatarImage;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            autoMoveSingleToken();
        }
    };

    private int connectionState = -100;
    private int lastAutoRolledTurn = -1;

    private Animator.AnimatorListener rotationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            updateTokenPositions();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    private int voiceChatState = 1;

    private static class GameMessageHandler extends Handler {

        /**
         * The weak reference keeps queued messages from holding a destroyed fragment. Only
         * JsonSyntaxException is caught, so any other exception from handleTurnTimeout propagates.
         */
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                GameFragment2 frag = getFragment();
                Bundle bundle = msg.getData();
                if (frag != null && frag.getContext() != null && bundle != null) {
                    // Bundle.getInt yields 0 for a missing "tc" or "type" key.
                    frag.handleTurnTimeout(bundle.getInt("tc"), bundle.getInt("type"));
                }
            } catch (JsonSyntaxException ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMoveMessage(msg.getData());
            }
        }
    }

    private void applyMargin(final View view, final int pos) {
        // This is posted so the change runs after the view is laid out. By then the fragment may
        // be detached, hence the context check. A pos of 1 sets the left margin, and any other
        // value sets the right.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                    if (pos == 1) {
                        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gameScreenTopBarHeight_new);
                    } else {
                        lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.gameScreenTopBarHeight_new);
                    }

                    view.setLayoutParams(lp);
                }
            }
        });
    }

    private void applyBoardTheme() {
        switch (boardTheme) {
            case 2:
                boardImage.setImageResource(R.drawable.game_board_2);
                boardLayout.setBackgroundResource(R.drawable.game_board_2_base);
                break;
            case 3:
                boardImage.setImageResource(R.drawable.game_board_3);
                boardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
            default:
                boardImage.setImageResource(R.drawable.game_board_1);
                boardLayout.setBackgroundResource(R.drawable.game_board_base);
                break;
        }
    }

    private void saveFlag(String playerKey, boolean blocked) {
        // The whole map is serialised and stored on every change, so blockedUsers must be non-null
        // here.
        blockedUsers.put(playerKey, blocked);
        AppPreferences.getInstance().setBlockedUsers(new Gson().toJson(blockedUsers));
    }

    private void computeBoardSize() {
        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int heightPixels = metrics.heightPixels;
            int widthPixels = metrics.widthPixels;
            Log.d("screen height", String.valueOf(heightPixels / metrics.density));
            Log.d("screen width", String.valueOf(widthPixels / metrics.density));
            // Worked example: a 1000 px short side with boardPadding 40 and no scaling gives
            // boardSize = 1000 - 20 = 980. The remainder (980 - 40) % 15 is 10, so boardSize
            // becomes 970, cellSize = 930 / 15 = 62 and boardHeight = 20 + 970 = 990.
            int boardSize = Math.min(widthPixels, heightPixels) - boardPadding / 2;
            // At most one scale factor applies. A short side of 770dp or more fails the tablet
            // check and falls through to the remaining checks.
            if (isTablet(metrics)) {
                boardSize = boardSize * 75 / 100;
            } else if (isSmallScreen(metrics)) {
                boardSize = boardSize * 85 / 100;
            } else if (needsSmallerBoard()) {
                boardSize = boardSize * 95 / 100;
            }
            // the board is 15 cells wide, so trim the size to a whole number of cells
            int remainder = (boardSize - boardPadding) % 15;
            if (remainder > 0) {
                boardSize -= remainder;
            }
            // After the trim, 15 * cellSize equals boardSize - boardPadding exactly, as long as
            // boardSize exceeds boardPadding.
            cellSize = (boardSize - boardPadding) / 15;
            boardHeight = boardPadding / 2 + boardSize;
            boardWidth = boardSize;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!paused) {
            paused = true;
        } else {
            pausedAgain = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        canShowDialogs = true;
        // A second onPause while already paused only sets pausedAgain. The next onResume clears
        // just that flag, so paused stays true until one more resume.
        if (!pausedAgain) {
            paused = false;
        } else {
            pausedAgain = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled only once an engine exists. stoppedMidGame records that, so
        // onStart restarts the timer only in that case.
        if (gameEngine != null) {
            if (gameController != null) {
                gameController.hideLoading();
            }
            stoppedMidGame = true;
            cancelTimer();
        }
        stopCountdown();
        stopStarBurst();
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.log("###", "MgameFrag on start");
        if (gameEngine != null && stoppedMidGame) {
            stoppedMidGame = false;
            startTimer();
        }
        // The countdown resumes only with time left and a connectionState of exactly 1. The state
        // starts at -100, so a fragment that never received a state will not restart it.
        if (countdownMillis > 0L) {
            if (connectionState == 1) {
                startCountdown(countdownMillis);
            }
        }
        try {
            updateTokenPositions();
            if (gameEngine != null) {
                gameEngine.updateAllTokens();
                if (boardView2 != null) {
                    boardView2.invalidate();
                }
                layoutPieces(getContext(), boardRotation, boardTheme);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialogs are blocked once state is saved, because committing fragment transactions after
        // this point throws. onResume turns them back on.
        canShowDialogs = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimer();
        TokenImages.getInstance().clearCache();
        // These maps are static and shared by every instance. Clearing and nulling them here
        // leaves them null for any later instance until they are filled again.
        if (startPositions != null) {
            startPositions.clear();
            startPositions = null;
        }
        if (safePositions != null) {
            safePositions.clear();
            safePositions = null;
        }
    }

    private void rotateForColor(PlayerColor color) {
        // RED, and any other color, leaves the board unrotated. The angles match setBoardRotation
        // for seats 1 to 3.
        switch (color) {
            case GREEN:
                rotateBoardImage(270.0F);
                break;
            case YELLOW:
                rotateBoardImage(180.0F);
                break;
            case BLUE:
                rotateBoardImage(90.0F);
                break;
            default:
                break;
        }
    }

    private void rotateBoardImage(float degrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(boardImage, LinearLayout.ROTATION, new float[]{0.0F, degrees});
        // A 1 ms duration makes the rotation effectively instant. The listener still repositions
        // the tokens once it ends.
        animator.setDuration(1L);
        animator.addListener(rotationListener);
        boardRotated = true;
        animator.start();
    }

    private void revealBoard() {
        // Hiding the board first lets showBoard make it visible together with its entry animation.
        boardLayout.setVisibility(View.INVISIBLE);
        showBoard(false);
    }

    // smallest side between 600dp and 770dp
    private boolean isTablet(DisplayMetrics metrics) {
        float density = metrics.density;
        float min = Math.min(metrics.widthPixels / density, metrics.heightPixels / density);
        // Both bounds are exclusive, so exactly 600dp or 770dp does not count.
        return min > 600.0F && min < 770.0F;
    }

    private boolean isSmallScreen(DisplayMetrics metrics) {
        float density = metrics.density;
        // A short side under 360dp counts as small. Exactly 360dp does not.
        return Math.min(metrics.widthPixels / density, metrics.heightPixels / density) < 360.0F;
    }

    private void tryAutoRoll() {
        // Short-circuit order matters: isLocalTurn proves gameEngine and its current turn are
        // non-null before the later calls use them. lastAutoRolledTurn starts at -1, so the first
        // turn is never skipped by that check.
        if (autoRollEnabled && isLocalTurn()
                && !hasPendingMove(gameEngine.getLocalPlayerId(), gameEngine.getLastMovedToken())
                && gameEngine.getHandledTurn() < gameEngine.getCurrentTurn().getTurnNumber()
                && gameEngine.getCurrentTurn().getTurnNumber() != lastAutoRolledTurn && diceView.isEnabled()
                && !diceRolling) {
            rollDice();
            // Disabling the dice right after rolling makes a repeat call in the same turn fail the
            // isEnabled check.
            diceView.setEnabled(false);
        }
    }

    private void openPlayerProfile(String playerTag, int source) {
        if (playerTag != null && !playerTag.isEmpty()) {
            showPlayerProfile(playerTag);
            tooltipManager.onProfileOpened(source);
        }
    }

    private void showPlayerProfile(final String playerTag) {
        PlayerStats stats = gameController.getPlayerStats(playerTag);
        final String[] details = gameController.getPlayerDetails(playerTag);
        final String playerKey = gameController.getPlayerKey(playerTag);
        if (stats != null && details != null) {
            boolean blocked = isBlocked(playerTag);
            boolean friend = FriendManager.getInstance().isFriend(playerKey);
            boolean fb = FriendManager.getInstance().isFacebookFriend(playerKey);
            // When details has no fourth entry, the coin text is "0". Indices 0 to 2 are read
            // without a length check, so details needs at least three entries.
            final String coins = String.valueOf(details.length > 3 ? (Object) details[3] : (Object) Integer.valueOf(0));
            if (getActivity() != null && getContext() != null && isAdded() && canShowDialogs) {
                ((MainActivity) getActivity()).getStatsDialog()
                        .showPlayerStats(details[0], details[1],
                                details[2] != null && !details[2].isEmpty() ? details[2] : null, stats, false,
                                !isPrivateRoom && !playerTag.equals(gameEngine.getLocalPlayerId()) ? 1 : 0,
                                blocked, friend, fb, !playerTag.equals(gameEngine.getLocalPlayerId()),
                                new PlayerStatsDialog.StatsActionListener() {
                                    @Override
                                    public void onBlockClick(int action) {
                                        if (getActivity() != null && getContext() != null && gameController != null) {
                                            // Action 0 blocks the player. Any other value stores
                                            // the player as unblocked, keyed by the player key
                                            // rather than the tag.
                                            if (action == 0) {
                                                blockPlayer(playerTag);
                                            } else {
                                                saveFlag(gameController.getPlayerKey(playerTag), false);
                                            }
                                            PlayerStatsDialog dialog = ((MainActivity) getActivity()).getStatsDialog();
                                            if (dialog != null) {
                                                dialog.dismissStatsDialog();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFriendClick(int action) {
                                        if (getActivity() != null && getContext() != null && gameController != null) {
                                            // Action 0 asks to unfriend, but only when a user id
                                            // is known. Any other value shares instead. The dialog
                                            // is dismissed in both cases.
                                            if (action == 0) {
                                                String userId = ((MainActivity) getActivity()).getUserId();
                                                if (userId != null) {
                                                    FriendManager.getInstance().confirmUnfriend(getContext(), playerKey,
                                                            userId, (ResultCallback) null);
                                                }
                                            } else {
                                                shareToFacebook(getContext(), details[0], details[1],
                                                        details[2] != null && !details[2].isEmpty() ? details[2] : null,
                                                        playerKey, coins);
                                            }
                                            PlayerStatsDialog dialog = ((MainActivity) getActivity()).getStatsDialog();
                                            if (dialog != null) {
                                                dialog.dismissStatsDialog();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onProfileClick() {
                                    }
                                });
            }
        }
    }

    private void shareGame() {
        String shareUrl = gameController.getShareUrl();
        if (shareUrl != null && getActivity() != null) {
            // Login type 5 shares the raw URL. Every other type builds a link once and reuses it
            // from genericShareUrl.
            if (AuthManager.getInstance().getLoginType(((MainActivity) getActivity()).getLoginInfo()) == 5) {
                shareLinkDirectly(shareUrl);
            } else if (getContext() != null && isAdded() && getActivity() != null) {
                if (genericShareUrl == null) {
                    buildShareLink(shareUrl, "GenericShare", new ActionCallback() {
                        @Override
                        public void onSuccess(String link) {
                            // The activity is checked again because the fragment may have detached
                            // before the link arrives. On error nothing is cached, so the next
                            // share tries to build the link again.
                            if (getActivity() != null) {
                                genericShareUrl = link;
                                LudoUtils.share(getActivity(), link, null);
                                AnalyticsLogger.logShare();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                } else {
                    LudoUtils.share(getActivity(), genericShareUrl, null);
                    AnalyticsLogger.logShare();
                }
            }
        }
    }

    private boolean isLocalTurn() {
        return getActivity() != null && gameEngine != null && gameEngine.getCurrentTurn() != null
                && gameEngine.getCurrentTurn().getTurnPlayer().equals(gameEngine.getLocalPlayerId());
    }

    public void startGame(GameState state, String senderId, int memberCount, int sourceMsg) {
        try {
            // A missing or malformed "data" argument aborts the whole setup, leaving
            // gameInitialized false and no engine.
            JSONObject object = new JSONObject(getArguments().getString("data"));
            isTutorial = object.optBoolean("isTutorial", false);
            gameInitialized = true;
            hideMenuPanels();
            // The seat must be known before rotating, and cellSize must already be computed,
            // because the engine takes it at construction.
            int localSeat = computeLocalSeat(state);
            setBoardRotation(localSeat);
            rotateForColor(localColor);
            rotateBoard(localSeat);
            chatAdapter.setCurrentUserId(senderId);

            gameEngine = new PlayerTurn(localSeat, localColor, senderId, memberCount, cellSize, sourceMsg);
            gameEngine.updateState(state, true, false);
            gameEngine.setState(2);
            rebuildPieceViews();

            try {
                // The summary is built only before the game has started. Any exception while
                // building it also skips showBottomBar, but the engine setup above is kept.
                if (!gameStarted) {
                    int goldFlag = gameController.isGoldGame() ? 1 : 0;
                    gameInfoSummary = getString(R.string.gameModeFiller, getGameModeName(goldFlag)) + "\n"
                            + (isPrivateRoom ? getString(R.string.maxPlayers, String.valueOf(4))
                            : getString(R.string.playerCountFiller, String.valueOf(memberCount))) + "\n"
                            + getString(R.string.autoPlayFiller, gameController.isAutoPlay() ? getString(R.string.on) : getString(R.string.off));

                    // voiceChatState 1 shows "off", and any other value shows "on". It starts at
                    // 1.
                    gameInfoText.setText(gameInfoSummary + "\n" + getString(R.string.voiceChat, voiceChatState == 1 ? getString(R.string.off) : getString(R.string.on)));
                }

                showBottomBar();

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private String getGameModeName(int goldFlag) {
        if (isPrivateRoom) {
            return getString(R.string.privateRoom);
        } else {
            if (goldFlag == 1) {
                return getString(R.string.goldMultiPlayer);
            } else {
                return getString(R.string.multiplayer);
            }
        }
    }

    private void setBoardRotation(int localSeat) {
        // Seat 0 sets nothing, so boardRotation keeps its previous value, which starts at 0.
        switch (localSeat) {
            case 1:
                boardRotation = 270;
                break;
            case 2:
                boardRotation = 180;
                break;
            case 3:
                boardRotation = 90;
                break;
            default:
                break;
        }
    }

    // next color in turn order, by declaration order of the enum
    private PlayerColor rotateColor(PlayerColor color) {
        // This depends on ordinals, so reordering PlayerColor's constants changes the result. Any
        // ordinal above 2 maps to RED.
        switch (color.ordinal()) {
            case 0:
                return PlayerColor.GREEN;
            case 1:
                return PlayerColor.YELLOW;
            case 2:
                return PlayerColor.BLUE;
            default:
                return PlayerColor.RED;
        }
    }

    private int computeLocalSeat(GameState state) {
        int turnPlayerCount = 0;
        int localPlayerIndex = -1;

        // A player counts only if all four of its tokens are non-null. The local index follows the
        // tag's number, not the player's position among those present: with only p1 and p3
        // present, a local p3 gives index 2 with a count of 2.
        if (state.getP1Token1() != null && state.getP1Token2() != null && state.getP1Token3() != null && state.getP1Token4() != null) {
            turnPlayerCount = 1;
            if (gameController.getLocalPlayerTag().equals("p1")) {
                localPlayerIndex = 0;
            } else {
                // If the local tag belongs to no complete player, the index stays -1 when passed
                // on.
                localPlayerIndex = -1;
            }
        }

        if (state.getP2Token1() != null && state.getP2Token2() != null && state.getP2Token3() != null && state.getP2Token4() != null) {
            turnPlayerCount++;
            if (gameController.getLocalPlayerTag().equals("p2")) {
                localPlayerIndex = 1;
            }
        }
        if (state.getP3Token1() != null && state.getP3Token2() != null && state.getP3Token3() != null && state.getP3Token4() != null) {
            turnPlayerCount++;
            if (gameController.getLocalPlayerTag().equals("p3")) {
                localPlayerIndex = 2;
            }
        }
        if (state.getP4Token1() != null && state.getP4Token2() != null && state.getP4Token3() != null && state.getP4Token4() != null) {
            turnPlayerCount++;
            if (gameController.getLocalPlayerTag().equals("p4")) {
                localPlayerIndex = 3;
            }
        }

        return remapPlayerIndex(localPlayerIndex, turnPlayerCount);
    }

    private void hideMenuPanels() {
        overlayView.setVisibility(View.GONE);
        bottomPanel2.setVisibility(View.GONE);
        footerPanel.setVisibility(View.GONE);
        headerPanel.setVisibility(View.GONE);
    }

    private void showBoard(final boolean check) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boardLayout.getLayoutParams();

        layoutParams.height = boardHeight;
        // Width is boardSize and height is boardSize plus half the padding. With the padding set
        // below (half on top, left and right, the full padding at the bottom), the content area
        // comes out square at exactly 15 cells. With boardSize 970 and boardPadding 40, the width
        // is 970 - 40 = 930 and the height is 990 - 20 - 40 = 930.
        layoutParams.width = boardWidth;

        boardLayout.setLayoutParams(layoutParams);

        boardLayout.setPadding(boardPadding / 2, boardPadding / 2, boardPadding / 2, boardPadding);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.splash_enter);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Tokens are laid out again when the entry animation ends. The 600 ms post below
                // repeats the same refresh as a fallback, and both runs skip work once the
                // fragment has lost its context.
                if (getContext() != null) {
                    boardAnimating = false;
                    try {
                        updateTokenPositions();
                        if (gameEngine != null) {
                            gameEngine.updateAllTokens();
                            if (boardView2 != null) {
                                boardView2.invalidate();
                            }
                            layoutPieces(getContext(), boardRotation, boardTheme);
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && gameEngine != null) {
                    updateTokenPositions();
                    if (gameEngine != null) {
                        gameEngine.updateAllTokens();
                        if (boardView2 != null) {
                            boardView2.invalidate();
                        }
                        layoutPieces(getContext(), boardRotation, boardTheme);
                    }
                }
            }
        }, 600L);

        boardLayout.setAnimation(anim);
        // boardAnimating stays true until the entry animation ends.
        boardAnimating = true;
        boardLayout.setVisibility(View.VISIBLE);
    }

    private void showGameUi(boolean hideBubbles8) {

        bottomPanel.setVisibility(View.GONE);
        bottomRightNameView.setVisibility(View.GONE);
        waitingPanel.setVisibility(View.GONE);
        boardFrame.setVisibility(View.GONE);
        setupPlayers(hideBubbles8);
        boardFrame2.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.VISIBLE);
        if (hasChatBubbles) {
            chatBubbleTwo.setVisibility(View.VISIBLE);
            chatBubbleThree.setVisibility(View.VISIBLE);
            chatBubbleFour.setVisibility(View.VISIBLE);
        }

        if (hasOverlay) {
            bubbleOverlay.setVisibility(View.VISIBLE);
            applyMargin(bottomLeftAnchor, 2);
        }

        avatarRank.setVisibility(View.VISIBLE);
        avatarFrame.setVisibility(View.VISIBLE);

        refreshUndoCounter();

        if (!isPrivateRoom && (chatLocked || !chatOpen)) {
            // ORing in the flag keeps the existing paint flags. The strike-through applies only in
            // public rooms whose chat is locked or not open.
            privateChatMenuTitle.setPaintFlags(privateChatMenuTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        resumeGame();
    }

    private void setupPlayers(boolean hideBubbles8) {
        if (gameEngine != null && gameEngine.getCurrentTurn() != null) {
            // Any count other than 2 or 3 shows all four players.
            if (gameEngine.getPlayerCount() == 2) {
                showPlayerInfo(gameController.getPlayerDetails("p1"), gameEngine.isLocalPlayer("p1"), "p1");
                showPlayerInfo(gameController.getPlayerDetails("p2"), gameEngine.isLocalPlayer("p2"), "p2");
            } else if (gameEngine.getPlayerCount() == 3) {
                showPlayerInfo(gameController.getPlayerDetails("p1"), gameEngine.isLocalPlayer("p1"), "p1");
                showPlayerInfo(gameController.getPlayerDetails("p2"), gameEngine.isLocalPlayer("p2"), "p2");
                showPlayerInfo(gameController.getPlayerDetails("p3"), gameEngine.isLocalPlayer("p3"), "p3");
            } else {
                showPlayerInfo(gameController.getPlayerDetails("p1"), gameEngine.isLocalPlayer("p1"), "p1");
                showPlayerInfo(gameController.getPlayerDetails("p2"), gameEngine.isLocalPlayer("p2"), "p2");
                showPlayerInfo(gameController.getPlayerDetails("p3"), gameEngine.isLocalPlayer("p3"), "p3");
                showPlayerInfo(gameController.getPlayerDetails("p4"), gameEngine.isLocalPlayer("p4"), "p4");
            }

            if (hideBubbles8) {
                layoutBubbles();
            } else {
                updateTimer2();
            }
        }
    }

    // coins fly from each player view towards the center view
    private void layoutBubbles() {
        if (animatingViews != null && !animatingViews.isEmpty()) {

            // This is posted on the last view so the positions are read after layout. The list is
            // checked again because it may have been emptied by the time the post runs.
            animatingViews.get(animatingViews.size() - 1).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isAdded() && animatingViews != null && !animatingViews.isEmpty()) {

                        final int dim = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
                        List<CoinPath> coinPositions = new ArrayList<>();
                        for (View v : animatingViews) {
                            int[] smallStartPos = new int[2];
                            int[] smallEndPos = new int[2];
                            v.getLocationOnScreen(smallStartPos);
                            // This offsets the point so a coin of size dim is centred on the view.
                            // A view at x 100, 80 px wide, with dim 40, starts the coin at 100 +
                            // 40 - 20 = 120.
                            smallStartPos[0] += (v.getWidth() / 2 - dim / 2);
                            smallStartPos[1] += (v.getHeight() / 2 - dim / 2);
                            centerView.getLocationOnScreen(smallEndPos);
                            smallEndPos[0] += (centerView.getWidth() / 2 - dim / 2);
                            smallEndPos[1] += (centerView.getHeight() / 2 - dim / 2);
                            final CoinPath path = new CoinPath();
                            path.setStart(smallStartPos);
                            path.setEnd(smallEndPos);
                            coinPositions.add(path);
                        }
                        placeCoins(coinPositions);
                    }
                }
            });
        }
    }
}
