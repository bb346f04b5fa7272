package com.jaldarix.ludo.screen;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.customView.ProgressPieView;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.feature.entity.PlayerColor;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.model2.ProfileInfo;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.DieConfig;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.GameView;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.widget.WheelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class GameFragment2 extends Fragment {

    /**
     * Static, so these maps are shared by every instance and outlive a single fragment.
     */
    public static HashMap<Integer, int[]> tokenPositions;
    /**
     * Each key maps to the {x, y} corner of a safe cell, which findTileAt reads. May be null.
     */
    public static HashMap<Integer, int[]> safePositions = null;

    private GameView gameController;
    private BoardView boardView;
    private PlayerColor playerColor;
    private ImageView avatarTopLeft, avatarTopRight, avatarBottomLeft, avatarBottomRight;
    private View seatTopLeft, seatTopRight, seatBottomLeft, seatBottomRight;
    private View frameTopLeft, frameTopRight, frameBottomLeft, frameBottomRight;
    private TextView nameTopLeft, nameTopRight, nameBottomLeft, nameBottomRight;
    private View pathOne, pathTwo, bottomLeftArrow, pathThree;
    private View sideViewOne, sideViewTwo, sideViewThree, sideViewFour;
    private View footerPanel, headerPanel, overlayView, bottomPanel2;
    private View bubbleOverlay, avatarFrame, botTurnIndicatorBottomLeft;
    private View inviteTopLeft, inviteTopRight, inviteBottomLeft, inviteBottomRight;
    private TextView leftTextTopLeft, leftTextTopRight, leftTextBottomLeft, leftTextBottomRight;
    private TextView avatarRank, captionText, subCaptionText;
    private WheelView wheelTopLeft, wheelTopRight, wheelBottomRight;
    private ProgressPieView pieRingOne, pieRingTwo, bottomLeftPie, bottomRightPie;
    private RelativeLayout boardLayout;
    private PlayerTurn gameEngine;
    private View bottomTurnAnimView;
    private View boardFrame;

    /**
     * Null whenever no timer is running.
     */
    private Timer uiTimer;

    private boolean isLayoutReady;
    private ArrayList<View> animatingViews;
    private Runnable hideRunnable;
    private ScrollView debugScroll;
    private DieConfig dieConfig;
    private int cellSize;
    /**
     * Only 90, 180 and 270 are told apart; anything else takes the default seat mapping.
     */
    private float boardRotation;
    private Details currentTurnState;
    private List<ProfileInfo> moveHistory;
    private int playerCount;
    private boolean isInputLocked;
    private boolean animationRunning;
    private boolean isFriendMatch;
    private boolean isPrivateMatch;
    private boolean viewsCreated;
    private String lastDiceData;

    /**
     * Holds the fragment only weakly, so a queued message cannot keep a destroyed fragment alive.
     * Messages that arrive after it is collected are dropped.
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

    /**
     * Does nothing until the engine has a current state. gender true sends "C", otherwise "L". The
     * score is the number of tokens at base.
     */
    public void postScore(boolean gender) {
        if (gameEngine == null || gameEngine.getCurrentState() == null) return;
        // Any exception while building or sending the event is caught here, so posting the score
        // never throws to the caller.
        try {
            Bundle data = new Bundle();
            data.putInt("score", gameEngine.countTokensAtBase());
            data.putInt("level", getPlayerLevel());
            data.putString("character", gender ? "C" : "L");

            // getActivity is null once the fragment is detached. The cast assumes MainActivity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).sendEvent("post_score", data);
            }
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    /**
     * Returns the key of the first safe cell whose square contains the point, or -1 when
     * safePositions is null, empty or has no hit. Both edges are inclusive, so a point on a shared
     * edge matches whichever neighbour the HashMap yields first. Example: boardPos {100, 200} with
     * cellSize 40 accepts x in 100..140 and y in 200..240.
     */
    private int findTileAt(float positions, float indexes) {
        if (safePositions == null || safePositions.isEmpty()) {
            return -1;
        }

        for (Integer index : safePositions.keySet()) {
            int[] boardPos = safePositions.get(index);

            // Board X position logic
            boolean matchesX = (positions >= boardPos[0]) && (positions <= boardPos[0] + cellSize);
            // Board Y position logic
            boolean matchesY = (indexes >= boardPos[1]) && (indexes <= boardPos[1] + cellSize);

            if (matchesX && matchesY) {
                return index;
            }
        }
        return -1;
    }

    private void updateTimer() {
        if (gameEngine == null) return;

        // Values below 1 are shown and timed as 0.
        long sessionTime = (gameEngine.getTimestamp() < 1) ? 0 : gameEngine.getTimestamp();

        // Update status text
        onStatusChanged(String.valueOf(sessionTime), true);

        // Calculate remaining time progress
        long maxDuration = (gameEngine.getDeadline() > 0) ? gameEngine.getDeadline() : 30000L;
        // Remaining share as a percentage. Example: sessionTime 7500 against maxDuration 30000
        // gives 100 - 25 = 75.
        int progress = 100 - (int) ((sessionTime * 100L) / maxDuration);

        updateProgressRing(progress);
    }

    private void updateProgressRing(int progress) {
        // i is the seat index of the player on turn. It is turned into a screen ring according to
        // boardRotation. Any value outside 0..3 leaves every ring as it was.
        int i = gameEngine.removeAnimation(gameEngine.getCurrentState().getU());

        if (isLocalTurn() && !isLayoutReady) {
            // Chirp only at specific intervals
            if (progress == 80 || progress == 87 || progress == 94) {
                SoundManager.getInstance().playTimerTick(getContext());
            }
        }
        // The four branches are the same seat cycle shifted by a quarter turn. boardRotation is
        // compared exactly, so any value other than 90, 180 or 270 uses the last branch.
        if (boardRotation == 270) {
            switch (i) {
                case 0:
                    showPieRingFour(progress);
                    break;
                case 1:
                    showPieRingThree(progress);
                    break;
                case 2:
                    showPieRingOne(progress);
                    break;
                case 3:
                    showPieRingTwo(progress);
                    break;
            }
        } else if (boardRotation == 180) {
            switch (i) {
                case 0:
                    showPieRingTwo(progress);
                    break;
                case 1:
                    showPieRingFour(progress);
                    break;
                case 2:
                    showPieRingThree(progress);
                    break;
                case 3:
                    showPieRingOne(progress);
                    break;
            }
        } else if (boardRotation == 90) {
            switch (i) {
                case 0:
                    showPieRingOne(progress);
                    break;
                case 1:
                    showPieRingTwo(progress);
                    break;
                case 2:
                    showPieRingFour(progress);
                    break;
                case 3:
                    showPieRingThree(progress);
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    showPieRingThree(progress);
                    break;
                case 1:
                    showPieRingOne(progress);
                    break;
                case 2:
                    showPieRingTwo(progress);
                    break;
                case 3:
                    showPieRingFour(progress);
                    break;
            }
        }
    }

    /**
     * Each showPieRing method shows one ring and hides the other three, so at most one timer ring
     * is visible. showPieRingThree drives bottomLeftPie and showPieRingFour drives bottomRightPie.
     */
    private void showPieRingOne(int timePercent) {
        pieRingOne.setProgress(timePercent);
        pieRingOne.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        bottomLeftPie.setVisibility(View.GONE);
    }

    private void showPieRingTwo(int timePercent) {
        pieRingTwo.setProgress(timePercent);
        pieRingTwo.setVisibility(View.VISIBLE);

        bottomLeftPie.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    private void showPieRingThree(int timePercent) {
        bottomLeftPie.setProgress(timePercent);
        bottomLeftPie.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomRightPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    private void showPieRingFour(int timePercent) {
        bottomRightPie.setProgress(timePercent);
        bottomRightPie.setVisibility(View.VISIBLE);

        pieRingTwo.setVisibility(View.GONE);
        bottomLeftPie.setVisibility(View.GONE);
        pieRingOne.setVisibility(View.GONE);
    }

    /**
     * Maps a seat index to a screen side through the same rotation scheme as the timer rings.
     * Indexes outside 0..3 show nothing.
     */
    private void showPanelForSeat(int position, int trophyLevel) {
        if (boardRotation == 270) {
            switch (position) {
                case 0: showPanelTop(trophyLevel); break;
                case 1: showPanelLeft(trophyLevel); break;
                case 2: showPanelBottom(trophyLevel); break;
                case 3: showPanelRight(trophyLevel); break;
            }
        } else if (boardRotation == 180) {
            switch (position) {
                case 0: showPanelRight(trophyLevel); break;
                case 1: showPanelTop(trophyLevel); break;
                case 2: showPanelLeft(trophyLevel); break;
                case 3: showPanelBottom(trophyLevel); break;
            }
        } else if (boardRotation == 90) {
            switch (position) {
                case 0: showPanelBottom(trophyLevel); break;
                case 1: showPanelRight(trophyLevel); break;
                case 2: showPanelTop(trophyLevel); break;
                case 3: showPanelLeft(trophyLevel); break;
            }
        } else {
            switch (position) {
                case 0: showPanelLeft(trophyLevel); break;
                case 1: showPanelBottom(trophyLevel); break;
                case 2: showPanelRight(trophyLevel); break;
                case 3: showPanelTop(trophyLevel); break;
            }
        }
    }

    /**
     * This is the only panel variant that sets isInputLocked. It also clears the bot turn
     * indicator's animation as well as hiding it.
     */
    private void showPanelLeft(int trophyLevel) {
        overlayView.setVisibility(View.VISIBLE);
        bubbleOverlay.setVisibility(View.GONE);
        avatarFrame.setVisibility(View.GONE);

        avatarRank.setVisibility(View.GONE);
        isInputLocked = true;

        setBottomIndicatorVisibility(View.GONE);
        bottomLeftArrow.setVisibility(View.GONE);
        botTurnIndicatorBottomLeft.setVisibility(View.GONE);
        botTurnIndicatorBottomLeft.clearAnimation();
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        overlayView.setBackground(trophy);
    }

    private void showPanelBottom(int trophyLevel) {
        footerPanel.setVisibility(View.VISIBLE);
        setTopIndicatorVisibility(View.GONE);
        pathOne.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        footerPanel.setBackground(trophy);
    }

    private void showPanelRight(int trophyLevel) {
        headerPanel.setVisibility(View.VISIBLE);
        setRightIndicatorVisibility(View.GONE);
        pathTwo.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        headerPanel.setBackground(trophy);

    }

    private void showPanelTop(int trophyLevel) {
        bottomPanel2.setVisibility(View.VISIBLE);
        setLeftIndicatorVisibility(View.GONE);
        pathThree.setVisibility(View.GONE);
        Drawable trophy = GameImageUtils.getTrophyDrawable(getContext(), trophyLevel);
        bottomPanel2.setBackground(trophy);
    }

    /**
     * Fills the seats with the local player and the opponents, or with the
     * matchmaking wheels and invite views while seats are still empty.
     */
    private void setupSeats() {
        // Every view is touched only while a context exists; without one the call does nothing.
        if (getContext() != null) {
            // The local player always sits bottom-left.
            seatBottomLeft.setVisibility(View.VISIBLE);
            bindSeat(playerColor, avatarBottomLeft, frameBottomLeft, 1);
            PlayerProfile profile = AppPreferences.getInstance().getProfile();
            if (profile != null) {
                GameImageUtils.loadImage(getContext(), avatarBottomLeft, profile.getA());
                nameBottomLeft.setText(profile.getN());
            }
            nameBottomLeft.setVisibility(View.GONE);
            animatingViews.add(avatarBottomLeft);
            if (!isFriendMatch && !isPrivateMatch) {
                // A public match with neither dieConfig nor moveHistory has no known opponents
                // yet, so every opposing seat shows a matchmaking wheel. Two players use only the
                // top-right seat; more players add top-left and bottom-right.
                if (dieConfig == null && moveHistory == null) {
                    seatTopRight.setVisibility(View.VISIBLE);
                    bindSeat(nextColor(nextColor(playerColor)), avatarTopRight, frameTopRight, 2);
                    nameTopRight.setText("");
                    avatarTopRight.setImageBitmap(null);
                    showWheelTopRight();
                    if (playerCount > 2) {
                        seatTopLeft.setVisibility(View.VISIBLE);
                        bindSeat(nextColor(nextColor(playerColor)), avatarTopLeft, frameTopLeft, 1);
                        nameTopLeft.setText("");
                        avatarTopLeft.setImageBitmap(null);
                        showWheelTopLeft();
                        seatBottomRight.setVisibility(View.VISIBLE);
                        bindSeat(nextColor(nextColor(playerColor)), avatarBottomRight, frameBottomRight, 2);
                        nameBottomRight.setText("");
                        avatarBottomRight.setImageBitmap(null);
                        showWheelBottomRight();
                    } else {
                        seatTopLeft.setVisibility(View.GONE);
                        seatBottomRight.setVisibility(View.GONE);
                    }
                } else {
                    // Known opponents: seat colours step around from the local player. Top-left is
                    // one colour on, top-right is two and bottom-right is three.
                    seatTopRight.setVisibility(View.VISIBLE);
                    bindSeat(nextColor(nextColor(playerColor)), avatarTopRight, frameTopRight, 2);
                    if (playerCount > 2) {
                        seatTopLeft.setVisibility(View.VISIBLE);
                        bindSeat(nextColor(playerColor), avatarTopLeft, frameTopLeft, 1);
                        seatBottomRight.setVisibility(View.VISIBLE);
                        bindSeat(nextColor(nextColor(nextColor(playerColor))), avatarBottomRight, frameBottomRight, 2);
                    } else {
                        seatTopLeft.setVisibility(View.GONE);
                        seatBottomRight.setVisibility(View.GONE);
                    }
                    // info[0] is the avatar and info[1] the name. A missing key keeps that seat's
                    // wheel running.
                    Map<Integer, String[]> opponents = buildOpponentMap(dieConfig, playerCount, moveHistory);
                    if (opponents.containsKey(1)) {
                        String[] info = opponents.get(1);
                        nameTopLeft.setText(info[1]);
                        GameImageUtils.loadImage(getContext(), avatarTopLeft, info[0]);
                        leftTextTopLeft.setVisibility(View.GONE);
                        stopWheelAnimation(wheelTopLeft);
                        wheelTopLeft.setVisibility(View.GONE);
                    } else {
                        nameTopLeft.setText("");
                        avatarTopLeft.setImageBitmap(null);
                        showWheelTopLeft();
                    }
                    if (opponents.containsKey(2)) {
                        String[] info = opponents.get(2);
                        nameTopRight.setText(info[1]);
                        GameImageUtils.loadImage(getContext(), avatarTopRight, info[0]);
                        leftTextTopRight.setVisibility(View.GONE);
                        stopWheelAnimation(wheelTopRight);
                        wheelTopRight.setVisibility(View.GONE);
                    } else {
                        nameTopRight.setText("");
                        showWheelTopRight();
                        avatarTopRight.setImageBitmap(null);
                    }
                    if (opponents.containsKey(3)) {
                        String[] info = opponents.get(3);
                        nameBottomRight.setText(info[1]);
                        GameImageUtils.loadImage(getContext(), avatarBottomRight, info[0]);
                        leftTextBottomRight.setVisibility(View.GONE);
                        stopWheelAnimation(wheelBottomRight);
                        wheelBottomRight.setVisibility(View.GONE);
                    } else {
                        nameBottomRight.setText("");
                        avatarBottomRight.setImageBitmap(null);
                        showWheelBottomRight();
                    }
                }
            } else if (currentTurnState != null) {
                seatTopRight.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarTopRight, frameTopRight, 2);
                seatTopLeft.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarTopLeft, frameTopLeft, 1);
                seatBottomRight.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarBottomRight, frameBottomRight, 2);
                Map<Integer, String[]> opponents = buildRoomOpponentMap(currentTurnState);
                if (opponents.containsKey(1)) {
                    String[] info = opponents.get(1);
                    nameTopLeft.setText(info[1]);
                    GameImageUtils.loadImage(getContext(), avatarTopLeft, info[0]);
                    leftTextTopLeft.setVisibility(View.GONE);
                    inviteTopLeft.setVisibility(View.GONE);
                } else {
                    nameTopLeft.setText("");
                    avatarTopLeft.setImageBitmap(null);
                    showNameTop(2);
                }
                if (opponents.containsKey(2)) {
                    String[] info = opponents.get(2);
                    nameTopRight.setText(info[1]);
                    GameImageUtils.loadImage(getContext(), avatarTopRight, info[0]);
                    leftTextTopRight.setVisibility(View.GONE);
                    inviteTopRight.setVisibility(View.GONE);
                } else {
                    nameTopRight.setText("");
                    showNameRight(2);
                    avatarTopRight.setImageBitmap(null);
                }
                if (opponents.containsKey(3)) {
                    String[] info = opponents.get(3);
                    nameBottomRight.setText(info[1]);
                    GameImageUtils.loadImage(getContext(), avatarBottomRight, info[0]);
                    leftTextBottomRight.setVisibility(View.GONE);
                    inviteBottomRight.setVisibility(View.GONE);
                } else {
                    nameBottomRight.setText("");
                    avatarBottomRight.setImageBitmap(null);
                    showNameBottom(2);
                }
            } else {
                seatTopRight.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarTopRight, frameTopRight, 2);
                nameTopRight.setText("");
                avatarTopRight.setImageBitmap(null);
                showNameRight(2);
                seatTopLeft.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarTopLeft, frameTopLeft, 1);
                nameTopLeft.setText("");
                avatarTopLeft.setImageBitmap(null);
                showNameTop(2);
                seatBottomRight.setVisibility(View.VISIBLE);
                bindSeat(nextColor(nextColor(playerColor)), avatarBottomRight, frameBottomRight, 2);
                nameBottomRight.setText("");
                avatarBottomRight.setImageBitmap(null);
                showNameBottom(2);
            }
            // Every timer ring, indicator and path is hidden whichever branch ran, so the board
            // starts with no seat marked as on turn.
            bottomLeftPie.setVisibility(View.GONE);
            pieRingTwo.setVisibility(View.GONE);
            bottomRightPie.setVisibility(View.GONE);
            pieRingOne.setVisibility(View.GONE);
            setLeftIndicatorVisibility(View.GONE);
            setBottomIndicatorVisibility(View.GONE);
            setRightIndicatorVisibility(View.GONE);
            setTopIndicatorVisibility(View.GONE);
            pathOne.setVisibility(View.GONE);
            pathTwo.setVisibility(View.GONE);
            bottomLeftArrow.setVisibility(View.GONE);
            pathThree.setVisibility(View.GONE);
            botTurnIndicatorBottomLeft.setVisibility(View.GONE);
            bottomTurnAnimView.setVisibility(View.GONE);
            boardFrame.setVisibility(View.GONE);
        }
    }

    private void showWheelBottomRight() {
        // The GONE check keeps a second call from restarting a wheel that is already spinning.
        if (wheelBottomRight != null && getContext() != null && wheelBottomRight.getVisibility() == View.GONE) {
            startWheelAnimation(wheelBottomRight, getContext(), "matchmaking_scroller.json");
            wheelBottomRight.setVisibility(View.VISIBLE);
        }
    }

    private void showWheelTopRight() {
        if (wheelTopRight != null && getContext() != null && wheelTopRight.getVisibility() == View.GONE) {
            startWheelAnimation(wheelTopRight, getContext(), "matchmaking_scroller.json");
            wheelTopRight.setVisibility(View.VISIBLE);
        }
    }

    private void showWheelTopLeft() {
        if (wheelTopLeft != null && getContext() != null && wheelTopLeft.getVisibility() == View.GONE) {
            startWheelAnimation(wheelTopLeft, getContext(), "matchmaking_scroller.json");
            wheelTopLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the room's players to seat slots as avatar and name pairs.
     */
    private Map<Integer, String[]> buildRoomOpponentMap(Details details) {
        Map<Integer, String[]> map = new HashMap<>();
        int playerTotal = countPlayers(details);
        // Assumes the fragment is attached to MainActivity and that details is not null.
        String userId = ((MainActivity) getActivity()).getPlayerId();
        // With two or fewer players, any non-local player met after the first slot goes to key 2,
        // the top-right seat opposite the local player. If P1 is null, counting starts at slot 0
        // instead of 1.
        if (playerTotal <= 2) {
            int slot;
            if (details.getP1() != null) {
                if (!details.getP1().equals(userId)) {
                    map.put(0, new String[]{details.getP1a(), details.getP1n()});
                }
                slot = 1;
            } else {
                slot = 0;
            }
            if (details.getP2() != null) {
                if (details.getP2().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(playerTotal > 2 || slot == 0 ? slot : 2, new String[]{details.getP2a(), details.getP2n()});
                    slot++;
                }
            }
            if (details.getP3() != null) {
                if (details.getP3().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(playerTotal > 2 || slot == 0 ? slot : 2, new String[]{details.getP3a(), details.getP3n()});
                    slot++;
                }
            }
            if (details.getP4() != null) {
                if (!details.getP4().equals(userId)) {
                    map.put(playerTotal <= 2 && slot != 0 ? 2 : slot, new String[]{details.getP4a(), details.getP4n()});
                } else {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                }
            }
        } else {
            int slot;
            if (details.getP1() != null) {
                if (!details.getP1().equals(userId)) {
                    map.put(0, new String[]{details.getP1a(), details.getP1n()});
                }
                slot = 1;
            } else {
                slot = 0;
            }
            if (details.getP2() != null) {
                if (details.getP2().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(slot, new String[]{details.getP2a(), details.getP2n()});
                    slot++;
                }
            }
            if (details.getP3() != null) {
                if (details.getP3().equals(userId)) {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                    slot++;
                } else {
                    map.put(slot, new String[]{details.getP3a(), details.getP3n()});
                    slot++;
                }
            }
            if (details.getP4() != null) {
                if (!details.getP4().equals(userId)) {
                    map.put(slot, new String[]{details.getP4a(), details.getP4n()});
                } else {
                    map.put(slot, new String[]{details.getP1a(), details.getP1n()});
                }
            }
        }
        return map;
    }

    /**
     * Shows the "left" label for a seat, mapped to a screen corner through the same rotation
     * scheme as updateProgressRing.
     */
    private void highlightSeat(int activeSeatIndex) {
        // Negative indexes are ignored.
        if (activeSeatIndex <= -1) return;

        if (boardRotation == 270) {
            switch (activeSeatIndex) {
                case 0: showNameBottom(1); break;
                case 1: showNameLeft(1); break;
                case 2: showNameTop(1); break;
                case 3: showNameRight(1); break;
            }
        } else if (boardRotation == 180) {
            switch (activeSeatIndex) {
                case 0: showNameRight(1); break;
                case 1: showNameBottom(1); break;
                case 2: showNameLeft(1); break;
                case 3: showNameTop(1); break;
            }
        } else if (boardRotation == 90) {
            switch (activeSeatIndex) {
                case 0: showNameTop(1); break;
                case 1: showNameRight(1); break;
                case 2: showNameBottom(1); break;
                case 3: showNameLeft(1); break;
            }
        } else {
            switch (activeSeatIndex) {
                case 0: showNameLeft(1); break;
                case 1: showNameTop(1); break;
                case 2: showNameRight(1); break;
                case 3: showNameBottom(1); break;
            }
        }
    }

    private void showNameLeft(int activeSeatIndex) {
        toggleSeatLabel(leftTextBottomLeft, inviteBottomLeft, activeSeatIndex);
    }

    private void showNameTop(int activeSeatIndex) {
        toggleSeatLabel(leftTextTopLeft, inviteTopLeft, activeSeatIndex);
    }

    private void showNameRight(int activeSeatIndex) {
        toggleSeatLabel(leftTextTopRight, inviteTopRight, activeSeatIndex);
    }

    private void showNameBottom(int activeSeatIndex) {
        toggleSeatLabel(leftTextBottomRight, inviteBottomRight, activeSeatIndex);
    }

    /**
     * A value of 1 shows the label and hides the other view; any other value does the reverse, so
     * exactly one of the two is visible.
     */
    private void toggleSeatLabel(TextView label, View exitButton, int activeSeatIndex) {
        if (activeSeatIndex == 1) {
            exitButton.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            label.setText(com.jaldarix.ludo.R.string.left);
        } else {
            label.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancel UI timer
     */
    private void cancelTimer() {
        // Cleared after cancelling so that repeated calls do nothing.
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    /**
     * The engine rolls first. Only on the local turn is the turn ended and the roll animation
     * started, and endTurn runs before the animation.
     */
    private void rollDice() {
        gameEngine.rollDice(getActivity());

        if (isLocalTurn()) {
            if (gameController != null) {
                gameController.endTurn();
            }

            // Both paths play the same animation, so it runs whether or not gameController exists.
            if (gameController == null) {
                playRollAnimation(1);
            } else {
                playRollAnimation(1);
            }
        }
    }

    private void playRollAnimation(int isFromBot) {

        // Stored as roll and getC joined by "~", e.g. a roll of 4 gives "4~" followed by getC. It
        // is recorded before cleanup and animation run.
        lastDiceData = gameEngine.getCurrentRoll() + "~" + gameEngine.getCurrentState().getC();
        showReportDialog(gameEngine.getStartField());

        onStopCleanup();
        animateDice(isFromBot);
        // Sound is skipped while isLayoutReady is set, as with the timer tick.
        if (!isLayoutReady) {
            SoundManager.getInstance().playDiceRoll(getContext());
        }
    }

    /**
     * Indicators are updated before the early return, so the local user sees them too. Vibration
     * and move handling only run when isLocalUser is false.
     */
    private void onDiceAnimationEnd(boolean isLocalUser, boolean forceWait) {
        animationRunning = false;
        DebugLog.log("###", "diceAnim finished.");
        gameEngine.setBusy(true);

        showTurnIndicators(gameEngine.removeAnimation(gameEngine.getCurrentState().getU()));

        if (isLocalUser)
            return;

        // Vibrates only when the player on turn is this device's player and the roll is 6.
        if (gameEngine.getCurrentState() != null &&
                gameEngine.getPlayerKey().equals(gameEngine.getCurrentState().getU()) &&
                gameEngine.getCurrentRoll() == 6) {
            vibrateOnTurn();
        }
        handleMoveAvailable(forceWait);
    }
}
