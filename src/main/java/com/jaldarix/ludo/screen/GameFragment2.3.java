package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.logic.entity.PlayerColor;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.LayoutState;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.widget.WheelView;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameFragment2 extends Fragment {

    /**
     * Static, so shared by every instance of this fragment and kept for the life of the process,
     * not reset when a fragment is recreated.
     */
    public static HashMap<Integer, int[]> startPositions;
    public static HashMap<Integer, int[]> safePositions;

    private ImageView avatarBottom;
    private ImageView avatarFour;
    private View boardFrame;
    private View boardCorner;
    private View bottomPanel;
    private View leftPanel;
    private View panelView;
    private View centerView;
    private ArrayList<View> animatingViews;
    private TextView hintLabel;
    private View dockView;
    private TextView leftTextTopLeft;
    private TextView leftTextTopRight;
    private TextView leftTextBottomLeft;
    private TextView leftTextBottomRight;
    private View bottomRightNameView;
    private View chatBubbleTwo;
    private View chatBubbleThree;
    private ImageView giftViewBottomLeft;
    private ImageView giftViewBottomRight;
    private WheelView leftWheel;
    private WheelView centerWheel;
    private WheelView matchingBottomRight;
    private View inviteTopLeft;
    private View inviteTopRight;
    private View inviteBottomLeft;
    private View inviteBottomRight;
    private ImageView badgeIconBottom;
    private ImageView badgeIconLeft;
    private ImageView badgeIconTop;
    private ImageView badgeIconRight;
    private ImageView giftViewTopLeft;
    private ImageView giftViewTopRight;

    private PlayerTurn gameEngine;

    private GameView gameController;

    private float boardRotation;

    private TextView bottomNameLabel;
    private TextView infoLabel;
    private TextView playerNameBottomLeft;
    private TextView statusText;
    private View rootView;
    private View diceDialogTopRight;
    private View bottomBar2;
    private View bottomIndicatorGroup;
    private ImageView avatarLeft;
    private ImageView arrowImage;

    /**
     * Adds 15 hidden coin views per layout to the activity's overlay container, then starts their
     * animations in a posted runnable. The runnable is queued on the container, so it runs only
     * after this method returns and the new views have been attached. If getActivity() is null,
     * nothing is added and no animation or timer update follows.
     */
    public void placeCoins(final List<LayoutState> layouts) {
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.ad_bubble_dimen);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).toggleOverlay();
            for (LayoutState layout : layouts) {
                if (layout.getViews() == null) {
                    // Coins are appended, never cleared. Calling placeCoins twice on the same
                    // LayoutState leaves 30 views in its list, and animateCoins animates every one
                    // of them.
                    layout.setViews(new ArrayList<View>());
                }

                for (int i = 0; i < 15; i++) {
                    ImageView view = new ImageView(getContext());
                    // Every coin shares this one LayoutParams instance, so changing it later
                    // resizes all of them.
                    view.setLayoutParams(params);
                    view.setBackgroundResource(R.drawable.coin);
                    view.setVisibility(View.INVISIBLE);
                    layout.getViews().add(view);
                    ((MainActivity) getActivity()).getOverlayContainer().addView(view);
                }
            }
            ((MainActivity) getActivity()).getOverlayContainer().post(new Runnable() {
                @Override
                public void run() {
                    // The fragment can be detached between post() and run(), so the checks are
                    // repeated before each layout is animated.
                    if(isAdded() && getContext()!=null) {
                        for (int i = 0; i < layouts.size(); i++) {
                            if(isAdded() && getContext()!=null)
                                animateCoins(layouts.get(i), i == layouts.size() - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * All layouts are started from the same runnable, so their staggers overlap rather than run
     * one after another. Only the call with isLast set toggles the overlay back and refreshes the
     * counter.
     */
    private void animateCoins(final LayoutState layout, final boolean isLast) {
        int i = 0;
        for (final View view : layout.getViews()) {
            // Moves from (sizes[0], sizes[1]) to (offsets[0], offsets[1]), in pixels relative to
            // each coin's own layout position.
            final TranslateAnimation animation = new TranslateAnimation(layout.getSizes()[0], layout.getOffsets()[0],
                    layout.getSizes()[1], layout.getOffsets()[1]);
            animation.setDuration(500);
            // Keeps the coin drawn at its end point after the 500 ms run. Its layout position does
            // not change.
            animation.setFillAfter(true);
            final int delay = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext()!=null && isAdded()) {
                        view.startAnimation(animation);
                        // Coins were added INVISIBLE, so each one appears only once its own
                        // animation starts.
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }, delay * 100);
            i++;
        }
        if (isLast) {
            // Timed from this call, not from when the last coin's animation ends. If the coin
            // count or stagger grows past about 2000 ms, the overlay toggles while coins are still
            // moving.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext()!=null && getActivity()!=null && isAdded()) {
                        ((MainActivity) getActivity()).toggleOverlay();
                        updateTimer2();
                    }
                }
            }, 2000);
        }

    }

    private void updateTimer2() {
        // centerView is shown whatever the count is. With a count of 0 or less, dockView and
        // hintLabel keep whatever state they had before.
        int count = gameController.getCount();
        centerView.setVisibility(View.VISIBLE);
        if (count > 0) {
            dockView.setVisibility(View.VISIBLE);
            // Spaces are removed from the compact form before it is shown.
            String text = LudoUtils.formatCompactNumber((long) count, 1000L).replace(" ", "");
            hintLabel.setText(text);
        }
    }

    /**
     * Maps a seat index (color 0 to 3) to one of four on-screen slots. The slot index is (color +
     * boardRotation / 90) mod 4, over the slots bottomPanel, boardFrame, boardCorner and
     * leftPanel. For example, rotation 180 and color 1 give (1 + 2) mod 4 = 3, which is leftPanel.
     * player needs at least two entries, the avatar in [0] and the name in [1]. When it is null or
     * shorter, the avatar and name are skipped, but the slot is still shown, tagged and themed. A
     * color outside 0 to 3 changes nothing.
     */
    private void showPlayerInfo(String[] player, int color, String uid) {
        // The float is compared exactly, so only 90, 180 and 270 select a rotated layout. Any
        // other value, including 360 or -90, falls through to the unrotated mapping in the last
        // branch.
        if (boardRotation == 270.0F) {
            switch (color) {
                case 0:
                    leftPanel.setVisibility(View.VISIBLE);
                    // The theme color comes from getColorAfterSteps(color), not from the seat
                    // index directly.
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    // The uid tag on the avatar and its companion views lets later lookups find
                    // the views belonging to this player.
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    // Appended on every call, so showing the same seat twice adds its avatar
                    // twice.
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 1:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 2:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 3:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
            }
        } else if (boardRotation == 180.0F) {
            switch (color) {
                case 0:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 1:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 2:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 3:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
            }
        } else if (boardRotation == 90.0F) {
            switch (color) {
                case 0:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 1:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 2:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
                case 3:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
            }
        } else {
            // Unrotated mapping: seat 0 is bottomPanel, 1 is boardFrame, 2 is boardCorner and 3 is
            // leftPanel. The three branches above are this table shifted by one, two and three
            // slots.
            switch (color) {
                case 0:
                    bottomPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarBottom, bottomBar2, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarBottom, player[0]);
                        playerNameBottomLeft.setText(player[1]);
                        playerNameBottomLeft.setVisibility(View.GONE);
                    }
                    leftTextBottomLeft.setVisibility(View.GONE);
                    inviteBottomLeft.setVisibility(View.GONE);
                    avatarBottom.setTag(uid);
                    giftViewBottomLeft.setTag(uid);
                    animatingViews.add(avatarBottom);
                    setBadgeImage(badgeIconTop, uid);
                    break;
                case 1:
                    boardFrame.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarLeft, rootView, 1);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarLeft, player[0]);
                        bottomNameLabel.setText(player[1]);
                    }
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                    leftWheel.setVisibility(View.GONE);
                    avatarLeft.setTag(uid);
                    chatBubbleThree.setTag(uid);
                    giftViewTopLeft.setTag(uid);
                    animatingViews.add(avatarLeft);
                    setBadgeImage(badgeIconBottom, uid);
                    break;
                case 2:
                    boardCorner.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), arrowImage, diceDialogTopRight, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), arrowImage, player[0]);
                        infoLabel.setText(player[1]);
                    }
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                    centerWheel.setVisibility(View.GONE);
                    arrowImage.setTag(uid);
                    chatBubbleTwo.setTag(uid);
                    giftViewTopRight.setTag(uid);
                    animatingViews.add(arrowImage);
                    setBadgeImage(badgeIconLeft, uid);
                    break;
                case 3:
                    leftPanel.setVisibility(View.VISIBLE);
                    setPlayerTheme(gameEngine.getColorAfterSteps(color), avatarFour, bottomIndicatorGroup, 2);
                    if (player != null && player.length > 1) {
                        GameImageUtils.loadAvatar(getContext(), avatarFour, player[0]);
                        statusText.setText(player[1]);
                    }
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                    matchingBottomRight.setVisibility(View.GONE);
                    avatarFour.setTag(uid);
                    bottomRightNameView.setTag(uid);
                    giftViewBottomRight.setTag(uid);
                    animatingViews.add(avatarFour);
                    setBadgeImage(badgeIconRight, uid);
                    break;
            }
        }
    }

    /**
     * Sets the avatar's player background and the paired view's dice background for the given
     * color. Only modes 1 and 2 change anything. A null color throws NullPointerException at the
     * enum switch.
     */
    private void setPlayerTheme(PlayerColor color, ImageView avatar, View bottom, int mode) {
        if (mode == 1) {
            switch (color) {
                case GREEN:
                    avatar.setBackgroundResource(R.drawable.green_player_bg);
                    setViewBackground(bottom, R.drawable.green_dice_bg);
                    break;
                case YELLOW:
                    avatar.setBackgroundResource(R.drawable.yellow_player_bg);
                    setViewBackground(bottom, R.drawable.yellow_dice_bg);
                    break;
                case BLUE:
                    avatar.setBackgroundResource(R.drawable.blue_player_bg);
                    setViewBackground(bottom, R.drawable.blue_dice_bg);
                    break;
                case RED:
                    avatar.setBackgroundResource(R.drawable.red_player_bg);
                    setViewBackground(bottom, R.drawable.red_dice_bg);
                    break;
                default:
                    break;
            }
        } else if (mode == 2) {
            switch (color) {
                case GREEN:
                    avatar.setBackgroundResource(R.drawable.green_player_bg);
                    setViewBackground(bottom, R.drawable.green_dice_bg);
                    break;
                case YELLOW:
                    avatar.setBackgroundResource(R.drawable.yellow_player_bg);
                    setViewBackground(bottom, R.drawable.yellow_dice_bg);
                    break;
                case BLUE:
                    avatar.setBackgroundResource(R.drawable.blue_player_bg);
                    setViewBackground(bottom, R.drawable.blue_dice_bg);
                    break;
                case RED:
                    avatar.setBackgroundResource(R.drawable.red_player_bg);
                    setViewBackground(bottom, R.drawable.red_dice_bg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, and holds the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive. A message delivered after the fragment is collected or detached is dropped.
     */
    private static class GameMessageHandler extends Handler {
        private final WeakReference<GameFragment2> fragmentRef;

        GameMessageHandler(GameFragment2 fragmentWeakReference) {
            this.fragmentRef = new WeakReference<>(fragmentWeakReference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only JsonSyntaxException is caught here. Any other exception from handleTurnTimeout
            // propagates out of handleMessage.
            try {
                GameFragment2 fragment = getFragment();
                Bundle bundle = msg.getData();
                if (fragment != null && fragment.getContext() != null && bundle != null) {
                    // Bundle.getInt returns 0 for a missing key, so a message without "tc" or
                    // "type" is handled as 0.
                    int tc = bundle.getInt("tc");
                    int type = bundle.getInt("type");
                    fragment.handleTurnTimeout(tc, type);
                }
            } catch (JsonSyntaxException e) {
                com.google.b.a.a.a.a.a_2.a(e);
            }
        }

        private GameFragment2 getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Like GameMessageHandler, it holds the fragment weakly. Unlike it, it does not check
     * getContext(), so handleMoveMessage still runs on a detached fragment as long as the object
     * is reachable.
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
                fragment.handleMoveMessage(msg.getData());
            }
        }
    }
}
