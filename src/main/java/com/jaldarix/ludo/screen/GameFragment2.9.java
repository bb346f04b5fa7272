package com.jaldarix.ludo.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.ChatAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.dialog.CoinDistributionDialog;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.ChatMessage;
import com.jaldarix.ludo.game.ChatMessage2;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.ToastManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class GameFragment2 extends Fragment {
    /**
     * Static, so these maps are shared by every instance of this fragment.
     */
    public static HashMap<Integer, int[]> startPositions;
    public static HashMap<Integer, int[]> safePositions;

    private static final long HINT_DELAY_MS = 2000;
    private static final long HINT_AUTO_HIDE_MS = 3000;

    private RelativeLayout boardLayout;
    private com.jaldarix.ludo.customView.BoardView boardView2;
    private TextView statusText;
    private View statusView;
    private TextView countdownLabel;
    private TextView countdownText;
    private View countdownPanel;
    private ImageView autoBotIcon;
    private PlayerTurn gameEngine;
    private GameView gameController;
    /**
     * -1 until the first non-null room update.
     */
    private int currentTurn = -1;
    private DieConfig dieConfig;
    private Details currentTurnState;
    private int playerCount;
    private boolean gameStarted;
    private Handler animHandler;
    private int animStep;
    private Runnable hideRunnable;
    private boolean isLayoutReady;
    /**
     * -1 until setCountdownText is called before its view exists.
     */
    private int lastDiceValue = -1;
    private List<ProfileInfo> moveHistory;
    private long countdownMillis;
    private Timer uiTimer;
    private com.jaldarix.ludo.customView.DialogView loadingDialog;
    private ExitDialog boardTheme;
    private LinearLayout playerOnePanel;
    private View bottomPanel2;
    private View headerView;
    private View footerView;
    private View boardView;
    private Handler delayHandler2;
    private Timer countdownTimer;
    private com.jaldarix.ludo.dialog.FriendListDialog chatSender;
    private RecyclerView chatList;
    private boolean chatOpen;
    private boolean chatLocked;
    private ChatAdapter adapter;
    private List<String> chatMessages;
    private boolean attached;
    private View bannerView;
    private Handler hintHideHandler;
    private boolean boardLocked;
    private boolean animationRunning;
    private CoinDistributionDialog playerDialog;
    private TextView dialogLabel;
    private String avatarUrl;
    private boolean isShaking;
    private String facebookLink;
    private boolean isLocalTurn;
    private View hintView;
    private HostDialog gameDialog;
    private boolean canSplitPath;
    private boolean isDiceReady;
    private boolean canShowTutorialMessage;
    private boolean initialized;
    private List<String> bannedWords;
    private Map<String, Boolean> blockedUsers;
    private boolean autoMoved;
    private com.plattysoft.leonids.c particles;
    private com.plattysoft.leonids.c extraParticles;

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. Messages arriving after
     * it is collected are dropped.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        private BundleHandler(GameFragment2 fragment2) {
            this.fragmentRef = new WeakReference<>(fragment2);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment2 = fragmentRef.get();
            if (fragment2 != null) {
                fragment2.handleMoveMessage(msg.getData());
            }
        }
    }

    /**
     * Forwards the "tc" and "type" ints only while the fragment is still referenced and attached.
     * Bundle.getInt gives 0 for a missing key.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 fragment = getFragment();
                Bundle b = msg.getData();
                if (fragment != null && fragment.getContext() != null && b != null) {
                    fragment.handleTurnTimeout(b.getInt("tc"), b.getInt("type"));
                }
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * At most one hint is queued at a time. A non-null delayHandler2 means one is pending, and
     * repeated calls during the 2000 ms wait add nothing.
     */
    private void scheduleHint() {
        if (delayHandler2 == null) {
            delayHandler2 = new Handler();
            delayHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before showing so the next scheduleHint call can queue another hint.
                    delayHandler2 = null;
                    showHint();
                }
            }, HINT_DELAY_MS);
        }
    }

    /**
     * Acts only while a hint is still pending. Once the hint has been shown, delayHandler2 is
     * already null, so a visible hint is left to its own auto-hide.
     */
    private void cancelHint() {
        if (delayHandler2 != null) {
            delayHandler2.removeCallbacksAndMessages(null);
            delayHandler2 = null;
            if (hintHideHandler != null) {
                hintHideHandler.removeCallbacksAndMessages(null);
                hintHideHandler = null;
            }
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any earlier auto-hide is dropped, so the hint stays up 3000 ms after the latest show rather
     * than the first.
     */
    private void showHint() {
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
        if (hintHideHandler != null) {
            hintHideHandler.removeCallbacksAndMessages(null);
            hintHideHandler = null;
        }
        hintHideHandler = new Handler();
        hintHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
            }
        }, HINT_AUTO_HIDE_MS);
    }

    /**
     * Shows the invite dialog. Messenger invites carry a link built for the given
     * room or team id; invited friends are remembered for the join toasts.
     */
    private void invitePlayer(final String userId) {
        try {
            if (getContext() == null || !attached) {
                return;
            }
            // Keeps only one invite dialog. The previous one is closed before the listener below
            // is bound to the new instance.
            dismissInviteDialog();
            chatSender = new com.jaldarix.ludo.dialog.FriendListDialog();
            chatSender.setListener(new com.jaldarix.ludo.dialog.FriendListDialog.FriendListListener() {
                @Override
                public void onFriendRemove() {
                    if (getActivity() != null) {
                        // The Messenger link is requested only once and cached in facebookLink.
                        // Later taps reuse it without another request, and a failed request shares
                        // nothing.
                        if (facebookLink == null) {
                            sendInvite(userId, "facebookMessenger", new ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // The callback may arrive after the activity is gone, so the
                                    // link is neither stored nor shared in that case.
                                    if (getActivity() != null) {
                                        facebookLink = result;
                                        LudoUtils.shareToMessenger(getActivity(), facebookLink, true);
                                        scheduleHint();
                                    }
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                        } else {
                            LudoUtils.shareToMessenger(getActivity(), facebookLink, true);
                            scheduleHint();
                        }
                    }
                }

                @Override
                public void onFriendMessage(String message) {
                    if (getContext() != null && getActivity() != null && gameController != null) {
                        if (chatMessages == null) {
                            chatMessages = new ArrayList<>();
                        }
                        // Every string passed here is kept so onRoomUpdated can toast when that id
                        // takes a seat.
                        chatMessages.add(message);
                        gameController.showError(message);
                    }
                }

                @Override
                public void onFriendAction() {

                }

                @Override
                public void onDismissed() {

                }

            });
            chatSender.setInitialTab(0);
            chatSender.setAllowInvite(true);
            chatSender.show(getChildFragmentManager(), "inviteDialog");
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * The reference is cleared even when the dialog is not visible, so the next invite always
     * builds a new one.
     */
    private void dismissInviteDialog() {
        if (chatSender != null) {
            if (chatSender.isVisible()) {
                chatSender.dismiss();
            }
            chatSender = null;
        }
    }

    /**
     * Asks the activity to build an invitation link carrying the room fee and the
     * room id, or the team id in team-up mode.
     */
    private void sendInvite(String userId, String type, ResultCallback callback) {
        // gameController must be non-null with a current player. In team-up mode userId travels as
        // teamId_n with isTeamUpMode, otherwise as roomId_n.
        Player p = gameController.getCurrentPlayer();
        HashMap<String, Object> params = new HashMap<>();
        params.put("roomFee", p.getE());
        if (canSplitPath) {
            params.put("teamId_n", userId);
            params.put("isTeamUpMode", true);
        } else {
            params.put("roomId_n", userId);
        }
        if (getActivity() != null) {
            ((MainActivity) getActivity()).createShareLink("Play Ludo", "Invitation", "", params, type
                    , callback);
        }

    }

    /**
     * Dismisses the host dialog and the loading dialog and releases their references.
     */
    public void dismissDialogs() {
        if (gameDialog != null) {
            if (gameDialog.isShowing()) {
                gameDialog.dismiss();
            }
            gameDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * gameStarted controls whether onRoomUpdated refreshes panels and whether chat skips the block
     * list.
     */
    public void setSpectator(boolean started) {
        this.gameStarted = started;
    }

    /**
     * Sets the team-up flag and the room-owner flag together.
     *
     * @param canSplit true in team-up mode
     * @param ready    true when this user owns the room
     */
    public void setTeamFlags(boolean canSplit, boolean ready) {
        this.canSplitPath = canSplit;
        this.isDiceReady = ready;
    }

    /**
     * Room updates are ignored once the game engine exists or the fragment is detached. Join
     * toasts need a previous state and isDiceReady, and fire only for a slot whose id changed and
     * was recorded through onFriendMessage.
     */
    public void onRoomUpdated(Details details) {
        if (gameEngine != null || getActivity() == null) {
            return;
        }
        if (currentTurnState != null && isDiceReady && details != null) {
            if (details.getP1() != null && !details.getP1().equals(currentTurnState.getP1())) {
                if (chatMessages != null && chatMessages.contains(details.getP1())) {
                    ToastManager.getInstance().showToast(getString(R.string.joindRoom, details.getP1n()), false);
                }
            }
            if (details.getP2() != null && !details.getP2().equals(currentTurnState.getP2())) {
                if (chatMessages != null && chatMessages.contains(details.getP2())) {
                    ToastManager.getInstance().showToast(getString(R.string.joindRoom, details.getP2n()), false);
                }
            }
            if (details.getP3() != null && !details.getP3().equals(currentTurnState.getP3())) {
                if (chatMessages != null && chatMessages.contains(details.getP3())) {
                    ToastManager.getInstance().showToast(getString(R.string.joindRoom, details.getP3n()), false);
                }
            }
            if (details.getP4() != null && !details.getP4().equals(currentTurnState.getP4())) {
                if (chatMessages != null && chatMessages.contains(details.getP4())) {
                    ToastManager.getInstance().showToast(getString(R.string.joindRoom, details.getP4n()), false);
                }
            }
        }
        // Stored even when null, so the next update compares against nothing and shows no join
        // toasts.
        this.currentTurnState = details;
        if (gameStarted || canSplitPath) {
            if (details != null) {
                currentTurn = details.getS();
                // getC() must be non-null here. This recomputes isDiceReady from the user id on
                // every non-null update, overriding what setTeamFlags set.
                isDiceReady = details.getC().equals(((MainActivity) getActivity()).getUserId());
                if (gameStarted) {
                    updateInviteDialog();
                    refreshPlayerPanels();
                }
            }
        }
    }

    /**
     * Shows the coin distribution dialog for the current mode.
     */
    private void showPlayerDialog() {
        // gameEngine must be non-null for the player count. Nothing is shown when the mode is null
        // or the fragment is detached.
        try {
            if (getContext() == null || !isAdded() || !attached) {
                return;
            }
            CoinDistribution mode = gameController.getMode();
            if (mode == null) {
                return;
            }
            dismissPlayerDialog();
            playerDialog = new CoinDistributionDialog(getContext(), gameEngine.getPlayerCount());
            playerDialog.setResult(mode);
            playerDialog.setTeamMode(canSplitPath);
            playerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clears the reference on cancel so dismissPlayerDialog does not act on a
                    // closed dialog.
                    playerDialog = null;
                }
            });
            playerDialog.show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void dismissPlayerDialog() {
        // When detached the reference is kept and nothing is dismissed.
        if (getContext() != null && isAdded() && attached) {
            if (playerDialog != null) {
                if (playerDialog.isShowing()) {
                    playerDialog.dismiss();
                }
                playerDialog = null;
            }
        }
    }

    /**
     * Dismisses every dialog and panel of the screen and lets the activity reset its state.
     */
    public void resetScreen() {
        // Only while attached. All dialogs and panels close first, then sounds stop, and the
        // activity is told last. Any exception is logged and the rest of the sequence is skipped.
        try {
            if (attached && isAdded() && getContext() != null) {
                dismissChoiceDialog();
                dismissWaitingDialog();
                dismissDialogs();
                dismissNetworkDialog();
                dismissPlayerDialog();
                dismissInviteDialog();
                dismissReportDialog();
                dismissLeaveDialog();
                dismissAutoBotDialog();
                hideUndoPanel();
                dismissLeaveDialog();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).getSoundController().stopAll();
                    ((MainActivity) getActivity()).onScreenReset();
                }
            }

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public void onChatMessage(ChatMessage2 msg, String avatar
            , String dialogStatusText, boolean needExtraHandling) {
        if (adapter != null) {
            ChatMessage cMsg = new ChatMessage();
            cMsg.setMessage(msg.getM());
            cMsg.setSenderAvatar(avatar);
            cMsg.setSenderId(msg.getS());
            try {
                String msgSenderId = msg.getS();
                // When gameStarted is true the block list is not consulted. Messages are dropped
                // entirely while adapter is null.
                if (gameStarted) {
                    appendChatMessage(cMsg, msg, needExtraHandling, dialogStatusText);
                } else if (!isBlocked(msgSenderId)) {
                    appendChatMessage(cMsg, msg, needExtraHandling, dialogStatusText);
                }
            } catch (NullPointerException ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * A sender with a null or empty key is never blocked. Otherwise the comma separated preference
     * list decides unless blockedUsers holds the key. For example, list "a,b" and key "b" give
     * true, but a blockedUsers entry "b" -> false makes it false. blockedUsers must be non-null
     * here.
     */
    private boolean isBlocked(String senderId) {
        String key = gameController.getKeyValue(senderId);
        if (key == null || key.isEmpty()) {
            return false;
        }
        ArrayList<String> keys = new ArrayList<>();
        String mKeys = AppPreferences.getInstance().getBlackListed();
        if (mKeys != null && !mKeys.isEmpty()) {
            keys.addAll(Arrays.asList(mKeys.split(",")));
        }
        boolean isBlocked = keys.contains(key);
        // a locally stored choice overrides the comma separated black list
        for (String mKey : blockedUsers.keySet()) {
            if (key.equals(mKey)) {
                isBlocked = blockedUsers.get(mKey);
                break;
            }
        }
        return isBlocked;

    }


    private void appendChatMessage(ChatMessage cMsg, ChatMessage2 msg, boolean needExtraHandling, String dialogStatusText) {
        if (getContext() != null) {
            adapter.add(cMsg);
            // Keeps the newest message in view.
            chatList.scrollToPosition(adapter.getItemCount() - 1);
            // A banner is shown only for someone else's message while chat is open and unlocked,
            // the game is not started, and boardView is hidden.
            if (!gameStarted && chatOpen && !chatLocked && gameEngine != null &&
                    !msg.getS().equals(gameEngine.getPlayerKey())
                    && boardView.getVisibility() != View.VISIBLE) {
                bannerView.setVisibility(View.VISIBLE);
            }
            if (needExtraHandling && gameEngine != null && !msg.getM().isEmpty()) {
                if ((gameStarted && boardView.getVisibility() != View.VISIBLE) || (gameController.getTitle().equals(AppPreferences.getInstance().getChatEnabledForMatchId())) && !chatLocked
                        && boardView.getVisibility() != View.VISIBLE) {
                    if (getContext() != null) {
                        // The text is passed through the banned word filter before it appears in a
                        // bubble.
                        String message = LudoUtils.filterObsceneText(getContext(), bannedWords, msg.getM());
                        showChatBubble(gameEngine.getPlayerIndex(msg.getS()), message, true);
                    }
                } else if (chatOpen && !chatLocked && !isLocalTurn && gameEngine != null && !msg.getS().equals(gameEngine.getPlayerKey())) {
                    // This method never clears the flag, so only the first such message in this
                    // branch shows the "sent message" bubble.
                    isLocalTurn = true;
                    showChatBubble(gameEngine.getPlayerIndex(msg.getS()), dialogStatusText + " " + getString(R.string.sentMessgae), true);
                }
            }
        }
    }

    /**
     * Vibrates for 60 ms only when haptic feedback is on and isLayoutReady is false.
     */
    private void vibrateOnTurn() {
        try {
            if (AppPreferences.getInstance().isHapticFeedbackEnabled()
                    && getActivity() != null && !isLayoutReady) {
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(60L);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    private void blockUser(final String userId) {
        // Uses the same getKeyValue key that isBlocked looks up.
        saveFlag(gameController.getKeyValue(userId), true);
    }

    private void showReportDialog(final String userId) {
        try {
            if (getContext() == null || !attached) {
                return;
            }
            dismissReportDialog();
            boardTheme = new ExitDialog(getContext(), 1);
            boardTheme.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onConfirm() {
                    if (getContext() != null) {
                        blockUser(userId);
                        dismissReportDialog();
                    }
                }

                @Override
                public void onCancel() {
                    if (getContext() != null) {
                        dismissReportDialog();
                    }
                }

                @Override
                public void onClose() {
                    if (getContext() != null) {
                        dismissReportDialog();
                    }
                }
            });
            boardTheme.setShowClose(true);
            boardTheme.setTitleText(getString(R.string.reportUserTitle));
            boardTheme.setMessageText(getString(R.string.report_user_msg));
            boardTheme.setYesText(getString(R.string.report));
            // Only the report button is shown. Close and cancel both dismiss without blocking.
            boardTheme.setHideNo(true);
            boardTheme.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        dismissReportDialog();
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });
            boardTheme.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Dismisses the report dialog if it is currently showing.
     */
    private void dismissReportDialog() {
        if (boardTheme != null) {
            if (boardTheme.isShowing()) {
                boardTheme.dismiss();
            }
            boardTheme = null;
        }
    }

    public void setGameInfo(DieConfig dieConfig, int playerCount, List<ProfileInfo> moveHistory) {
        this.dieConfig = dieConfig;
        this.moveHistory = moveHistory;
        this.playerCount = playerCount;
        // The fields are always stored, but the status text and countdown run only before the
        // engine exists, while gameStarted is false, and when at least one of dieConfig or
        // moveHistory is given.
        if (gameEngine == null && getContext() != null && !gameStarted && (dieConfig != null || moveHistory != null)) {
            // Mode 1 when gameController is locked, else 0.
            int mode = gameController.isLocked() ? 1 : 0;
            String status = getString(R.string.gameModeFiller, getGameModeName(mode)) + "\n"
                    + getString(R.string.playerCountFiller, String.valueOf(playerCount));
            if (dialogLabel != null) {
                dialogLabel.setText(status);
            } else {
                // Kept until dialogLabel exists, since the label may not be created yet.
                avatarUrl = status;
            }

            refreshPlayerPanels();
            // Starts the countdown only once, and later calls leave a running timer alone.
            if (countdownTimer == null) {
                countdownLabel.setVisibility(View.VISIBLE);
                startCountdown(countdownMillis);
            }
        }
    }

    /**
     * Builds the opponent avatar map keyed by seat slot, where slots 1 to 3 are counted from the
     * local user. Each "~" separated uid string is compared on part [0] against the user id, and
     * parts [2] and [1] are stored in that order, so "x~y~z" gives {"z", "y"}. The result is empty
     * when the activity is gone or neither source is given, and dieConfig wins when both are
     * present.
     */
    private Map<Integer, String[]> buildOpponentMap(DieConfig dieConfig, int playerCount, List<ProfileInfo> moveHistory) {
        Map<Integer, String[]> profileMap = new HashMap<>();
        if (getActivity() != null) {
            String userId = ((MainActivity) getActivity()).getUserId();
            if (dieConfig != null) {
                // With two players the single opponent is always shown in slot 2. When the only
                // uid belongs to the user, the map stays empty.
                if (playerCount <= 2) {
                    if (dieConfig.getUid() != null) {
                        String[] strings = dieConfig.getUid().split("~");
                        if (!strings[0].equals(userId)) {
                            profileMap.put(2, new String[]{strings[2], strings[1]});
                        }
                    }
                } else {
                    // Starts at 3 so the user is taken as the fourth seat when none of uid1..uid3
                    // carries the user's id. A later match overrides an earlier one.
                    int playerIndex = 3;
                    String[] uids1 = new String[]{};
                    if (dieConfig.getUid1() != null) {
                        uids1 = dieConfig.getUid1().split("~");
                        if (uids1[0].equals(userId)) {
                            playerIndex = 0;
                        }
                    }
                    String[] uids2 = new String[]{};
                    if (dieConfig.getUid2() != null) {
                        uids2 = dieConfig.getUid2().split("~");
                        if (uids2[0].equals(userId)) {
                            playerIndex = 1;
                        }
                    }
                    String[] uids3 = new String[]{};
                    if (dieConfig.getUid3() != null) {
                        uids3 = dieConfig.getUid3().split("~");
                        if (uids3[0].equals(userId)) {
                            playerIndex = 2;
                        }
                    }
                    // Slot = (source index - user index + 4) % 4, with uid1..uid3 at indices 0..2
                    // and the user at index 3 when not found. For a user at index 1, uid1 goes to
                    // slot 3 and uid3 to slot 1.
                    switch (playerIndex) {
                        case 0:
                            if (uids2.length > 1) {
                                profileMap.put(1, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(2, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            break;
                        case 1:
                            if (uids1.length > 1) {
                                profileMap.put(3, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(1, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            break;
                        case 2:
                            if (uids1.length > 1) {
                                profileMap.put(2, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            if (uids2.length > 1) {
                                profileMap.put(3, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                        default:
                            if (uids1.length > 1) {
                                profileMap.put(1, new String[]{uids1[2], uids1[1]});
                            } else {
                                profileMap.remove(1);
                            }
                            if (uids2.length > 1) {
                                profileMap.put(2, new String[]{uids2[2], uids2[1]});
                            } else {
                                profileMap.remove(2);
                            }
                            if (uids3.length > 1) {
                                profileMap.put(3, new String[]{uids3[2], uids3[1]});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                    }
                }
            } else if (moveHistory != null) {
                if (playerCount > 2) {
                    ProfileInfo p1 = null, p2 = null, p3 = null, p4 = null;
                    int playerIndex = 3;
                    if (moveHistory.size() > 0) {
                        p1 = moveHistory.get(0);
                        if (p1.getI().equals(userId)) {
                            playerIndex = 0;
                        }
                    }
                    if (moveHistory.size() > 1) {
                        p2 = moveHistory.get(1);
                        if (p2.getI().equals(userId)) {
                            playerIndex = 1;
                        }
                    }
                    if (moveHistory.size() > 2) {
                        p3 = moveHistory.get(2);
                        if (p3.getI().equals(userId)) {
                            playerIndex = 2;
                        }
                    }
                    if (moveHistory.size() > 3) {
                        p4 = moveHistory.get(3);
                        if (p4.getI().equals(userId)) {
                            playerIndex = 3;
                        }
                    }
                    // Same rotation over list positions 0..3. For a user at position 2, entries 0,
                    // 1 and 3 land in slots 2, 3 and 1. A user missing from the first four entries
                    // is treated as position 3, so entries 0..2 fill slots 1..3.
                    switch (playerIndex) {
                        case 0:
                            if (p2 != null) {
                                profileMap.put(1, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p3 != null) {
                                profileMap.put(2, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p4 != null) {
                                profileMap.put(3, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                        case 1:
                            if (p1 != null) {
                                profileMap.put(3, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            if (p3 != null) {
                                profileMap.put(1, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p4 != null) {
                                profileMap.put(2, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            break;
                        case 2:
                            if (p1 != null) {
                                profileMap.put(2, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p2 != null) {
                                profileMap.put(3, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            if (p4 != null) {
                                profileMap.put(1, new String[]{p4.getA(), p4.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            break;
                        default:
                            if (p1 != null) {
                                profileMap.put(1, new String[]{p1.getA(), p1.getN()});
                            } else {
                                profileMap.remove(1);
                            }
                            if (p2 != null) {
                                profileMap.put(2, new String[]{p2.getA(), p2.getN()});
                            } else {
                                profileMap.remove(2);
                            }
                            if (p3 != null) {
                                profileMap.put(3, new String[]{p3.getA(), p3.getN()});
                            } else {
                                profileMap.remove(3);
                            }
                            break;
                    }
                } else {
                    // Both entries are checked and the one that is not the user goes to slot 2. If
                    // neither matches the user, the second entry overwrites the first.
                    if (moveHistory.size() > 0) {
                        ProfileInfo profileInfo = moveHistory.get(0);
                        if (!profileInfo.getI().equals(userId)) {
                            profileMap.put(2, new String[]{profileInfo.getA(), profileInfo.getN()});
                        }
                    }
                    if (moveHistory.size() > 1) {
                        ProfileInfo profileInfo = moveHistory.get(1);
                        if (!profileInfo.getI().equals(userId)) {
                            profileMap.put(2, new String[]{profileInfo.getA(), profileInfo.getN()});
                        }
                    }
                }
            }
        }
        return profileMap;
    }

    /**
     * Shows the given string resource in the countdown text, or keeps it until that view exists.
     *
     * @param cnt string resource to show
     */
    public void setCountdownText(int cnt) {
        // When the text view does not exist yet, the resource id is kept in lastDiceValue.
        // countdownPanel is assumed to exist whenever countdownText does.
        if (countdownText != null) {
            countdownPanel.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(cnt);
        } else {
            lastDiceValue = cnt;
        }
    }

}
