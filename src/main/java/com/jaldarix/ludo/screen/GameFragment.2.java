package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.jaldarix.ludo.adapter.AnimojiAdapter;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.adapter.DialogAdapter;
import com.jaldarix.ludo.adapter.EmojiAdapter;
import com.jaldarix.ludo.adapter.GiftAdapter;
import com.jaldarix.ludo.adapter.MessageAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.ServerTimeSync;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.BollyDialog;
import com.jaldarix.ludo.util.CostItem;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.GridSpacingDecoration;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.TokenImages;
import com.jaldarix.ludo.util.TooltipManager;
import com.jaldarix.ludo.widget.WheelView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Game screen fragment. onViewCreated binds every board, player-corner, chat, gift and dice view
 * and sets their initial visibility. On a fresh start it lays out the board; otherwise it restores
 * game state from the saved bundle.
 */
public class GameFragment extends Fragment {

    /**
     * Static, so these maps are shared by every instance of the fragment.
     */
    public static HashMap<Integer, int[]> startPositions;
    public static HashMap<Integer, int[]> safePositions;
    private ImageView avatarBottom;
    private ImageView avatarFour;
    private ProgressPieView pieRingOne;
    private ProgressPieView pieRingTwo;
    private ProgressPieView bottomLeftPie;
    private ProgressPieView bottomRightPie;
    private View boardFrame;
    private View boardCorner;
    private View bottomPanel;
    private View leftPanel;
    private View diceTopLeft;
    private View dialogRootView;
    private View bottomTurnIndicator;
    private View diceBottomRight;
    private View pathOne;
    private View pathTwo;
    private View bottomLeftArrow;
    private View turnIndicatorParentBottomRight;
    private View finishOne;
    private View dicePanel;
    private View finishThree;
    private View bottomTurnAnimView;
    private TextView debugText;
    private TextView debugText2;
    private ScrollView debugScroll;
    private View centerView;
    private View overlayPanel;
    private View endTurnPanel;
    private LinearLayout actionPanel;
    private View actionOne;
    private View actionTwo;
    private View actionThree;
    private LinearLayout bottomWheelBar;
    private View boardOverlay;
    private View actionPanel2;
    private View hintPanel;
    private LinearLayout playerThreePanel;
    private View playerThreeSkip1;
    private View infoPanel;
    private View hintBanner;
    private Handler delayHandler;
    private ArrayList<View> animatingViews;
    private TextView hintLabel;
    private View dockView;
    private View chatMenuParent;
    private View boardPanel;
    private TextView hintText;
    private ImageView gift3Icon;
    private boolean diceAnimating;
    private boolean isLeagueMode;
    private TextView leftTextTopLeft;
    private TextView leftTextTopRight;
    private TextView leftTextBottomLeft;
    private TextView leftTextBottomRight;
    private com.plattysoft.leonids.c burstEmitter;
    private com.plattysoft.leonids.c confettiEmitter;
    private boolean activityPaused;
    private boolean isShaking;
    private boolean canShowTutorialMessage;
    private int animStep;
    private LinearLayout playerOnePanel;
    private View playerOneSkip1;
    private View bannerView;
    private int cellSize;
    private int boardPadding;
    private ImageView boardImage;
    private FrameLayout animatingArea;
    private View bottomBar;
    private TextView dialogLabel;
    private boolean chatOpen;
    private ImageView chatIcon;
    private TextView chatIndicatorTitle;
    private View chatEnableView;
    private View chatDisableView;
    private boolean chatLocked;
    private TextView privateChatMenuTitle;
    private List<String> bannedWords;
    private Map<String, Boolean> blockedUsers;
    private int boardScale;
    private TextView chatHint;
    private TextView countdownText;
    private View emojiPanel;
    private TextView emojiLabel;
    private ImageView bonusIcon;
    private View bottomLeftChatParent;
    private TextView bannerText;
    private ImageView bannerIcon;
    private View autoBotView;
    private TextView autoBotLabel;
    private ImageView autoBotIcon;
    private boolean attached;
    private boolean gameDetailsReady;
    private boolean fourPlayerGame;
    private boolean teamUpGame;
    private View boardFrame2;
    private Details currentTurnState;
    private View boardView;
    private ChatAdapter adapter;
    private EditText chatInput;
    private RecyclerView chatList;
    private View actionBar;
    private long sessionStartTime;
    private View bottomLeftAnchor;
    private GameFragment.MoveHandler bundleHandler;
    private LottieAnimationView confettiView;
    private View confettiRoot;
    private LottieAnimationView dpAnimationBottomRight;
    private LottieAnimationView dpAnimationTopLeft;
    private LottieAnimationView dpAnimationTopRight;
    private View seat3Container;
    private View loseBanner;
    private View drawBanner;
    private View playerDpParentTopLeft;
    private View playerDpParentTopRight;
    private View bottomLeftPlayerView;
    private View bottomRightPlayerView;
    private View bottomRightNameView;
    private View chatBubbleTwo;
    private View chatBubbleThree;
    private View giftPanel;
    private ImageView giftViewBottomLeft;
    private ImageView giftViewBottomRight;
    private String avatarUrl;
    private WheelView leftWheel;
    private WheelView centerWheel;
    private WheelView matchingBottomRight;
    private TextView countdownLabel;
    private View countdownPanel;
    private TextView xpText;
    private View bubbleOverlay;
    private ProgressPieView progressPie;
    private ChallengeFragment progressHolder;
    private View avatarPanel;
    private ImageView avatarImage;
    private TextView avatarName;
    private TextView attemptsText;
    private TextView avatarRank;
    private View avatarFrame;
    private TextView coinsLabel;
    private boolean hasOverlay;
    private ImageView bollyMessageTopRight;
    private ImageView bollyMessageBottomLeft;
    private ImageView bollyMessageBottomRight;
    private ViewStub hostStub;
    private ViewStub popupStub;
    private ViewStub collectBalloonStub;
    private View inviteTopLeft;
    private View inviteTopRight;
    private View inviteBottomLeft;
    private View inviteBottomRight;
    private TooltipManager boardLayoutHelper;
    private ImageView badgeIconBottom;
    private ImageView badgeIconLeft;
    private ImageView badgeIconTop;
    private ImageView badgeIconRight;
    private TextView currentGameBalloons;
    private LottieAnimationView balloonsBurstAnim;
    private View rollButton;
    private View balloonIcon;
    private ImageView giftViewTopLeft;
    private ImageView giftViewTopRight;
    private boolean hasChatBubbles;
    private View checkBox;
    private View botHintView;
    private View botTurnIndicatorBottomLeft;
    private View dialogAnchor;
    private View dialogContent;
    private ImageView avatarOne;
    private TextView nameOne;
    private FrameLayout drawingAreaToken;
    private ImageView messageImageTwo;
    private PlayerTurn gameEngine;
    private View balloonContainer;
    private View hintView;
    private GameFragment.GameMessageHandler gameMessageHandler;
    private BoardView boardView2;
    private GameView gameController;
    private Player.Color2 board;
    private RelativeLayout boardLayout;
    private boolean initialized;
    private Timer uiTimer;
    private TextView bottomNameLabel;
    private TextView infoLabel;
    private TextView playerNameBottomLeft;
    private TextView statusText;
    private View footerPanel;
    private View headerPanel;
    private View overlayView;
    private View bottomPanel2;
    private View rootView;
    private View diceDialogTopRight;
    private View bottomBar2;
    private View bottomIndicatorGroup;
    private ImageView avatarLeft;
    private ImageView arrowImage;
    // Shared click handler; ignores clicks on hidden views or after detach
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Visibility 0 is View.VISIBLE, so clicks on INVISIBLE or GONE views are dropped. A
            // null context means the fragment is no longer attached.
            if (GameFragment.this.getContext() != null && view.getVisibility() == 0) {
                GameFragment.this.handleClick(view);
            }
        }
    };
    private Runnable autoMoveRunnable = new Runnable() {
        @Override
        public void run() {
            GameFragment.this.autoMoveSingleToken();
        }
    };
    /**
     * -1 means no value yet. The fresh setup below only writes the countdown text when this is
     * above -1.
     */
    private int lastDiceValue = -1;
    /**
     * -100 means no connection state has been received yet. Only 0 and 1 are acted on at the end
     * of a fresh setup.
     */
    private int connectionState = -100;

    /**
     * Binds views, reads preferences and sets up the board. Then it either builds a fresh game
     * view or restores the saved one. The display flag, coin count and activity pause are applied
     * last in both cases.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() can be null here, and the cast assumes MainActivity is the host.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).syncUserIdentifier();
        }

        sessionStartTime = AppPreferences.getInstance().getUndoTime();
        // The undo overlay needs both the app-wide switch and the user's own toggle.
        hasOverlay = AppPreferences.getInstance().isUndoEnabledForApp() && AppPreferences.getInstance().isUserEnabledUndo();

        progressHolder = new ChallengeFragment(this);
        bundleHandler = new GameFragment.MoveHandler(this);
        gameMessageHandler = new GameFragment.GameMessageHandler(this);

        // Board style also picks the token ratio below and is handed to TokenImages as its mode.
        boardScale = AppPreferences.getInstance().getSelectedGameBoard();
        attached = true;

        // The padding dimension is doubled to cover both sides of the board. For example, a 12px
        // dimen gives 24. It is assigned before computeBoardSize(), and cellSize is read right
        // after that call.
        boardPadding = getContext().getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.newGameBoardPadding) * 2;
        computeBoardSize();

        // Token size depends on the selected board style
        int minSize = cellSize * 98 / 100;
        // Width is 98% of a cell, and height depends on the board style. Style 1 uses a 73/47
        // ratio and every other style uses 44/39. With cellSize 100, minSize is 98, style 1 gives
        // 98*73/47 = 152, and other styles give 98*44/39 = 110. Multiplying before dividing keeps
        // the integer truncation to a single step.
        int tokenHeight = boardScale != 1 ? minSize * 44 / 39 : minSize * 73 / 47;

        // Token height, width and mode are all set on the shared TokenImages instance before any
        // tokens are added to the board.
        TokenImages.getInstance().setTokenHeight(tokenHeight);
        TokenImages.getInstance().setTokenWidth(minSize);
        TokenImages.getInstance().setMode(boardScale);

        boardLayoutHelper = new TooltipManager();

        Account user = AppPreferences.getInstance().getUserStats();
        // Chat starts open when there are no stats or no games played yet.
        chatOpen = user == null || user.getGameCount() == 0;
        String jsonMute = AppPreferences.getInstance().getMuteToBeChanged();
        // A TypeToken is needed because the generic Map type is erased at runtime. Without it,
        // Gson would not know to build Boolean values.
        Type mapType = new TypeToken<Map<String, Boolean>>() {}.getType();
        // Always starts as a fresh empty map. It stays empty when no mute preference is stored.
        blockedUsers = new HashMap<>();

        // With no stored mute JSON the map stays empty.
        if (jsonMute != null) {
            Map<String, Boolean> muteMap = new Gson().fromJson(jsonMute, mapType);
            blockedUsers.putAll(muteMap);
        }

        // Time is taken through ServerTimeSync rather than the raw device clock before comparing
        // against the chat-lock expiry.
        long now = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());
        // The lock holds only while now is strictly before the lock expiry. It uses the
        // ServerTimeSync-adjusted time. This method only ever sets chatLocked to true, never back
        // to false.
        if (user != null && now < user.getChatLockUntil()) {
            chatLocked = true;
        }

        hintView = view.findViewById(com.jaldarix.ludo.R.id.warningParent);
        // 8 is View.GONE and 0 is View.VISIBLE throughout this method.
        hintView.setVisibility(8);
        xpText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.xpView_gameScreen);
        xpText.setVisibility(8);
        // isLeagueMode mirrors the haptic-feedback preference.
        isLeagueMode = AppPreferences.getInstance().isHapticFeedbackEnabled();

        FrameLayout boardCanvas = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.drawingArea);
        giftPanel = view.findViewById(com.jaldarix.ludo.R.id.giftsParent);
        hostStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.hostStub);
        popupStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.side_menu_stub);
        collectBalloonStub = (ViewStub) view.findViewById(com.jaldarix.ludo.R.id.collect_balloon_anim_view);
        balloonContainer = view.findViewById(com.jaldarix.ludo.R.id.balloon);
        boardLayout = (RelativeLayout) view.findViewById(com.jaldarix.ludo.R.id.gameBoard);
        boardImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.gameBoardImageView_game);
        animatingArea = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.animatingArea);
        drawingAreaToken = (FrameLayout) view.findViewById(com.jaldarix.ludo.R.id.drawingArea_token);
        countdownText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.multiPlayerMessageStrip);
        countdownPanel = view.findViewById(com.jaldarix.ludo.R.id.msgStripParent);
        bubbleOverlay = view.findViewById(com.jaldarix.ludo.R.id.undoDice);
        progressPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.undoDiceTimer);
        avatarPanel = view.findViewById(com.jaldarix.ludo.R.id.undoParent);
        avatarFrame = view.findViewById(com.jaldarix.ludo.R.id.gemCostIcon);
        avatarRank = (TextView) view.findViewById(com.jaldarix.ludo.R.id.gemCostText);
        avatarName = (TextView) view.findViewById(com.jaldarix.ludo.R.id.message_undoDiceDialog);
        attemptsText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.attemptsText);
        avatarImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.undoEnableToggle);

        confettiView = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_bottomLeft);
        confettiRoot = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_bottomLeft);
        dpAnimationBottomRight = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_bottomRight);
        seat3Container = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_bottomRight);
        dpAnimationTopLeft = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_topLeft);
        loseBanner = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_topLeft);
        dpAnimationTopRight = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.dpAnimationView_topRight);
        drawBanner = view.findViewById(com.jaldarix.ludo.R.id.smokeTriggerPoint_topRight);

        playerDpParentTopLeft = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_topLeft);
        playerDpParentTopRight = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_topRight);
        bottomLeftPlayerView = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_bottomLeft);
        bottomRightPlayerView = view.findViewById(com.jaldarix.ludo.R.id.playerDpParent_bottomRight);
        dialogContent = view.findViewById(com.jaldarix.ludo.R.id.myVoiceChatParent);
        dialogAnchor = view.findViewById(com.jaldarix.ludo.R.id.oppVoiceChat);
        // Tapping this view stops gameController. The null check covers the case where no
        // controller has been set yet.
        dialogContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View anchor) {
                if (GameFragment.this.gameController != null) {
                    GameFragment.this.gameController.stop();
                }

            }
        });
        debugText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.debug_text);
        debugText2 = (TextView) view.findViewById(com.jaldarix.ludo.R.id.debug_text2);
        debugScroll = (ScrollView) view.findViewById(com.jaldarix.ludo.R.id.debug_scroll);
        debugScroll.setVisibility(8);
        boardFrame = view.findViewById(com.jaldarix.ludo.R.id.parent_top_left);
        boardCorner = view.findViewById(com.jaldarix.ludo.R.id.parent_top_right);
        bottomPanel = view.findViewById(com.jaldarix.ludo.R.id.parent_bottom_left);
        leftPanel = view.findViewById(com.jaldarix.ludo.R.id.parent_bottom_right);
        diceTopLeft = view.findViewById(com.jaldarix.ludo.R.id.dice_top_left);
        dialogRootView = view.findViewById(com.jaldarix.ludo.R.id.dice_top_right);
        bottomTurnIndicator = view.findViewById(com.jaldarix.ludo.R.id.dice_bottom_left);
        diceBottomRight = view.findViewById(com.jaldarix.ludo.R.id.dice_bottom_right);
        pathOne = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_topLeft);
        pathTwo = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_topRight);
        bottomLeftArrow = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_bottomLeft);
        turnIndicatorParentBottomRight = view.findViewById(com.jaldarix.ludo.R.id.turnIndicatorParent_bottomRight);
        bottomLeftAnchor = view.findViewById(com.jaldarix.ludo.R.id.bottomLeftAnchor);
        view.findViewById(com.jaldarix.ludo.R.id.bottomTurnAnchorManager).setVisibility(0);
        finishOne = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_topLeft);
        dicePanel = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_topRight);
        finishThree = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_bottomLeft);
        bottomTurnAnimView = view.findViewById(com.jaldarix.ludo.R.id.turnIndicator_bottomRight);
        botTurnIndicatorBottomLeft = view.findViewById(com.jaldarix.ludo.R.id.botTurnIndicator_bottomLeft);
        playerOnePanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_bottomLeft);
        playerOneSkip1 = view.findViewById(com.jaldarix.ludo.R.id.turn1_bottomLeft);
        overlayPanel = view.findViewById(com.jaldarix.ludo.R.id.turn2_bottomLeft);
        endTurnPanel = view.findViewById(com.jaldarix.ludo.R.id.turn3_bottomLeft);
        actionPanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_bottomRight);
        actionOne = view.findViewById(com.jaldarix.ludo.R.id.turn1_bottomRight);
        actionTwo = view.findViewById(com.jaldarix.ludo.R.id.turn2_bottomRight);
        actionThree = view.findViewById(com.jaldarix.ludo.R.id.turn3_bottomRight);
        bottomWheelBar = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_topLeft);
        boardOverlay = view.findViewById(com.jaldarix.ludo.R.id.turn1_topLeft);
        actionPanel2 = view.findViewById(com.jaldarix.ludo.R.id.turn2_topLeft);
        hintPanel = view.findViewById(com.jaldarix.ludo.R.id.turn3_topLeft);
        playerThreePanel = (LinearLayout) view.findViewById(com.jaldarix.ludo.R.id.turnsSkipMeter_topRight);
        playerThreeSkip1 = view.findViewById(com.jaldarix.ludo.R.id.turn1_topRight);
        infoPanel = view.findViewById(com.jaldarix.ludo.R.id.turn2_topRight);
        hintBanner = view.findViewById(com.jaldarix.ludo.R.id.turn3_topRight);
        centerView = view.findViewById(com.jaldarix.ludo.R.id.coinPile_game);
        hintLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.winningCoins_game);
        dockView = view.findViewById(com.jaldarix.ludo.R.id.winningCoinsParent_game);
        // All four player-corner parents and turn indicators start hidden.
        boardFrame.setVisibility(8);
        boardCorner.setVisibility(8);
        bottomPanel.setVisibility(8);
        leftPanel.setVisibility(8);
        pathOne.setVisibility(8);
        pathTwo.setVisibility(8);
        bottomLeftArrow.setVisibility(8);
        turnIndicatorParentBottomRight.setVisibility(8);
        botTurnIndicatorBottomLeft.setVisibility(8);
        footerPanel = view.findViewById(com.jaldarix.ludo.R.id.trophyView_topLeft);
        bottomNameLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_topLeft);
        rootView = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_topLeft);
        pieRingOne = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_top_left);
        avatarLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_top_left);
        leftTextTopLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_topLeft);
        headerPanel = view.findViewById(com.jaldarix.ludo.R.id.trophyView_topRight);
        infoLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_topRight);
        diceDialogTopRight = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_topRight);
        pieRingTwo = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_top_right);
        arrowImage = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_top_right);
        leftTextTopRight = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_topRight);
        overlayView = view.findViewById(com.jaldarix.ludo.R.id.trophyView_bottomLeft);
        playerNameBottomLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_bottomLeft);
        bottomBar2 = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_bottomLeft);
        bottomLeftPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_bottom_left);
        avatarBottom = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_bottom_left);
        leftTextBottomLeft = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_bottomLeft);
        bottomPanel2 = view.findViewById(com.jaldarix.ludo.R.id.trophyView_bottomRight);
        statusText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.playerName_bottomRight);
        bottomIndicatorGroup = view.findViewById(com.jaldarix.ludo.R.id.diceDialog_bottomRight);
        bottomRightPie = (ProgressPieView) view.findViewById(com.jaldarix.ludo.R.id.progressPieView_bottom_right);
        avatarFour = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.playerDp_bottom_right);
        leftTextBottomRight = (TextView) view.findViewById(com.jaldarix.ludo.R.id.leftText_bottomRight);
        badgeIconBottom = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.topLeftLeague);
        badgeIconLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.topRightLeague);
        badgeIconTop = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bottomLeftLeague);
        badgeIconRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bottomRightLeague);
        // League badges for all four corners start hidden.
        badgeIconBottom.setVisibility(8);
        badgeIconLeft.setVisibility(8);
        badgeIconTop.setVisibility(8);
        badgeIconRight.setVisibility(8);
        chatMenuParent = view.findViewById(com.jaldarix.ludo.R.id.chatMenuParent_game);
        chatMenuParent.setVisibility(8);
        leftWheel = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_topLeft);
        centerWheel = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_topRight);
        matchingBottomRight = (WheelView) view.findViewById(com.jaldarix.ludo.R.id.matchingView_bottomRight);
        inviteTopLeft = view.findViewById(com.jaldarix.ludo.R.id.invite_topLeft);
        inviteTopRight = view.findViewById(com.jaldarix.ludo.R.id.invite_topRight);
        inviteBottomLeft = view.findViewById(com.jaldarix.ludo.R.id.invite_bottomLeft);
        inviteBottomRight = view.findViewById(com.jaldarix.ludo.R.id.invite_bottomRight);
        GameImageUtils.dpToPx(getContext(), 1.0F);
        RecyclerView messageGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.messageGrid_game);
        // Three spans with orientation 0, which is HORIZONTAL.
        StaggeredGridLayoutManager messageLayoutManager = new StaggeredGridLayoutManager(3, 0);
        messageLayoutManager.c(2);
        messageGrid.setLayoutManager(messageLayoutManager);
        MessageAdapter messageAdapter = new MessageAdapter(this.getContext());
        // A selection can arrive after detach, so the context is checked first. The panel is
        // hidden before the message is sent.
        messageAdapter.setListener(new MessageAdapter.MessageListener() {
            public void onMessageSelected(String message) {
                if (GameFragment.this.getContext() != null) {
                    GameFragment.this.hidePanel();
                    GameFragment.this.sendQuickMessage(message);
                }

            }
        });
        messageGrid.setAdapter(messageAdapter);
        RecyclerView dialogGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.dialogsGrid_game);
        dialogGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        List<BollyDialog> dialogs = AppPreferences.getInstance().getBollywoodDialogsData();
        // With no dialog data the grid is hidden and gets no adapter.
        if (dialogs != null) {
            DialogAdapter dialogAdapter = new DialogAdapter(getContext(), dialogs);
            dialogAdapter.setListener(new DialogAdapter.DialogClickListener() {
                @Override
                public void onDialogClicked(String dialogText, long dialogId) {
                    // Checks the activity, not the context, before hiding the panel and charging
                    // via performIfCoinsEnough.
                    if (GameFragment.this.getActivity() != null) {
                        GameFragment.this.hidePanel();
                        GameFragment.this.performIfCoinsEnough(dialogText, dialogId);
                    }

                }
            });
            dialogGrid.setVisibility(0);
            dialogGrid.setAdapter(dialogAdapter);
        } else {
            dialogGrid.setVisibility(8);
        }

        RecyclerView emojiGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.emojiGrid_game);
        emojiGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        EmojiAdapter emojiAdapter = new EmojiAdapter(this.getContext(), 1);
        emojiAdapter.setListener(new EmojiAdapter.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(String emoji) {
                if (GameFragment.this.getContext() != null) {
                    GameFragment.this.hidePanel();
                    GameFragment.this.sendQuickMessage(emoji);
                }

            }
        });
        emojiGrid.setAdapter(emojiAdapter);
        RecyclerView animojiGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.animojiGrid_game);
        // Four columns; the spacing decoration below must use the same count.
        animojiGrid.setLayoutManager(new GridLayoutManager(getContext(), 4));
        AnimojiAdapter animojiAdapter = new AnimojiAdapter(getContext());
        animojiAdapter.setListener(new AnimojiAdapter.AnimojiSelectListener() {
            @Override
            public void onAnimojiSelected(String animoji) {
                if (GameFragment.this.getContext() != null) {
                    GameFragment.this.hidePanel();
                    // The animoji is only applied when a controller exists. The panel is hidden
                    // either way.
                    if (GameFragment.this.gameController != null) {
                        GameFragment.this.gameController.setLabel(animoji);
                    }
                }

            }
        });
        animojiGrid.addItemDecoration(new GridSpacingDecoration(4, this.getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.mediumStrokeWidth), false));
        animojiGrid.setAdapter(animojiAdapter);
        RecyclerView giftsGrid = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.giftsGrid);
        // Five columns, matching the GridLayoutManager on the next line.
        giftsGrid.addItemDecoration(new GridSpacingDecoration(5, this.getResources().getDimensionPixelSize(com.jaldarix.ludo.R.dimen.newDialogPadding), true));
        giftsGrid.setLayoutManager(new GridLayoutManager(this.getContext(), 5));
        List<CostItem> gifts = AppPreferences.getInstance().getGiftData();
        // hasChatBubbles is true exactly when gift data loaded and the grid got an adapter.
        if (gifts != null) {
            GiftAdapter giftAdapter = new GiftAdapter(this.getContext(), gifts);
            giftAdapter.setOnGiftSelectedListener(new GiftAdapter.OnGiftSelectedListener() {
                @Override
                public void onGiftSelected(String giftUrl, long coins) {
                    // A gift is sent only with an activity, a game engine and the gift panel all
                    // present. The panel is closed before trySendGift.
                    if (GameFragment.this.getActivity() != null && GameFragment.this.gameEngine != null && GameFragment.this.giftPanel != null) {
                        GameFragment.this.setGiftPanelVisible(false);
                        GameFragment.this.trySendGift(giftUrl, coins);
                    }

                }
            });
            giftsGrid.setAdapter(giftAdapter);
            hasChatBubbles = true;
        } else {
            hasChatBubbles = false;
        }

        boardView = view.findViewById(com.jaldarix.ludo.R.id.privateChatParent_game);
        boardView.setVisibility(8);
        chatInput = (EditText) view.findViewById(com.jaldarix.ludo.R.id.messageField_game);
        countdownLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.matchingTimer);
        chatList = (RecyclerView) view.findViewById(com.jaldarix.ludo.R.id.privateMessageList_game);
        chatList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The loaded word list is handed to ChatAdapter.
        bannedWords = LudoUtils.loadObsceneWords();
        // The last argument is true unless this is a four-player game.
        adapter = new ChatAdapter(this.getContext(), bannedWords, !fourPlayerGame);
        // A long click and the menu button both open the report dialog for that message.
        adapter.setListener(new ChatAdapter.ChatListener() {
            @Override
            public void onMessageLongClicked(String message) {
                GameFragment.this.showReportDialog(message);
            }

            @Override
            public void onMenuClicked(String message) {
                GameFragment.this.showReportDialog(message);
            }
        });
        chatList.setAdapter(adapter);
        chatIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.chatIndicator_gameScreen);
        chatIndicatorTitle = (TextView) view.findViewById(com.jaldarix.ludo.R.id.chatIndicatorTitle_gameScreen);
        chatHint = (TextView) view.findViewById(com.jaldarix.ludo.R.id.chatWarning);
        chatEnableView = view.findViewById(com.jaldarix.ludo.R.id.pmInnerChatParent_game);
        chatDisableView = view.findViewById(com.jaldarix.ludo.R.id.disabledChatParent);
        bottomBar = view.findViewById(com.jaldarix.ludo.R.id.topRightInfoParent_game);
        dialogLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textInfo_topRight);
        bottomBar.setVisibility(8);
        boardPanel = view.findViewById(com.jaldarix.ludo.R.id.topLeftChatParent_game);
        hintText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_topLeft);
        gift3Icon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_topLeft);
        messageImageTwo = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_topLeft);
        emojiPanel = view.findViewById(com.jaldarix.ludo.R.id.topRightChatParent_game);
        emojiLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_topRight);
        bonusIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_topRight);
        bollyMessageTopRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_topRight);
        bottomLeftChatParent = view.findViewById(com.jaldarix.ludo.R.id.bottomLeftChatParent_game);
        bannerText = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_bottomLeft);
        bannerIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_bottomLeft);
        bollyMessageBottomLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_bottomLeft);
        autoBotView = view.findViewById(com.jaldarix.ludo.R.id.bottomRightChatParent_game);
        autoBotLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.textMessage_bottomRight);
        autoBotIcon = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.emojiMessage_bottomRight);
        bollyMessageBottomRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.bollyMessage_bottomRight);
        boardFrame2 = view.findViewById(com.jaldarix.ludo.R.id.chatMenuIcon_game);
        boardFrame2.setVisibility(0);
        actionBar = view.findViewById(com.jaldarix.ludo.R.id.privateChatMenuIcon_game);
        actionBar.setVisibility(0);
        privateChatMenuTitle = (TextView) view.findViewById(com.jaldarix.ludo.R.id.privateChatMenuTitle_game);
        bannerView = view.findViewById(com.jaldarix.ludo.R.id.pmIndicator_game);
        bannerView.setVisibility(8);
        bottomRightNameView = view.findViewById(com.jaldarix.ludo.R.id.gift_bottomRight);
        chatBubbleTwo = view.findViewById(com.jaldarix.ludo.R.id.gift_topRight);
        chatBubbleThree = view.findViewById(com.jaldarix.ludo.R.id.gift_topLeft);
        botHintView = view.findViewById(com.jaldarix.ludo.R.id.botIndicator_game);
        botHintView.setVisibility(8);
        // Every click below goes through clickListener, so the visibility and attachment check
        // applies to each one before handleClick.
        view.findViewById(com.jaldarix.ludo.R.id.closeGifts).setOnClickListener(clickListener);
        bottomRightNameView.setOnClickListener(clickListener);
        chatBubbleTwo.setOnClickListener(clickListener);
        chatBubbleThree.setOnClickListener(clickListener);
        avatarImage.setOnClickListener(clickListener);
        bubbleOverlay.setOnClickListener(clickListener);
        chatIcon.setOnClickListener(clickListener);
        coinsLabel = (TextView) view.findViewById(com.jaldarix.ludo.R.id.diamondGame);
        ImageView homeAddGems = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.diamondAdd_home);
        giftViewBottomLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_bottomLeft);
        giftViewBottomRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_bottomRight);
        giftViewTopLeft = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_topLeft);
        giftViewTopRight = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.giftView_topRight);
        checkBox = view.findViewById(com.jaldarix.ludo.R.id.sendToAll);
        updateCheckBox();
        avatarOne = (ImageView) view.findViewById(com.jaldarix.ludo.R.id.saleBanner);
        nameOne = (TextView) view.findViewById(com.jaldarix.ludo.R.id.saleTimer);
        currentGameBalloons = (TextView) view.findViewById(com.jaldarix.ludo.R.id.currentGameBalloons);
        // Same id as balloonContainer, so both fields hold the same view.
        balloonIcon = view.findViewById(com.jaldarix.ludo.R.id.balloon);
        rollButton = view.findViewById(com.jaldarix.ludo.R.id.totalGameBalloonsParent);
        balloonsBurstAnim = (LottieAnimationView) view.findViewById(com.jaldarix.ludo.R.id.balloonsBurstAnim);
        avatarOne.setOnClickListener(clickListener);
        checkBox.setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.diamondParent_game).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.diamondAdd_home).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.yes_chatEnable).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.no_chatEnable).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.topBarRightItem_gameScreen).setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.topBarLeftItem_gameScreen_touch).setOnClickListener(clickListener);
        actionBar.setOnClickListener(clickListener);
        view.findViewById(com.jaldarix.ludo.R.id.pmSend_game).setOnClickListener(clickListener);
        boardFrame2.setOnClickListener(clickListener);
        bottomBar2.setOnClickListener(clickListener);
        rootView.setOnClickListener(clickListener);
        diceDialogTopRight.setOnClickListener(clickListener);
        bottomIndicatorGroup.setOnClickListener(clickListener);
        avatarLeft.setOnClickListener(clickListener);
        arrowImage.setOnClickListener(clickListener);
        avatarBottom.setOnClickListener(clickListener);
        avatarFour.setOnClickListener(clickListener);
        dockView.setOnClickListener(clickListener);
        centerView.setOnClickListener(clickListener);
        bottomNameLabel.setOnClickListener(clickListener);
        infoLabel.setOnClickListener(clickListener);
        statusText.setOnClickListener(clickListener);
        botHintView.setOnClickListener(clickListener);
        inviteBottomLeft.setOnClickListener(clickListener);
        inviteBottomRight.setOnClickListener(clickListener);
        inviteTopLeft.setOnClickListener(clickListener);
        inviteTopRight.setOnClickListener(clickListener);
        // The board view is created in code, given its callbacks, and only then added to the
        // drawing area.
        boardView2 = new BoardView(this.getContext());
        boardView2.setCallBacks(boardListener);
        boardCanvas.addView(boardView2);
        setBoardImage();
        // A null bundle means a fresh start, so the board is hidden and built from the current
        // fields. Otherwise the state is restored from the bundle.
        if (savedInstanceState == null) {
            animatingViews = new ArrayList<>();
            overlayView.setVisibility(8);
            bottomPanel2.setVisibility(8);
            footerPanel.setVisibility(8);
            headerPanel.setVisibility(8);
            leftTextTopLeft.setVisibility(8);
            leftTextTopRight.setVisibility(8);
            leftTextBottomLeft.setVisibility(8);
            leftTextBottomRight.setVisibility(8);
            inviteTopLeft.setVisibility(8);
            inviteTopRight.setVisibility(8);
            inviteBottomLeft.setVisibility(8);
            inviteBottomRight.setVisibility(8);
            matchingBottomRight.setVisibility(8);
            centerWheel.setVisibility(8);
            leftWheel.setVisibility(8);
            // INVISIBLE keeps the board's space in the layout while it is hidden, unlike GONE.
            boardLayout.setVisibility(View.INVISIBLE);
            boardView2.setVisibility(View.INVISIBLE);
            hideBoard();
            addPlayersToBoard(board);
            // Player panels are refreshed only when a controller exists and has no title yet.
            if (gameController != null && gameController.getTitle() == null) {
                refreshPlayerPanels();
            }

            // Team-up shows team tags. Game info is applied only once details are ready.
            if (teamUpGame) {
                view.findViewById(com.jaldarix.ludo.R.id.team_tags_parent).setVisibility(0);
                if (gameDetailsReady) {
                    setGameInfo(currentTurnState);
                }
            } else if (fourPlayerGame) {
                updateInviteDialog();
            } else {
                countdownText.setVisibility(0);
                countdownPanel.setVisibility(0);
            }

            if (teamUpGame) {
                view.findViewById(com.jaldarix.ludo.R.id.teamup_colors).setVisibility(0);
                // Team-up info always reads mode team-up, auto-play on and voice chat off, one
                // line each.
                String dialogMessage = getString(com.jaldarix.ludo.R.string.gameModeFiller, new Object[]{getString(com.jaldarix.ludo.R.string.teamup)}) + "\n" + getString(com.jaldarix.ludo.R.string.autoPlayFiller, new Object[]{getString(com.jaldarix.ludo.R.string.on)}) + "\n" + getString(com.jaldarix.ludo.R.string.voiceChat, new Object[]{getString(com.jaldarix.ludo.R.string.off)}) + "\n";
                if (dialogLabel != null) {
                    dialogLabel.setText(dialogMessage);
                }

                setPlayerBackground(board, view.findViewById(com.jaldarix.ludo.R.id.teamAColor_1));
                // Teammates sit on alternate seats. Team A is board and board rotated twice, and
                // team B is board rotated once and three times.
                setPlayerBackground(rotateColor(rotateColor(board)), view.findViewById(com.jaldarix.ludo.R.id.teamAColor_2));
                setPlayerBackground(rotateColor(board), view.findViewById(com.jaldarix.ludo.R.id.teamBColor_1));
                setPlayerBackground(rotateColor(rotateColor(rotateColor(board))), view.findViewById(com.jaldarix.ludo.R.id.teamBColor_2));
            } else if (avatarUrl != null) {
                dialogLabel.setText(avatarUrl);
            } else {
                // soloOffset is 1 when the controller is locked and 0 otherwise. It selects the
                // mode name.
                int soloOffset = gameController.isLocked() ? 1 : 0;
                // The player count shown is 4 for four-player games and 2 otherwise.
                String dialogMessage = getString(com.jaldarix.ludo.R.string.gameModeFiller, new Object[]{getGameModeName(soloOffset)}) + "\n" + getString(com.jaldarix.ludo.R.string.playerCountFiller, new Object[]{fourPlayerGame ? String.valueOf(4) : String.valueOf(2)});
                if (dialogLabel != null) {
                    dialogLabel.setText(dialogMessage);
                }
            }

            if (lastDiceValue > -1) {
                countdownText.setText(lastDiceValue);
            }

            // The connection state is only applied in plain two-player games, and only for states
            // 0 or 1. The initial -100 never reaches setConnectionState.
            if (!fourPlayerGame && !teamUpGame && (connectionState == 0 || connectionState == 1)) {
                setConnectionState(connectionState);
            }
        } else {
            // These keys must match the ones written into the bundle on save. Gson returns null
            // for a null string, so a missing key leaves gameEngine or board null.
            String jsonGame = savedInstanceState.getString("game");
            gameEngine = (PlayerTurn) (new Gson()).fromJson(jsonGame, PlayerTurn.class);
            String jsonColor = savedInstanceState.getString("currentPlayerColor");
            board = (Player.Color2) (new Gson()).fromJson(jsonColor, Player.Color2.class);
            // Missing keys fall back to false and 0.
            diceAnimating = savedInstanceState.getBoolean("isDiceAnimating", false);
            isShaking = savedInstanceState.getBoolean("isTutorialGame", false);
            canShowTutorialMessage = savedInstanceState.getBoolean("canShowTutorialMessage", false);
            animStep = savedInstanceState.getInt("currentMessageCounter", 0);
            Player.Color2 color = board;
        }

        // The display flag follows whether the controller is running, and is false when there is
        // none.
        if (gameController != null) {
            setDisplayFlag(gameController.isRunning());
        } else {
            setDisplayFlag(false);
        }

        // Coin count and pause handling run last, after both the fresh and restored paths.
        updateCoinCount();
        pauseGameActivity();
    }
}
