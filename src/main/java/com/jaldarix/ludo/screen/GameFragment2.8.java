package com.jaldarix.ludo.screen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.board.theme.BoardColor;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.DialogView;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.dialog.WinnerDialog;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.PlayerInfo;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class GameFragment2 extends Fragment {
    public static HashMap<Integer,int[]> startPositions;
    public static HashMap<Integer,int[]> safePositions;
    private ImageView arrowImageMain;
    private View spareView;
    private View bottomBar2;
    private View overlayPanel;
    private View endTurnPanel;
    private boolean isMuted;
    private WinnerDialog bannerHolder;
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
    private View boardPanel;
    private TextView hintText;
    private ImageView gift3Icon;
    private com.plattysoft.leonids.c particleSystem;
    private com.plattysoft.leonids.c particleSystemTwo;
    private boolean isDiceReady;
    private boolean canShowMessages;
    private boolean autoMoved;
    private LinearLayout playerOnePanel;
    private View playerOneSkip1;
    private PlayerSet currentPlayer;
    private CoinDistribution pendingEvent;
    private View emojiPanel;
    private TextView emojiLabel;
    private ImageView bonusIcon;
    private View bottomLeftChatParent;
    private TextView bannerText;
    private ImageView bannerIcon;
    private View autoBotView;
    private TextView autoBotLabel;
    private ImageView autoBotIcon;
    private boolean canShowDialog;
    private boolean attached;
    private boolean gameStarted;
    private ExitDialog chatAdapter;
    private Details currentTurnState;
    private ImageView bollyMessageTopRight;
    private ImageView bollyMessageBottomLeft;
    private ImageView bollyMessageBottomRight;
    private ViewStub hostStub;
    private DialogView loadingDialog;
    private ExitDialog dialogHolder;
    private String genericShareUrl;
    private String subHeaderText;
    private ImageView messageImageTwo;
    private PlayerTurn gameEngine;
    private BoardView boardView2;
    private GameView gameController;
    private BoardColor board;
    private RelativeLayout boardLayout;
    private float boardRotation;
    private boolean initialized;
    private View boardFrame;
    private ImageView arrowImage;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            autoMoveSingleToken();
        }
    };

    private int currentTurn = -1;

    /**
     * The handler holds the fragment only weakly, so pending messages do not keep it alive.
     * Messages are dropped once the fragment is collected, detached from its context, or when no
     * data bundle is present.
     */
    private static class RoomMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        RoomMessageHandler(GameFragment2 fragment) {
            this.fragmentRef = new WeakReference<GameFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 fragment = getFragment();
                Bundle params = msg.getData();
                if (fragment != null && fragment.getContext() != null && params != null) {
                    // A missing "tc" or "type" key reads as 0, the Bundle default for getInt.
                    fragment.onRoomMessage(params.getInt("tc"), params.getInt("type"));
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
     * Unlike RoomMessageHandler, this does not check getContext, so moves are forwarded to a
     * fragment that is not yet collected, even if it is detached.
     */
    private static class BundleHandler extends Handler{
        private final WeakReference<GameFragment2> fragmentRef;
        private BundleHandler(GameFragment2 fragment){
            this.fragmentRef = new WeakReference<GameFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment = fragmentRef.get();
            if(fragment!=null){
                Bundle params = msg.getData();
                fragment.handleMoveMessage(params);
            }
        }
    }

    /*
     * Picks the turn panel of a seat according to the current board rotation.
     */
    private void updateTurnPanelForPlayer(PlayerInfo player, int pos){
        // Seat indices rotate with the board. Each 90° step moves a seat one panel along, so at 0
        // seat 0 uses playerOnePanel, at 270 seat 1 does, at 180 seat 2 and at 90 seat 3. Any
        // other rotation value, or a pos outside 0–3, updates no panel.
        if(boardRotation == 0){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 1:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay, actionPanel2, hintPanel);
                    break;
                case 2:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 3:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
            }
        }else if(boardRotation == 270){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, actionPanel, actionOne, actionTwo,actionThree);
                    break;
                case 1:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 2:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay,actionPanel2,hintPanel);
                    break;
                case 3:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
            }
        }else if(boardRotation == 180){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 1:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
                case 2:
                    updateTurnPanel(player, playerOnePanel, playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
                case 3:
                    updateTurnPanel(player, bottomWheelBar, boardOverlay,actionPanel2,hintPanel);
                    break;
            }
        }else if(boardRotation == 90){
            switch (pos) {
                case 0:
                    updateTurnPanel(player, bottomWheelBar,boardOverlay,actionPanel2,hintPanel);
                    break;
                case 1:
                    updateTurnPanel(player, playerThreePanel, playerThreeSkip1,infoPanel,hintBanner);
                    break;
                case 2:
                    updateTurnPanel(player, actionPanel, actionOne,actionTwo,actionThree);
                    break;
                case 3:
                    updateTurnPanel(player, playerOnePanel,playerOneSkip1,overlayPanel,endTurnPanel);
                    break;
            }
        }
    }

    private void updateTurnPanel(PlayerInfo player, View panel, View skipper1,View skipper2,View skipper3) {
        if (getContext() != null) {
            if (player != null) {
                // Only statuses 1 to 4 get a panel. A spectator sees INVISIBLE, which keeps the
                // layout space, while any other status, a null player or a detached fragment gets
                // GONE.
                if(player.getSTATUS()==1 || player.getSTATUS()==2 || player.getSTATUS()==3 || player.getSTATUS()== 4){
                    if(gameController!=null && !gameController.isSpectator()){
                        Drawable activeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.active_turn);
                        Drawable inactiveDrawable = ContextCompat.getDrawable(getContext(), R.drawable.inactive_turn);
                        // SKIP fills the three markers from the first. For example, SKIP 2 makes
                        // skipper1 and skipper2 inactive and leaves skipper3 active, and any SKIP
                        // of 3 or more marks all three.
                        skipper1.setBackground(player.getSKIP() > 0 ? inactiveDrawable : activeDrawable);
                        skipper2.setBackground(player.getSKIP() > 1 ? inactiveDrawable : activeDrawable);
                        skipper3.setBackground(player.getSKIP() > 2 ? inactiveDrawable : activeDrawable);
                        panel.setVisibility(View.VISIBLE);
                    }else{
                        panel.setVisibility(View.INVISIBLE);
                    }
                }else{
                    panel.setVisibility(View.GONE);
                }
            } else {
                panel.setVisibility(View.GONE);
            }
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    public void applyRoomState(CoinDistribution coinDistribution) {
        if (gameEngine != null && coinDistribution != null) {
            updateTimer2();
            // The winner dialog appears only in games with more than two seats and more than one
            // active player. Setting isMuted after showing it keeps later updates from popping it
            // again.
            if(!isMuted && gameEngine.getPlayerCount() > 2 && gameEngine.countActivePlayers()>1){
                // Only first and second place get the dialog, and only for the local player's key.
                // Places three and four only get their seat panel marked below.
                if(coinDistribution.getW1()!=null && coinDistribution.getW1().equals(gameEngine.getPlayerKey())){
                    String[] textToShow = gameController.getStringArray(coinDistribution.getW1());
                    showChoiceDialog(textToShow,1, coinDistribution.getC1());
                    isMuted = true;
                }else if(coinDistribution.getW2()!=null && coinDistribution.getW2().equals(gameEngine.getPlayerKey())){
                    String[] textToShow = gameController.getStringArray(coinDistribution.getW2());
                    showChoiceDialog(textToShow,2, coinDistribution.getC2());
                    isMuted = true;
                }
            }
            if (coinDistribution.getW1() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW1()),1);
            }
            if (coinDistribution.getW2() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW2()),2);
            }
            if (coinDistribution.getW3() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW3()),3);
            }
            if (coinDistribution.getW4() != null) {
                showPanelForSeat(gameEngine.getPlayerIndex(coinDistribution.getW4()),4);
            }
            pendingEvent = null;
        } else if (gameEngine == null) {
            // Room state that arrives before the engine exists is buffered in pendingEvent. A null
            // distribution with a live engine changes nothing, and pendingEvent keeps whatever it
            // held.
            pendingEvent = coinDistribution;
        }
    }

    /*
     * Show Choice Dialog
     */
    private void showChoiceDialog(final String[] textToShow, int res, int reward) {
        try {
            if (getContext() != null) {
                // Any earlier winner dialog is closed first, so at most one is held in
                // bannerHolder.
                dismissChoiceDialog();
                this.bannerHolder = new WinnerDialog(getContext(), 1);
                this.bannerHolder.setWinnerData(textToShow,res, reward);
                this.bannerHolder.setListener(new WinnerDialog.WinnerListener() {
                    @Override
                    public void onPrimaryClick() {
                        if (GameFragment2.this.getContext() != null) {
                            dismissChoiceDialog();
                            if (gameController != null) {
                                gameController.dismissDialog();
                            }
                        }
                    }

                    @Override
                    public void onSecondaryClick() {
                        dismissChoiceDialog();
                    }
                });
                this.bannerHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissChoiceDialog();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
                this.bannerHolder.show();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void dismissChoiceDialog(){
        if(this.bannerHolder!=null){
            if(this.bannerHolder.isShowing()){
                this.bannerHolder.dismiss();
            }
            // The field is cleared even when the dialog was not showing, so the next show always
            // builds a fresh one.
            this.bannerHolder=null;
        }
    }

    public void onGameUpdate(PlayerSet board) {
        if (getContext() != null && isAdded()) {
            if (this.gameEngine != null) {
                boolean statusChange = true;
                if(board!=null){
                    // This is evaluated before setBoard, so it runs while the engine still holds
                    // the board from before this update. When the incoming board is null,
                    // statusChange stays true.
                    statusChange = gameEngine.hasStatusChanged(board);
                }
                gameEngine.setBoard(board);
                // Seats whose player has S == 3 are highlighted first. The turn panels are
                // refreshed only after that.
                removePlayersFromBoard(board);
                addPlayersToBoard(board);
                updateSkipBtns(board,statusChange);
                checkTurnOutcome();
                refreshUndoCounter();
                currentPlayer=null;
            } else {
                // No engine yet, so the board is buffered in currentPlayer. The branch above
                // clears it once a board has been applied, so a stale board is not replayed.
                currentPlayer=board;
            }
        }
    }

    public void showPlayerMessage(String msg, String playerKey) {
        try {
            // Messages are ignored while the board layout is hidden. Any exception along the way
            // is caught and only printed.
            if (msg != null && playerKey != null && gameEngine != null && !msg.isEmpty() && boardLayout.getVisibility() == View.VISIBLE) {
                int index = gameEngine.getPlayerIndex(playerKey);
                showMessageForPlayer(index, msg, false);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /*
     * Picks the chat bubble of a seat according to the current board rotation.
     */
    private void showMessageForPlayer(int index, String msg, boolean predefined) {
        // The same rotation shift as updateTurnPanelForPlayer decides the chat bubble. For
        // example, at 270 seat 0 speaks from the autoBot bubble, which belongs to seat 3 at 0. An
        // index outside 0–3 shows nothing.
        if(boardRotation == 0) {
            switch (index) {
                case 0:
                    showMessage(bottomLeftChatParent,bannerText,bannerIcon,bollyMessageBottomLeft, msg, predefined);
                    break;
                case 1:
                    showMessage(boardPanel,hintText, gift3Icon, messageImageTwo, msg, predefined);
                    break;
                case 2:
                    showMessage(emojiPanel,emojiLabel,bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
                case 3:
                    showMessage(autoBotView, autoBotLabel, autoBotIcon, bollyMessageBottomRight, msg, predefined);
                    break;
            }
        }else if(boardRotation == 270){
            switch (index) {
                case 0:
                    showMessage(autoBotView,autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 1:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon, bollyMessageBottomLeft, msg, predefined);
                    break;
                case 2:
                    showMessage(boardPanel, hintText, gift3Icon,messageImageTwo, msg, predefined);
                    break;
                case 3:
                    showMessage(emojiPanel, emojiLabel,bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
            }
        }else if(boardRotation == 180){
            switch (index) {
                case 0:
                    showMessage(emojiPanel, emojiLabel, bonusIcon, bollyMessageTopRight, msg, predefined);
                    break;
                case 1:
                    showMessage(autoBotView,autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 2:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon,bollyMessageBottomLeft, msg, predefined);
                    break;
                case 3:
                    showMessage(boardPanel, hintText,gift3Icon, messageImageTwo, msg, predefined);
                    break;
            }
        }else if(boardRotation == 90){
            switch (index) {
                case 0:
                    showMessage(boardPanel,hintText,gift3Icon,messageImageTwo, msg, predefined);
                    break;
                case 1:
                    showMessage(emojiPanel,emojiLabel,bonusIcon,bollyMessageTopRight, msg, predefined);
                    break;
                case 2:
                    showMessage(autoBotView, autoBotLabel,autoBotIcon,bollyMessageBottomRight, msg, predefined);
                    break;
                case 3:
                    showMessage(bottomLeftChatParent,bannerText, bannerIcon, bollyMessageBottomLeft, msg, predefined);
                    break;
            }
        }

    }

    private void showMessage(View messageContainer, TextView textView, ImageView emoji, ImageView animeView,String msg, boolean predefined){
        // A predefined message skips the emoji lookup and is shown as given rather than resolved
        // through getMessage. The dialogue-image check still applies to it.
        if(!predefined && GameImageUtils.isEmojiId(msg)){
            textView.setVisibility(View.GONE);
            animeView.setVisibility(View.GONE);
            Drawable smiley = GameImageUtils.getEmojiDrawable(getContext(), msg);
            emoji.setImageDrawable(smiley);
            emoji.setVisibility(View.VISIBLE);
        }else if(GameImageUtils.isBollywoodDialogueId(msg)){
            textView.setVisibility(View.GONE);
            emoji.setVisibility(View.GONE);
            animeView.setImageResource(GameImageUtils.getBollywoodDialogueResource(msg));
            animeView.setVisibility(View.VISIBLE);
        }else{
            emoji.setVisibility(View.GONE);
            animeView.setVisibility(View.GONE);
            textView.setText(predefined ? msg : GameImageUtils.getMessage(getContext(), msg));
            textView.setVisibility(View.VISIBLE);
        }
        // The bubble fades in over 300 ms. The fade-out starts at 3500 ms and lasts 200 ms, so the
        // bubble is transparent from 3700 ms on. fillAfter keeps it transparent even though its
        // visibility stays VISIBLE.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        AlphaAnimation anime2 = new AlphaAnimation(1,0);
        anime2.setDuration(200L);
        anime2.setStartOffset(3500L);
        anime2.setFillAfter(true);
        // Passing false lets each fade keep its own interpolator instead of sharing one.
        AnimationSet alphaAnimationSet = new AnimationSet(false);
        alphaAnimationSet.addAnimation(alphaAnimation);
        alphaAnimationSet.addAnimation(anime2);
        alphaAnimationSet.setFillAfter(true);
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.startAnimation(alphaAnimationSet);
        // Guarded here, although getEmojiDrawable above already used getContext without a check.
        if(getContext()!=null){
            SoundManager.getInstance().playSwoosh(getContext());
        }
    }

    private void sendQuickMessage(String msg) {
        gameController.setStatus(msg);
    }

    private void sendEmojiMessage(String msg) {
        gameController.showMessage(msg, this.gameStarted);
    }

    private void addPlayersToBoard(PlayerSet board) {
        if (board != null) {
            if (board.getP1() != null) {
                updateTurnPanelForPlayer(board.getP1(),gameEngine.getPlayerIndex("p1"));
            }
            if (board.getP2() != null) {
                updateTurnPanelForPlayer(board.getP2(),gameEngine.getPlayerIndex("p2"));
            }
            if (board.getP3() != null) {
                updateTurnPanelForPlayer(board.getP3(),gameEngine.getPlayerIndex("p3"));
            }
            if (board.getP4() != null) {
                updateTurnPanelForPlayer(board.getP4(),gameEngine.getPlayerIndex("p4"));
            }
        }
    }

    private void removePlayersFromBoard(PlayerSet board) {
        if (board != null) {
            if (board.getP1() != null) {
                onPlayerWon(board.getP1(),gameEngine.getPlayerIndex("p1"));
            }
            if (board.getP2() != null) {
                onPlayerWon(board.getP2(),gameEngine.getPlayerIndex("p2"));
            }
            if (board.getP3() != null) {
                onPlayerWon(board.getP3(),gameEngine.getPlayerIndex("p3"));
            }
            if (board.getP4() != null) {
                onPlayerWon(board.getP4(),gameEngine.getPlayerIndex("p4"));
            }
        }
    }

    private void onPlayerWon(PlayerInfo playerInfo, int pos){
        // S == 3 is the only status that highlights a seat here. This reads getS, not the
        // getSTATUS used for turn panels.
        if(playerInfo.getS() == 3){
            highlightSeat(pos);
        }
    }

    /*
     * Show Waiting and Invite Dialog
     */
    private void updateInviteDialog() {
        if (getContext() != null && gameEngine == null) {
            int type;
            int size;
            // This runs only before the engine exists and only when currentTurn is 0. Since
            // currentTurn starts at -1, nothing is shown until it is set. With attached set, the
            // share dialog mode is 2 when at least two seats hold a non-empty value and 1
            // otherwise. Without it, the waiting dialog uses 1 and 2 the other way round.
            if (currentTurn == 0 && attached && hasEnoughPlayers(currentTurnState)) {
                type = 2;
                // The size counts non-null seats, including empty strings, while the mode uses the
                // non-empty count. For example, P1 "a" and P2 "" give mode 1 with size 2.
                size = countPlayers(currentTurnState);
                showShareDialog(type, size);
            }else if (currentTurn == 0 && attached && !hasEnoughPlayers(currentTurnState)) {
                type = 1;
                size = countPlayers(currentTurnState);
                showShareDialog(type,size);
            } else if (currentTurn == 0 && !attached && !hasEnoughPlayers(currentTurnState)) {
                showWaitingDialog(2);
            } else if (currentTurn == 0 && !attached && hasEnoughPlayers(currentTurnState)) {
                showWaitingDialog(1);
            }
        }
    }

    /**
     * Counts seats that are non-null, whether or not they are empty. Compare countNonEmptyPlayers.
     */
    private int countPlayers(Details details){
        int per = 0;
        if(details!=null) {
            if (details.getP1() != null) {
                per++;
            }
            if (details.getP2() != null) {
                per++;
            }
            if (details.getP3() != null) {
                per++;
            }
            if (details.getP4() != null) {
                per++;
            }
        }
        return per;
    }

    private boolean hasEnoughPlayers(Details details) {
        return countNonEmptyPlayers(details) >= 2;
    }

    /**
     * Counts seats that are non-null and non-empty. hasEnoughPlayers needs at least two of these.
     */
    private int countNonEmptyPlayers(Details details) {
        int per = 0;
        if (details != null) {
            if (details.getP1() != null && !details.getP1().isEmpty()) {
             per++;
            }
            if (details.getP2() != null && !details.getP2().isEmpty()) {
               per++;
            }
            if (details.getP3() != null && !details.getP3().isEmpty()) {
                per++;
            }
            if (details.getP4() != null && !details.getP4().isEmpty()) {
              per++;
            }
        }
        return per;
    }

    private void showWaitingDialog(int title) {
        try {
            if (getContext() != null && isAdded() && canShowDialog) {
                // One waiting dialog is reused. While it is showing, only its message changes. A
                // dialog that exists but is hidden is dropped and rebuilt; dismissWaitingDialog
                // nulls the field, so the recursive call takes the create branch and ends.
                if (chatAdapter == null) {
                    chatAdapter = new ExitDialog(getContext(), -1);
                    chatAdapter.setTitleText(getString(R.string.inviteeDialogTitle));
                    chatAdapter.setYesText(getString(R.string.leave));
                    chatAdapter.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                    chatAdapter.setHideNo(true);
                    chatAdapter.setShowClose(false);
                    if (title == 2) {
                        chatAdapter.setMessageText(getString(R.string.emptyInvitedRoomMsg));
                    }else{
                        chatAdapter.setMessageText(getString(R.string.waitingToStartMsg));
                    }
                    chatAdapter.setListener(new ExitDialog.ExitDialogListener() {
                        @Override
                        public void onFirstButton() {
                            if (getContext() != null) {
                                showLeaveDialog();
                            }
                        }

                        @Override
                        public void onSecondButton() {
                        }

                        @Override
                        public void onThirdButton() {
                        }
                    });
                    chatAdapter.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Keycode 4 is the Android back key. It opens the leave confirmation
                            // and is consumed, so back never closes the waiting dialog directly.
                            if (keyCode != 4) {
                                return false;
                            }
                            if (getContext() != null) {
                                showLeaveDialog();
                            }
                            return true;
                        }
                    });
                    // Not cancelable, so touching outside cannot close it. Leaving goes through
                    // the confirmation.
                    chatAdapter.setCancelable(false);
                    chatAdapter.show();
                } else if (chatAdapter.isShowing()) {
                    if (title == 2) {
                        chatAdapter.setMessageText(getString(R.string.emptyInvitedRoomMsg));
                    } else {
                        chatAdapter.setMessageText(getString(R.string.waitingToStartMsg));
                    }
                } else {
                    dismissWaitingDialog();
                    showWaitingDialog(title);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void showLeaveDialog() {
        try {
            if (getContext() != null) {
                // Any earlier confirmation is closed first. The back key reports both down and up,
                // so this can run twice in a row without stacking dialogs.
                dismissLeaveDialog();
                dialogHolder = new ExitDialog(getContext(), 1);
                dialogHolder.setTitleText(getString(R.string.exit));
                dialogHolder.setMessageText(getString(R.string.do_you_want_to_leave_room));
                // The labels are crossed over: the first button reads "no" and only closes, and
                // the second reads "yes" and leaves the room.
                dialogHolder.setYesText(getString(R.string.no));
                dialogHolder.setNoText(getString(R.string.yes));
                dialogHolder.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onFirstButton() {
                        dismissLeaveDialog();
                    }

                    @Override
                    public void onSecondButton() {
                        if (getContext() != null) {
                            dismissLeaveDialog();
                            // Both dialogs are closed before clearState, so neither is left open
                            // over whatever the controller does next.
                            dismissWaitingDialog();
                            gameController.clearState();
                        }
                    }

                    @Override
                    public void onThirdButton() {
                        dismissLeaveDialog();
                    }
                });
                dialogHolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissLeaveDialog();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
                dialogHolder.show();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void dismissLeaveDialog() {
        try {
            if (dialogHolder != null) {
                if (dialogHolder.isShowing()) {
                    dialogHolder.dismiss();
                }
                // Cleared so that a later showLeaveDialog starts from a new instance.
                dialogHolder = null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void dismissWaitingDialog() {
        if (chatAdapter != null) {
            if (chatAdapter.isShowing()) {
                chatAdapter.dismiss();
            }
            // Clearing the field means the next showWaitingDialog call creates a new dialog.
            chatAdapter = null;
        }
    }

    private void showShareDialog(final int window, int selected) {
        try {
            if (getContext() != null && isAdded()) {
                if (loadingDialog == null) {
                    // A ViewStub can be inflated only once, so the host dialog is built only on
                    // the first call. Later calls must take the else branch and update it in
                    // place. If loadingDialog were cleared and this ran again, the second inflate
                    // would throw, and the catch below would swallow it.
                    loadingDialog = new DialogView(getActivity(), (ViewGroup)hostStub.inflate(), window);
                    loadingDialog.setElapsedTime(gameController.getElapsedTime());
                    loadingDialog.setPlayerCount(selected);
                    loadingDialog.setLabel(gameController.getLabel());
                    loadingDialog.setListener(new HostDialog.HostListener() {
                        @Override
                        public void onClose() {
                            stopGame();
                        }

                        @Override
                        public void onInvite(String obj) {
                            if (getContext() == null || !isAdded() || getActivity() == null) {
                                return;
                            }
                            invitePlayer(obj);
                        }

                        @Override
                        public void onWhatsAppShare(String number) {
                            if (getContext() != null && isAdded() && getActivity() != null) {
                                AnalyticsLogger.logInvite2();
                                // The WhatsApp invite text is requested once and cached in
                                // subHeaderText. An error leaves the cache null, so the next tap
                                // asks again. The analytics event here is logged before the link
                                // arrives.
                                if(subHeaderText==null) {
                                    sendInvite(number, "WhatsApp", new ResultCallback(){
                                        @Override
                                        public void onResult(final String obj) {
                                            if (getActivity() != null) {
                                                subHeaderText = obj;
                                                LudoUtils.shareToWhatsApp(getActivity(), obj);
                                                scheduleHint();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                        }
                                    });
                                }else{
                                    LudoUtils.shareToWhatsApp(getActivity(),subHeaderText);
                                    scheduleHint();
                                }
                            }
                        }

                        @Override
                        public void onShare(String number) {
                            if (getContext() != null && isAdded() && getActivity() != null) {
                                // The generic share keeps its own cache in genericShareUrl,
                                // separate from the WhatsApp one. Its analytics event is logged
                                // only after a link is available.
                                if(genericShareUrl==null){
                                    sendInvite(number,"GenericShare", new ResultCallback() {
                                        @Override
                                        public void onResult(String result) {
                                            if (getActivity() != null) {
                                                genericShareUrl=result;
                                                LudoUtils.shareText(getActivity(),result,null);
                                                AnalyticsLogger.logInvite2();
                                                scheduleHint();
                                            }
                                        }

                                        @Override
                                        public void onError(Exception exception) {

                                        }
                                    });

                                }else{
                                    LudoUtils.shareText(getActivity(),genericShareUrl,null);
                                    AnalyticsLogger.logInvite2();
                                    scheduleHint();
                                }
                            }
                        }

                        @Override
                        public void onCopy(String number) {
                            if (getContext() != null) {
                                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboardManager != null) {
                                    // This copies the value handed to onCopy, under the clip label
                                    // "Room".
                                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Room", number));
                                    ToastManager.getInstance().showToast(getString(R.string.copiedToClipBoard), false);
                                }
                            }
                        }

                        @Override
                        public void onLeave() {
                            if (getContext() != null) {
                                dismissDialogs();
                                gameController.clearState();
                           }
                        }
                    });
                    loadingDialog.show();
                } else {
                    // Later calls only refresh the player count and the mode on the existing
                    // dialog.
                    loadingDialog.setPlayerCount(selected);
                    loadingDialog.setMode(window);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
