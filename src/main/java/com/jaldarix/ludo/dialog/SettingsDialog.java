/*
 * A settings dialog whose toggle icons mirror values held by AppPreferences and the stored
 * Account. Clicks on the rows only go to SettingsListener, and the public refresh methods let the
 * owner redraw a toggle after handling a click. A board can be chosen in two ways. Three option
 * images write the selection directly, and a horizontal snapping RecyclerView has its adapter
 * report changes back. Any board picture can zoom into the enlargedBoard overlay. While the
 * enlarged flag is set, most rows are ignored, and the close and back actions collapse the
 * overlay. Mode 5 enables the visibility and friend-status rows.
 */
package com.jaldarix.ludo.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.BoardAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LocaleHelper;

import java.util.Locale;

public class SettingsDialog extends Dialog {

    private final Context context;
    private final int mode; //mode = 5 enables the visibility and friend status options

    private SettingsListener listener;

    private ImageView soundToggle, notificationToggle, visibilityToggle, friendStatusToggle,
            chatToggle, hapticToggle;
    private ImageView boardOption1Image, boardOption2Image, boardOption3Image, enlargedBoard;

    /**
     * Duration in milliseconds for both the expand and the collapse animations.
     */
    private final long animDuration = 200;
    /**
     * Set to true as soon as expandBoard starts and to false as soon as collapseBoard starts, not
     * when their animations finish. It gates row clicks, the arrows, the close button and the back
     * key.
     */
    private boolean enlarged;
    /**
     * The starting rectangle of the zoom, relative to container and widened to the board's aspect
     * ratio. collapseBoard animates back to it, and it stays null until the first expansion, so
     * collapseBoard returns early before then.
     */
    private Rect originBounds;
    /**
     * The side length of the square enlarged board. It is computed in onCreate from the
     * dialog_width dimension minus two flag sizes.
     */
    private int dialogWidth;
    /**
     * The start scale of the last expansion, kept so collapseBoard can shrink the overlay back to
     * the same size.
     */
    private float scaleFactor;
    /**
     * The zoom animation that is currently running. It is cancelled before a new one starts so two
     * animations never drive the same properties at once. It is cleared to null when an animation
     * ends or is cancelled.
     */
    private AnimatorSet currentAnimation;
    private View container;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getVisibility() == View.VISIBLE) {
                // Clicks from views that are not VISIBLE are dropped before dispatch.
                handleSettingClick(v);
            }
        }
    };
    private ScrollView settingsScroller;
    private RecyclerView boardList;
    private TextView boardNameText;
    private View nextButton;
    private View prevButton;
    private BoardAdapter boardAdapter;

    public SettingsDialog(Context context, int mode) {
        super(context, R.style.SlidingDialog);
        this.context = context;
        this.mode = mode;
        // The back key is consumed only while a board is enlarged, where it collapses the overlay.
        // Returning false otherwise leaves the normal back handling to the dialog.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (enlarged) {
                        collapseBoard();
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings);

        // Makes the window full width with its height following the content. A failure here is
        // only logged.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, a dialog_width of 300 px and a homeFlagSize of 40 px give an enlarged board
        // of 300 − 80 = 220 px on each side.
        int flagSize = context.getResources().getDimensionPixelSize(R.dimen.homeFlagSize);
        dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        dialogWidth -= (2 * flagSize);

        soundToggle = (ImageView)findViewById(R.id.sound_toggleButton);
        notificationToggle = (ImageView)findViewById(R.id.notification_toggleButton);
        visibilityToggle = (ImageView)findViewById(R.id.visibility_toggleButton);
        friendStatusToggle = (ImageView)findViewById(R.id.friendStatus_toggleButton);
        chatToggle = (ImageView)findViewById(R.id.chatEnable_toggleButton);
        hapticToggle = (ImageView)findViewById(R.id.hapticFeedback_toggleButton);
        boardOption1Image = (ImageView)findViewById(R.id.boardOption1_settings);
        boardOption2Image = (ImageView)findViewById(R.id.boardOption2_settings);
        boardOption3Image = (ImageView)findViewById(R.id.boardOption3_settings);
        enlargedBoard = (ImageView)findViewById(R.id.enlargedBoard_settings);
        settingsScroller = (ScrollView)findViewById(R.id.settingsScroller);

        // Every row, option image, expand control and the overlay itself share clickListener, and
        // handleSettingClick tells them apart by id.
        findViewById(R.id.soundParent).setOnClickListener(clickListener);
        findViewById(R.id.notificationParent).setOnClickListener(clickListener);
        findViewById(R.id.visibilityParent).setOnClickListener(clickListener);
        findViewById(R.id.friendStatusParent).setOnClickListener(clickListener);
        findViewById(R.id.feedbackParent).setOnClickListener(clickListener);
        findViewById(R.id.aboutUsParent).setOnClickListener(clickListener);
        findViewById(R.id.close_settings).setOnClickListener(clickListener);
        findViewById(R.id.local_rule).setOnClickListener(clickListener);
        findViewById(R.id.htp_row).setOnClickListener(clickListener);
        findViewById(R.id.languageParent).setOnClickListener(clickListener);
        findViewById(R.id.chatEnableParent).setOnClickListener(clickListener);
        findViewById(R.id.hapticFeedbackParent).setOnClickListener(clickListener);
        findViewById(R.id.expand_option1).setOnClickListener(clickListener);
        findViewById(R.id.expand_option2).setOnClickListener(clickListener);
        findViewById(R.id.expand_option3).setOnClickListener(clickListener);
        boardOption2Image.setOnClickListener(clickListener);
        boardOption1Image.setOnClickListener(clickListener);
        boardOption3Image.setOnClickListener(clickListener);
        enlargedBoard.setOnClickListener(clickListener);
        container = (View)findViewById(R.id.container);
        View listWrapper = (View)findViewById(R.id.midItemSelectorGameBoardList);
        boardNameText = (TextView)findViewById(R.id.selectedBoardName);
        boardList = (RecyclerView)findViewById(R.id.gameBoardList_settings);
        boardList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false));
        boardAdapter = new BoardAdapter(getContext(), listWrapper);
        boardAdapter.setListener(new BoardAdapter.BoardSelectListener() {
            @Override
            public void onOptionClicked(int drawableId) {
                // A zoom started from the list uses the whole RecyclerView as its origin
                // rectangle, not the tapped item.
                expandBoard(boardList, drawableId);
            }

            @Override
            public void onBoardChanged(int boardId, int boardTypeId, String currentBoardName,
                                       int scrollPosition) {
                // Stores the board type under the same preference that selectBoard writes. It then
                // updates the arrows and the name label to match the new list position.
                AppPreferences.getInstance().setSelectedGameBoard(boardTypeId);
                refreshBoardArrows();
                if (boardNameText != null) boardNameText.setText(currentBoardName);
                if (enlarged) {
                    enlargedBoard.setImageResource(scrollPosition);
                }
            }
        });
        boardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The adapter is asked to report its selected board on every scroll step,
                // including scrolls started by the arrow buttons through shiftBoard.
                boardAdapter.reportSelectedBoard();
            }
        });
        boardList.setAdapter(boardAdapter);
        // snap scrolling for the board list
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(boardList);

        TextView visibilityLable = (TextView)findViewById(R.id.visibility_lable);
        TextView statusLabel = (TextView)findViewById(R.id.status_lable);
        // Outside mode 5 the two labels are shown in the inactive colour. Their rows still receive
        // clicks, but handleSettingClick ignores them unless mode is 5.
        if (mode == 5) {
            visibilityLable.setTextColor(ContextCompat.getColor(context, R.color.white));
            statusLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        else {
            visibilityLable.setTextColor(ContextCompat.getColor(context, R.color.inactiveBetRoomText));
            statusLabel.setTextColor(ContextCompat.getColor(context, R.color.inactiveBetRoomText));
        }

        prevButton = (View)findViewById(R.id.prevBoard);
        prevButton.setOnClickListener(clickListener);
        nextButton = (View)findViewById(R.id.nextBoard);
        nextButton.setOnClickListener(clickListener);

        // Loads the initial state into every toggle. This has to run after the views are looked up
        // above, and refreshBoardArrows needs prevButton and nextButton to be assigned first.
        refreshFriendStatusToggle();
        refreshSoundToggle();
        refreshNotificationToggle();
        refreshVisibilityToggle();
        refreshChatToggle();
        refreshHapticToggle();
        refreshBoardSelection();
        refreshBoardArrows();
        // Shows the adapter's selected board name right away, before any scroll event has caused
        // it to report one.
        boardNameText.setText(boardAdapter.getSelectedBoardName());

        // Runs only until animateScrollDown records the hint as learned. post waits for layout, so
        // fullScroll works with measured sizes.
        if (!AppPreferences.getInstance().isUserLearnedSettings()) {
            // show the bottom of the settings first, then scroll back to the top
            settingsScroller.post(new Runnable() {
                @Override
                public void run() {
                    if (settingsScroller != null) {
                        settingsScroller.fullScroll(ScrollView.FOCUS_DOWN);
                        animateScrollDown();
                    }
                }
            });
        }
    }

    /**
     * Waits 500 ms, then animates scrollY back to 0 over 1000 ms, taking the view from the bottom
     * to the top. The learned flag is saved when the animation starts, so later openings skip the
     * hint even if this one is interrupted.
     */
    private void animateScrollDown() {
        settingsScroller.postDelayed(new Runnable() {
            public void run() {
                if (settingsScroller != null) {
                    ObjectAnimator animator = ObjectAnimator.ofInt(settingsScroller, "scrollY", 0);
                    animator.setDuration(1000);
                    animator.start();
                    AppPreferences.getInstance().setUserLearnedSettings();
                }
            }
        }, 500);
    }

    public void refreshSoundToggle() {
        // This is the only refresh method that checks its view for null, so it may be called
        // before onCreate and then has no effect. The other refresh methods use their views
        // directly and need onCreate to have run first.
        if (soundToggle != null) {
            if (AppPreferences.getInstance().isSoundState(context)) {
                soundToggle.setImageResource(R.drawable.rule_activate);
            } else {
                soundToggle.setImageResource(R.drawable.rule_deactivate);
            }
        }
    }

    public void refreshNotificationToggle() {
        if (AppPreferences.getInstance().isNotificationState(context)) {
            notificationToggle.setImageResource(R.drawable.rule_activate);
        } else {
            notificationToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    public void refreshVisibilityToggle() {
        Account userInfo = AppPreferences.getInstance().getUserStats();
        // Shows the toggle as on only in mode 5, with a stored account whose getO() returns 1. In
        // every other case it shows as off, whatever is stored.
        if (mode == 5 && userInfo != null && userInfo.getO() == 1) {
            visibilityToggle.setImageResource(R.drawable.rule_activate);
        }
        else {
            visibilityToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    public void refreshFriendStatusToggle() {
        // Shows the toggle as on only in mode 5 with the friend-status preference set.
        if (mode == 5 && AppPreferences.getInstance().isFriendStatus()) {
            friendStatusToggle.setImageResource(R.drawable.rule_activate);
        }
        else {
            friendStatusToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    public void refreshChatToggle() {
        Account userInfo = AppPreferences.getInstance().getUserStats();
        // The toggle shows as on when getE() returns 0, and as off for any other value or when no
        // account is stored.
        if (userInfo != null && userInfo.getE() == 0) {
            chatToggle.setImageResource(R.drawable.rule_activate);
        }
        else {
            chatToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    public void refreshHapticToggle() {
        if (AppPreferences.getInstance().isEnableHapticFeedback()) {
            hapticToggle.setImageResource(R.drawable.rule_activate);
        }
        else {
            hapticToggle.setImageResource(R.drawable.rule_deactivate);
        }
    }

    /**
     * Clears all three highlights and then marks exactly one. Any stored value other than 2 or 3,
     * such as 0 or 5, highlights option 1.
     */
    private void refreshBoardSelection() {
        int selectedBoard = AppPreferences.getInstance().getSelectedGameBoard();
        boardOption1Image.setBackground(null);
        boardOption2Image.setBackground(null);
        boardOption3Image.setBackground(null);
        switch (selectedBoard) {
            case 2 :
                boardOption2Image.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_board_bg));
                break;
            case 3 :
                boardOption3Image.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_board_bg));
                break;
            default :
                boardOption1Image.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_board_bg));
                break;
        }
    }

    /**
     * Most listener rows are ignored while a board is enlarged. The haptic row, the board option
     * images and the expand controls are not gated by that flag. The visibility and friend-status
     * rows also require mode 5.
     */
    private void handleSettingClick(View v) {
        switch (v.getId()) {
            case R.id.soundParent :
                if (listener != null && !enlarged) {
                    listener.onSoundClicked();
                }
                break;
            case R.id.notificationParent :
                if (listener != null && !enlarged) {
                    listener.onNotificationClicked();
                }
                break;
            case R.id.visibilityParent :
                if (mode == 5 && listener != null && !enlarged) {
                    listener.onVisibilityClicked();
                }
                break;
            case R.id.friendStatusParent :
                if (mode == 5 && listener != null && !enlarged) {
                    listener.onFriendStatusClicked();
                }
                break;
            case R.id.boardOption1_settings :
                selectBoard(1);
                break;
            case R.id.boardOption2_settings :
                selectBoard(2);
                break;
            case R.id.boardOption3_settings :
                selectBoard(3);
                break;
            case R.id.expand_option1 :
                expandBoard(boardOption1Image, R.drawable.game_board_1_img);
                break;
            case R.id.expand_option2 :
                expandBoard(boardOption2Image, R.drawable.game_board_2_img);
                break;
            case R.id.expand_option3 :
                expandBoard(boardOption3Image, R.drawable.game_board_3_img);
                break;
            case R.id.enlargedBoard_settings :
                collapseBoard();
                break;
            case R.id.feedbackParent :
                if (listener != null && !enlarged) {
                    listener.onFeedbackClicked();
                }
                break;
            case R.id.aboutUsParent :
                if (listener != null && !enlarged) {
                    listener.onAboutUsClicked();
                }
                break;
            case R.id.close_settings :
                // While a board is enlarged, the close button first collapses it, so closing the
                // dialog from that state takes a second tap.
                if (!enlarged) {
                    cancel();
                }
                else {
                    collapseBoard();
                }
                break;
            case R.id.local_rule :
                if (listener != null && !enlarged) {
                    listener.onLocalRuleClicked();
                }
                break;
            case R.id.htp_row :
                if (listener != null && !enlarged) {
                    listener.onHowToPlayClicked();
                }
                break;
            case R.id.languageParent :
                if (listener != null && !enlarged) {
                    // The listener receives the locale currently saved by LocaleHelper, so it can
                    // mark the current choice.
                    listener.onLanguageClicked(LocaleHelper.getSavedLocale(context));
                }
                break;
            case R.id.chatEnableParent :
                if (listener != null && !enlarged) {
                    listener.onChatClicked();
                }
                break;
            case R.id.hapticFeedbackParent :
                if (listener != null) {
                    listener.onHapticClicked();
                }
                break;
            case R.id.prevBoard :
                // The arrows do nothing while a board is enlarged.
                if (!enlarged) shiftBoard(-1);
                break;
            case R.id.nextBoard :
                if (!enlarged) shiftBoard(1);
                break;
        }
    }

    /**
     * Moves one position from the adapter's current scroll position, for example from 2 to 1 for
     * the previous arrow. The ends are covered by refreshBoardArrows disabling the arrow at each
     * end, since a disabled view receives no clicks.
     */
    private void shiftBoard(int difference) {
        int currentBoard = boardAdapter.getScrollPosition();
        currentBoard += difference;
        boardAdapter.scrollToBoard(currentBoard, boardList);
    }

    /**
     * With 4 boards, position 0 disables only the previous arrow, and position 3 disables only the
     * next arrow, because 3 ≥ 4 − 1. With a single board, both arrows are disabled.
     */
    private void refreshBoardArrows() {
        if (boardAdapter.getScrollPosition() <= 0) {
            prevButton.setEnabled(false);
            prevButton.setBackground(ContextCompat.getDrawable(context, R.drawable.left_inactive_bet_change_button_bg));
        }
        else {
            prevButton.setEnabled(true);
            prevButton.setBackground(ContextCompat.getDrawable(context, R.drawable.left_bet_change_button_bg));
        }
        if (boardAdapter.getScrollPosition() >= boardAdapter.getItemCount() - 1) {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.right_inactive_bet_change_button_bg));
        }
        else {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.right_bet_change_button_bg));
        }
    }

    /**
     * Saves the choice and re-highlights the three option images. The RecyclerView is not scrolled
     * here.
     */
    private void selectBoard(int board) {
        AppPreferences.getInstance().setSelectedGameBoard(board);
        refreshBoardSelection();
    }

    /**
     * Zooms the overlay from the small view's on-screen rectangle to a centred square of side
     * dialogWidth. The position and scale animate together, and the start rectangle and start
     * scale are kept for collapseBoard.
     */
    private void expandBoard(View smallImage, int drawableId) {
        if (enlargedBoard == null || container == null) {
            return;
        }
        if (currentAnimation != null) {
            // Cancelling first also runs a pending collapse's cancel listener, which sets the
            // overlay to GONE. That happens before the visibility is set below, so it cannot hide
            // the new expansion.
            currentAnimation.cancel();
        }
        enlargedBoard.setImageResource(drawableId);
        enlargedBoard.setVisibility(View.INVISIBLE);
        originBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        // Both rectangles start in screen coordinates. They are then shifted by the container's
        // global offset so they are relative to container.
        smallImage.getGlobalVisibleRect(originBounds);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        originBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // For example, with a container centre of (400, 600) and a dialogWidth of 220, the target
        // square runs from (290, 490) to (510, 710).
        Rect board = new Rect(finalBounds.centerX() - (dialogWidth / 2), finalBounds.centerY() - (dialogWidth / 2),
                finalBounds.centerX() + (dialogWidth / 2), finalBounds.centerY() + (dialogWidth / 2));


        float startScale;
        // The target is square, so its ratio is 1. A 100×200 origin (ratio 0.5) takes this branch:
        // startScale = 200/220 ≈ 0.909, startWidth = 200, and deltaWidth = 50, so the origin
        // widens to 200×200.
        if ((float)board.width() / board.height() > (float) originBounds.width() / originBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) originBounds.height() / board.height();
            float startWidth = startScale * board.width();
            float deltaWidth = (startWidth - originBounds.width()) / 2;
            originBounds.left -= deltaWidth;
            originBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) originBounds.width() / board.width();
            float startHeight = startScale * board.height();
            float deltaHeight = (startHeight - originBounds.height()) / 2;
            originBounds.top -= deltaHeight;
            originBounds.bottom += deltaHeight;
        }

        enlargedBoard.setVisibility(View.VISIBLE);
        enlargedBoard.setPivotX(0.5f);
        enlargedBoard.setPivotY(0.5f);
        AnimatorSet set = new AnimatorSet();
        // X and Y move from the widened origin to the target square, while the scale grows from
        // startScale to 1 at the same time.
        set
                .play(ObjectAnimator.ofFloat(enlargedBoard, View.X, originBounds.left, board.left))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.Y, originBounds.top, board.top))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.SCALE_Y, startScale, 1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimation = null;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimation = null;
            }
        });
        set.start();
        // These fields are set right after start, so any click during the animation is already
        // treated as the enlarged state.
        currentAnimation = set;
        scaleFactor = startScale;
        enlarged = true;
    }

    /**
     * Does nothing until a board has been expanded at least once.
     */
    private void collapseBoard() {
        if (enlargedBoard == null || originBounds == null) {
            return;
        }
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        // Each animator gets only an end value, so it starts from wherever the overlay is right
        // now. Collapsing in the middle of an expansion therefore reverses from the current point.
        set.play(ObjectAnimator.ofFloat(enlargedBoard, View.X, originBounds.left))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.Y, originBounds.top))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.SCALE_X, scaleFactor))
                .with(ObjectAnimator.ofFloat(enlargedBoard, View.SCALE_Y, scaleFactor));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is hidden whether the collapse finishes or is cancelled, so it never
                // stays half-shrunk on screen.
                enlargedBoard.setVisibility(View.GONE);
                currentAnimation = null;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                enlargedBoard.setVisibility(View.GONE);
                currentAnimation = null;
            }
        });
        set.start();
        currentAnimation = set;
        // Cleared immediately, so rows and arrows respond again while the shrink is still playing.
        enlarged = false;
    }

    /**
     * Receives the row clicks. The dialog changes none of these preferences itself, so the owner
     * updates the state and can call the public refresh methods to redraw a toggle.
     */
    public interface SettingsListener {
        void onSoundClicked();
        void onNotificationClicked();
        void onVisibilityClicked();
        void onFriendStatusClicked();
        void onFeedbackClicked();
        void onAboutUsClicked();
        void onLocalRuleClicked();
        void onHowToPlayClicked();
        void onChatClicked();
        void onHapticClicked();
        void onAutoMoveToggled();
        void onHelpClicked();
        void onMenuStyleToggled();
        void onWhatsNewClicked();
        void onLanguageClicked(Locale locale);
    }
}
