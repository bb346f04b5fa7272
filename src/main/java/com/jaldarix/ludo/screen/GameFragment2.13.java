package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.DialogHolder;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerEvent;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.HostDialog;
import com.jaldarix.ludo.game.engine.AvailableMove;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.GameState;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TooltipManager;
import com.jaldarix.ludo.util.TypefaceCache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GameFragment2 extends Fragment {

    /**
     * These maps are static and so are shared by every instance of the fragment.
     */
    public static HashMap<Integer, int[]> homePositions;
    public static HashMap<Integer, int[]> pathPositions;

    private PlayerTurn gameEngine;
    private Player.Color2 boardColor;
    private boolean initialized;

    private Details currentTurnState;
    private TooltipManager boardLayoutHelper;

    private int connectionState = -100;

    /***********************************
     *
     * Views
     *
     ***********************************
     */
    private View rootView, actionBar;
    private RelativeLayout boardLayout;
    private View chatBubbleThree, chatBubbleTwo;
    private ViewStub popupStub;
    private ViewGroup popupContainer;
    private DialogHolder dialogView;
    private HostDialog gameDialog;
    private ExitDialog exitDialog;
    // boards
    private View boardFrame2, boardCorner;
    // Bottom Game Bar Views
    private View bottomPanel, bottomRightNameView;
    private TextView playerNameBottomLeft;
    private ImageView avatarBottom;
    private ProgressPieView bottomRightPie, bottomLeftPie;
    // Left Game Bar views
    private View leftPanel;
    private ImageView avatarLeft;
    private ProgressPieView pieRingOne;
    // Top Game Bar views
    private View topPanel, diceDialogTopRight;
    private ImageView avatarFour;
    private ImageView arrowImage;
    private ProgressPieView pieRingTwo;
    // Misc views
    private View bottomTurnIndicator;
    private View botTurnIndicatorBottomLeft, bottomIndicatorGroup;
    private View autoPlayBanner;

    private ImageView badgeIconTop, badgeIconRight, badgeIconBottom, badgeIconLeft;

    private boolean isActive;
    private boolean autoMoveEnabled;
    private TextView infoLabel, bottomNameLabel, statusText;

    private TextView debugText;

    private BoardView boardView2;

    private ArrayList<View> animatingViews;

    private View pathOne, pathTwo, pathThree, bottomLeftArrow;
    private View finishOne, finishTwo, finishThree;
    private View inviteTopLeft, inviteTopRight, inviteBottomRight;
    private boolean attached;
    private GameView gameController;
    private boolean isDiceReady, canSplitPath;

    /********************************************************************************
     *
     * Handlers
     *
     *******************************************************************************/
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentWeakReference;

        GameMessageHandler(GameFragment2 fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 fragment = getFragment();
                Bundle extras = msg.getData();
                // A fragment without a context (detached) ignores the message, as does a message
                // with no data bundle.
                if (fragment != null && fragment.getContext() != null && extras != null) {
                    fragment.handleTurnTimeout(extras.getInt("tc"), extras.getInt("type"));
                }
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentWeakReference.get();
        }
    }

    private static class MoveHandler extends Handler {
        private final WeakReference<GameFragment2> screenRef;

        MoveHandler(GameFragment2 screen) {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                GameFragment2 screen = getScreen();
                Bundle extras = msg.getData();
                handleMoveBundle(screen, extras);
            } catch (JsonSyntaxException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        public void handleMoveBundle(GameFragment2 screen, Bundle extras) {
            if (screen != null && screen.getContext() != null && extras != null) {
                String rcd = extras.getString("rcd_move");
                // A malformed "rcd_move" payload makes Gson throw JsonSyntaxException.
                // handleMessage catches it, so the move is dropped without crashing.
                GameState rcv = new Gson().fromJson(rcd, GameState.class);
                String rcvdTimer = extras.getString("rcvd_timer");
                String pId = extras.getString("pId");
                int pCount = extras.getInt("pCount");
                // The roll codes are turned into values through PlayerTurn.codeToRollValue before
                // use; the raw strings are never passed on.
                int md = PlayerTurn.codeToRollValue(extras.getString("rcd_md"));
                int ud = PlayerTurn.codeToRollValue(extras.getString("rcd_ud"));
                int mt = extras.getInt("mt");
                screen.applyGameState(rcv, rcvdTimer, pId, pCount, false, md, mt, ud);
            }
        }

        private GameFragment2 getScreen() {
            return screenRef.get();
        }
    }

    /**
     * Unlike the other handlers, this one forwards the data bundle even when the fragment has no
     * context. Any such check is left to handleMoveMessage.
     */
    private static class BundleHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentWeakReference;

        private BundleHandler(GameFragment2 fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment2 fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.handleMoveMessage(msg.getData());
            }
        }
    }

    /********************************************************
     *
     *
     * Ui Update Views
     *
     *
     ********************************************************/


    /**
     * Updates the rank badges of the players.
     * It checks each avatar's player tag and, if that player's rank is greater than 0,
     * loads the matching badge image into the badge view; otherwise the badge view is hidden.
     *
     * @param teamOneScore   rank of player p1
     * @param teamTwoScore   rank of player p2
     * @param teamThreeScore rank of player p3
     * @param teamFourScore  rank of player p4
     */
    public void updateBadges(int teamOneScore, int teamTwoScore, int teamThreeScore, int teamFourScore) {

        // Nothing is changed until an engine exists. Avatars with a null tag keep their badge as
        // it is.
        if (gameEngine != null) {
            String playOne = (String) avatarBottom.getTag();
            String playOppOne = (String) avatarFour.getTag();
            String playTwo = (String) avatarLeft.getTag();
            String playOppTwo = (String) arrowImage.getTag();

            int grade = 0;
            if (playOne != null) {
                switch (playOne) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconTop);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }


                if (grade > 0) {
                    badgeIconTop.setVisibility(View.VISIBLE);
                } else {
                    badgeIconTop.setVisibility(View.GONE);
                }

            }


            if (playOppOne != null) {
                switch (playOppOne) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconRight);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }


                if (grade > 0) {
                    badgeIconRight.setVisibility(View.VISIBLE);
                } else {
                    badgeIconRight.setVisibility(View.GONE);
                }


            }


            if (playTwo != null) {
                switch (playTwo) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconBottom);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }

                if (grade > 0) {
                    badgeIconBottom.setVisibility(View.VISIBLE);
                } else {
                    badgeIconBottom.setVisibility(View.GONE);
                }
            }

            if (playOppTwo != null) {
                switch (playOppTwo) {
                    case "p1":
                        grade = teamOneScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p2":
                        grade = teamTwoScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p3":
                        grade = teamThreeScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    case "p4":
                        grade = teamFourScore;
                        if (grade > 0) {
                            GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), badgeIconLeft);
                        }
                        break;
                    default:
                        grade = 0;
                        break;
                }
                if (grade > 0) {
                    badgeIconLeft.setVisibility(View.VISIBLE);
                } else {
                    badgeIconLeft.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setBadgeImage(ImageView img, String userId) {
        if (gameController != null && getContext() != null) {
            int grade = gameController.getCountFor(userId);
            // A count of 0 or less hides the badge. Otherwise the view is made visible and the
            // badge for that count is loaded into it.
            if (grade > 0) {
                img.setVisibility(View.VISIBLE);
                GameImageUtils.loadResourceInto(getContext(), GameImageUtils.getRankBadgeResource(grade), img);
            } else {
                img.setVisibility(View.GONE);
            }
        }
    }


    /**
     * This function sets a bubble text
     *
     * @param bubbleText : String - message to be displayed
     * @param userId     : String - player id for which the bubble will be displayed
     */
    public void showBubble(String bubbleText, String userId) {
        try {
            // Null or empty text, a null user, a missing engine or a hidden board all leave the
            // bubble unshown. Any exception is logged and swallowed.
            if (bubbleText != null && userId != null && gameEngine != null && !bubbleText.isEmpty() && boardLayout.getVisibility() == View.VISIBLE) {
                showMessageForPlayer(gameEngine.getPlayerIndex(userId), bubbleText, false);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setViewBackground(View targetView, int drawableResId) {
        try {
            if (getContext() != null) {
                targetView.setBackground(AppCompatResources.getDrawable(getContext(), drawableResId));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    public void setGameInfo(Details myTurn) {
        this.currentTurnState = myTurn;
        if (getContext() != null) {
            // The stored connection state (initially -100) is applied again each time game info is
            // set.
            setConnectionState(connectionState);
            bottomPanel.setVisibility(View.VISIBLE);

            setPlayerTheme(boardColor, avatarBottom, boardFrame2, 1);
            PlayerProfile inActiveUser = AppPreferences.getInstance().getUserData();
            if (inActiveUser != null) {
                GameImageUtils.loadAvatar(getContext(), avatarBottom, inActiveUser.getA());
                playerNameBottomLeft.setText(inActiveUser.getN());
            }
            playerNameBottomLeft.setVisibility(View.GONE);

            animatingViews.add(avatarBottom);

            if (this.currentTurnState != null) {
                boardCorner.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(boardColor)), arrowImage, diceDialogTopRight, 2);
                leftPanel.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(boardColor)), avatarLeft, rootView, 1);
                topPanel.setVisibility(View.VISIBLE);
                setPlayerTheme(rotateColor(rotateColor(boardColor)), avatarFour, bottomIndicatorGroup, 2);
                // The opponent name and avatar are filled only when both P1 and P2 are present.
                // isDiceReady selects P2's name and avatar; otherwise P1's are used.
                if (this.currentTurnState.getP1() != null && this.currentTurnState.getP2() != null) {
                    String dialogProfileUrl;
                    String currentTurnNameVal;
                    if (isDiceReady) {
                        currentTurnNameVal = this.currentTurnState.getP2n();
                        dialogProfileUrl = this.currentTurnState.getP2a();
                    } else {
                        currentTurnNameVal = this.currentTurnState.getP1n();
                        dialogProfileUrl = this.currentTurnState.getP1a();
                    }

                    infoLabel.setText(currentTurnNameVal);
                    GameImageUtils.loadAvatar(getContext(), arrowImage, dialogProfileUrl);

                    inviteTopRight.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    bottomNameLabel.setText("");
                    avatarLeft.setImageBitmap(null);

                    showScrollerTwo();
                    inviteBottomRight.setVisibility(View.GONE);

                    statusText.setText("");
                    avatarFour.setImageBitmap(null);
                    showScrollerFour();

                }
            }

            bottomRightPie.setVisibility(View.GONE);
            pieRingTwo.setVisibility(View.GONE);
            bottomLeftPie.setVisibility(View.GONE);
            pieRingOne.setVisibility(View.GONE);
            setLeftIndicatorVisibility(View.GONE);
            // The bottom indicator is made INVISIBLE rather than GONE, so it keeps its place in
            // the layout while the other indicators collapse.
            setBottomIndicatorVisibility(View.INVISIBLE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);


            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);

            bottomLeftArrow.setVisibility(View.GONE);
            pathThree.setVisibility(View.GONE);

            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            bottomTurnIndicator.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
        }
    }




    /***********************************
     *
     *
     * Board Theme View setups
     *
     **********************************/

    private void setPlayerBackground(Player.Color2 currentTurnUserColor, View bottomLeftArrow) {
        switch (currentTurnUserColor) {
            case GREEN:
                bottomLeftArrow.setBackgroundResource(R.drawable.green_player_bg);
                break;
            case YELLOW:
                bottomLeftArrow.setBackgroundResource(R.drawable.yellow_player_bg);
                break;
            case BLUE:
                bottomLeftArrow.setBackgroundResource(R.drawable.blue_player_bg);
                break;
            case RED:
                bottomLeftArrow.setBackgroundResource(R.drawable.red_player_bg);
                break;
            // Colors other than these four leave the view's background unchanged.
            default:
                break;
        }
    }

    /**********************
     * setup tool tips
     *******************************************/

    private void showOpponentToolTip(View view, int gravity, int endOffset) {
        if (getContext() != null && boardLayoutHelper != null) {
            // The opponent profile tip is capped at four showings, counted across sessions in the
            // app preferences.
            if (AppPreferences.getInstance().getProfileToolTipCount() < 4) {
                // The flag alternates between calls. One call shows the tip and clears the flag,
                // and the next call only sets the flag again. The tip therefore appears at most on
                // every other call, and never after four showings.
                if (AppPreferences.getInstance().isShowProfileToolTip()) {
                    if (view != null) {
                        boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), gravity, R.string.opponentProfileToolTip, endOffset);
                        AppPreferences.getInstance().setShowProfileToolTip(false);
                        AppPreferences.getInstance().setProfileToolTipCount(AppPreferences.getInstance().getProfileToolTipCount() + 1);
                    }
                } else {
                    AppPreferences.getInstance().setShowProfileToolTip(true);
                }
            }
        }
    }


    /***
     * Shows the add-buddy tool tip, or else the opponent profile tool tip, on a random avatar.
     */
    private void showRandomBuddyTip() {
        try {
            View view;
            if (getContext() != null && boardLayoutHelper != null && getActivity() != null) {
                // The draw is 1 to 100, so the branch runs with a 70 percent chance.
                final int random = new Random().nextInt(100) + 1;
                if (random <= 70) {
                    Object[] result = pickRandomAvatar();
                    if (result != null) {
                        view = (View) result[0];
                        if (view != null) {
                            String identifier = (String) view.getTag();
                            String[] _valArr = gameController.getStringArray(identifier);
                            String boardPlayerKey = gameController.getKeyValue(identifier);
                            // The fourth element of the player's string array is used when
                            // present; otherwise the value is "0".
                            String friendIdx = String.valueOf((_valArr != null && _valArr.length > 3) ? (Object) _valArr[3] : (Object) Integer.valueOf(0));
                            // getActivity() is cast to MainActivity, so this fragment must be
                            // hosted by that activity. A ClassCastException here is caught by the
                            // outer handler.
                            if (FriendManager.getInstance().canSendFriendRequest(getContext(), ((MainActivity) getActivity()).getUserId(), boardPlayerKey, friendIdx, AuthManager.getInstance().getLoginState(((MainActivity) getActivity()).getLoginProvider()))) {
                                // The buddy tip is likewise capped at four showings through its
                                // own persisted count.
                                if (AppPreferences.getInstance().getBuddyToolTipCount() < 4) {
                                    boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), (Integer) result[1], R.string.addBuddyToolTip, (Integer) result[2]);
                                    AppPreferences.getInstance().setBuddyToolTipCount(AppPreferences.getInstance().getBuddyToolTipCount() + 1);
                                }
                            } else {
                                showOpponentToolTip(view, (Integer) result[1], (Integer) result[2]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 1: happy user tip
     * 2: angry user tip
     * else Bollywood dialog tip
     */
    private void showUserMoodTip(int mood) {
        // Each mood has its own persisted count. A tip kind stops appearing after four showings.
        int size;
        switch (mood) {
            case 1:
                size = AppPreferences.getInstance().getHappyUserToolTipCount();
                break;
            case 2:
                size = AppPreferences.getInstance().getAngryUserToolTipCount();
                break;
            default:
                size = AppPreferences.getInstance().getBollyWoodDialogToolTipCount();
                break;
        }
        if (bottomTurnIndicator != null && size < 4) {
            View view = bottomTurnIndicator;
            boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), 0,
                    mood == 1 ? R.string.happyUserToolTip : (mood == 2 ? R.string.angryUserToolTip : R.string.bollyWoodDialogToolTip), 8);
            switch (mood) {
                case 1:
                    AppPreferences.getInstance().setHappyUserToolTipCount(AppPreferences.getInstance().getHappyUserToolTipCount() + 1);
                    break;
                case 2:
                    AppPreferences.getInstance().setAngryUserToolTipCount(AppPreferences.getInstance().getAngryUserToolTipCount() + 1);
                    break;
                default:
                    AppPreferences.getInstance().setBollyWoodDialogToolTipCount(AppPreferences.getInstance().getBollyWoodDialogToolTipCount() + 1);
                    break;
            }
        }
    }

    private void showGiftTip(int playerIndex) {
        // Gift tips stop after four showings.
        if (AppPreferences.getInstance().getGiftToolTipCount() < 4) {
            int gravity;
            int endOffset;
            View view;
            int offset = playerIndex + gameEngine.getStartField();
            // Seats wrap by one subtraction of 4, so the sum must stay at or below 7. For example,
            // player 3 with start field 2 gives 5, which becomes 1 and selects chatBubbleThree.
            if (offset > 3) {
                offset = offset - 4;
            }

            switch (offset) {
                case 1:
                    view = chatBubbleThree;
                    gravity = 2;
                    endOffset = 5;
                    break;
                case 2:
                    view = chatBubbleTwo;
                    gravity = 2;
                    endOffset = 6;
                    break;
                case 3:
                    view = bottomRightNameView;
                    gravity = 0;
                    endOffset = 7;
                    break;
                // Offset 0 selects no view. In that case no tip is shown and the gift tip count is
                // not raised.
                default:
                    view = null;
                    gravity = 0;
                    endOffset = 5;
                    break;

            }
            if (view != null) {
                boardLayoutHelper.show(getActivity(), view, TypefaceCache.getInstance().loadTypeface(getContext(), getString(R.string.boldFont)), gravity, R.string.multiplayerGiftToolTip, endOffset);
                AppPreferences.getInstance().setGiftToolTipCount(AppPreferences.getInstance().getGiftToolTipCount() + 1);
            }
        }

    }

    /**
     * @return the chosen avatar view, the tool tip gravity and the avatar position,
     * or null when there is no game engine
     */
    private Object[] pickRandomAvatar() {
        if (gameEngine != null) {
            View view;
            int position = 4;
            int gravity;
            int size = gameEngine.getPlayerCount();

            Random rnd = new Random();
            if (size == 2) {
                // nextInt(1) always returns 0, so this condition always holds. In a two-player
                // game it always picks arrowImage with gravity 2 and position 3.
                if (rnd.nextInt(1) + 1 > 0) {
                    view = arrowImage;
                    gravity = 2;
                    position = 3;
                } else {
                    view = avatarBottom;
                    gravity = 0;
                    position = 1;
                }
            } else {
                // With fewer than four players the draw is 1 to 3, so the default branch
                // (avatarBottom) is reached only with four players.
                int _arr = size < 4 ? rnd.nextInt(3) + 1 : rnd.nextInt(4) + 1;
                switch (_arr) {
                    case 1:
                        view = avatarLeft;
                        gravity = 2;
                        position = 2;
                        break;
                    case 2:
                        view = arrowImage;
                        gravity = 2;
                        position = 3;
                        break;
                    case 3:
                        view = avatarFour;
                        gravity = 0;
                        // position keeps its initial value of 4 for avatarFour.
                        break;
                    default:
                        view = avatarBottom;
                        gravity = 0;
                        position = 1;
                        break;
                }
            }

            // Callers read index 0 as a View, index 1 as an Integer gravity and index 2 as an
            // Integer offset. The order and types must stay as they are.
            return new Object[]{view, gravity, position};
        }
        return null;

    }

    private void maybeShowRandomTip(int playerIndex) {
        if (getContext() != null) {
            Random rnd = new Random();
            int random = rnd.nextInt(100) + 1;
            // Tips appear on roughly 30 percent of calls. With an India country setting the split
            // is 60 percent angry tip and 40 percent gift tip. Elsewhere it is 40 percent angry,
            // 30 percent gift and 30 percent of the third kind.
            if (random <= 30) {
                random = rnd.nextInt(100) + 1;
                if (LudoUtils.isCountryIndia(getContext())) {
                    if (random <= 60) {
                        showUserMoodTip(2);
                    } else {
                        showGiftTip(playerIndex);
                    }

                } else {
                    if (random <= 40) {
                        showUserMoodTip(2);
                    } else if (random <= 70) {
                        showGiftTip(playerIndex);
                    } else {
                        showUserMoodTip(0);
                    }

                }

            }
        }
    }

    private void maybeShowMoodTip(int playerIndex) {
        if (getContext() != null) {
            Random rnd = new Random();
            int random = rnd.nextInt(100) + 1;
            if (random <= 30) {
                random = rnd.nextInt(100) + 1;
                if (LudoUtils.isCountryIndia(getContext())) {
                    if (random <= 60) {
                        showUserMoodTip(1);
                    } else if (playerIndex > -1) {
                        showGiftTip(playerIndex);
                    } else {
                        showUserMoodTip(1);
                    }
                } else {
                    if (random <= 40) {
                        showUserMoodTip(1);
                    } else if (random <= 70) {
                        if (playerIndex > -1) {
                            showGiftTip(playerIndex);
                        } else {
                            showUserMoodTip(1);
                        }

                    } else {
                        showUserMoodTip(0);
                    }
                }
            }
        }
    }


    private void initPopup() {

        if (getContext() != null && isAdded() && attached && dialogView == null) {
            // A ViewStub can be inflated only once. The inflated container is kept after
            // dismissPopup, so a later initPopup reuses it instead of inflating again.
            if (popupContainer == null)
                popupContainer = (ViewGroup) popupStub.inflate();
            dialogView = new DialogHolder(getActivity(), popupContainer);
            dialogView.setMenuListener(menuListener);

        }
    }

    public void dismissPopup() {
        if (dialogView != null) {
            dialogView.release();
            // Clearing dialogView lets initPopup build a new DialogHolder on the next call. While
            // it is set, initPopup does nothing.
            dialogView = null;
        }
    }

    public void refreshAutoMoveState() {
        if (gameController != null) {
            // Auto move is on only for an offline game in game mode 0. The banner is hidden in
            // every case.
            autoMoveEnabled = !gameController.isOnlineGame() && gameController.getGameMode() == 0;
            if (autoPlayBanner != null) {
                autoPlayBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the move of the player whose turn timed out, if the counter still matches the last move.
     */
    public void onTimeUp(int counter, boolean changeBotState) {
        DebugLog.log("###", "timeup called for counter: " + counter + " while change bot state: " + changeBotState);
        // A timeout is acted on only when its counter equals the counter of the last recorded
        // move. A timer that was started for an earlier turn therefore does nothing once another
        // move has been recorded.
        if (gameEngine != null && gameEngine.getLastMove() != null && !gameEngine.getLastMove().getU().isEmpty() && counter == gameEngine.getLastMove().getC()) {
            DebugLog.log("###", "timeup accepted");
            String userId = gameEngine.getLastMove().getU();
            if (gameEngine != null && gameEngine.getLastMove() != null && gameEngine.getUpcomingDice() > 0) {
                DebugLog.log("###", "timeup accepted for upcomming dice");
                // The dice comes from the last move's counter. If that counter is ahead of the
                // engine's last counter (for example 12 against 11), the upcoming dice is used; if
                // it is equal or behind, the current dice is used.
                int dice = gameEngine.getLastMove().getC() > gameEngine.getLastCounter() ? gameEngine.getUpcomingDice() : gameEngine.getCurrentDice();
                if (dice == 6) {
                    showPlayerMessage("calculating moves for 6");
                }
                PlayerTurn.Move move = gameEngine.createMove(userId);
                move.setDice(dice);
                move.setTurnState(gameEngine.getTurnState(gameEngine.getLastMove()));
                boolean skipTurn = move.isSkipTurn();
                int moveOwner = 0;
                if (!skipTurn) {
                    List<PlayerTurn.Token> tokens;
                    String tokenOwner;
                    if (!canSplitPath) {
                        tokens = gameEngine.getTokens(userId);
                        tokenOwner = userId;
                        moveOwner = 0;
                    } else if (move.getFinishedCount() >= 4) {
                        // all own tokens are home, so the partner's tokens are moved
                        tokenOwner = gameEngine.getPartnerId(userId);
                        tokens = gameEngine.getTokens(tokenOwner);
                        moveOwner = 1;
                    } else {
                        tokens = gameEngine.getTokens(userId);
                        tokenOwner = userId;
                        moveOwner = 0;
                    }
                    PlayerTurn.Token[] tokenArray = tokens.toArray(new PlayerTurn.Token[tokens.size()]);
                    List<AvailableMove> availableMoves = filterMoves(gameEngine.getAvailableMoves(tokenArray, userId, gameController.getSafeZoneRule(), gameController.getHomeRule(), gameController.getGameMode(), true, dice, tokenOwner));
                    DebugLog.log("###", "now checking Move for bot availableMove size: " + availableMoves.size());
                    // The first entry of the filtered list is played, so the order of filterMoves
                    // decides what a timed-out player does. An empty list turns the turn into a
                    // skip.
                    if (availableMoves.size() > 0) {
                        move = gameEngine.applyMove(move, userId, availableMoves.get(0));
                    } else {
                        move.setSkipped(true);
                    }
                } else {
                    move.setSkipped(true);
                }
                if (moveOwner == 0) {
                    move.markOwnMove();
                } else {
                    move.markPartnerMove();
                }
                move.getFinishedCount();
                if (gameController != null) {
                    move.updateTimestamp();
                    gameController.sendMove(move, changeBotState);
                }
            }
        }
    }

    private void onViewCreatedHook() {

    }

    private int defaultCount() {
        return 2;
    }

    private void onPauseHook() {

    }

    private int remapPlayerIndex(int index, int count) {
        // In a two-player game index 1 maps to 2. For example, (1, 2) gives 2, while (1, 4) gives
        // 1 and every other index is returned unchanged.
        if (count == 2) {
            if (index == 1) return 2;
        }
        return index;
    }

    private void onDetachHook() {

    }

    private void onAttachHook() {

    }

    public void onPlayerEvent(PlayerEvent event) {

    }

    public void onStatusChanged(String status, boolean showAlert) {

    }

    public void showPlayerMessage(String message) {

    }

    public void onHideHook() {

    }


    private void performIfCoinsEnough(String playerId, long requiredCoins) {
        if (getContext() != null && getActivity() != null && gameEngine != null && isActive) {
            boolean shouldReturn = false;
            Account account = AppPreferences.getInstance().getUserStats();
            // A balance equal to the required amount is enough. A missing account counts as too
            // few coins, and a toast is shown.
            if (account != null && account.getC() >= requiredCoins) {
                shouldReturn = true;
            }

            if (!shouldReturn) {
                ToastManager.getInstance().showToast(getString(R.string.noCoins), false);
            } else {
                if (gameController != null) {
                    ((MainActivity) getActivity()).openGiftFor(playerId);
                    gameController.setCurrentPlayer(playerId);
                }
            }
        }
    }


}
