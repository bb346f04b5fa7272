/*
 * Shows a sliding dialog where the player chooses a 2- or 4-player match, or a fixed 4 for game
 * type 3, then picks an entry-fee room from a horizontal list, optionally toggles voice audio, and
 * presses play. Choosing a count sets `selectedCount`, maps it to `betRoomMode`, and loads rooms
 * either from cached preferences through `LudoUtils.getScoreEntries` or by asking
 * `MainActivity.fetchRoom`. `showRooms` fills the adapter and reselects the last bet used, and
 * `refreshButtons` re-styles the arrows and play button after every selection change. Play checks
 * the network and the user's coins, saves the chosen bet and mode to `AppPreferences`, and reports
 * through `PlayerCountListener`. The activity is held weakly and cleared on dismiss, and most view
 * work is skipped once it is gone.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.SmallBetAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.TouchInterceptor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayerCountSelector extends Dialog {

    /**
     * Callbacks to the host; the dialog does not dismiss itself after either call.
     */
    public interface PlayerCountListener {
        /**
         * entryFee is the selected room's getE() value, the same value checked against the
         * user's coins before this is called.
         */
        void onPlay(int playerCount, int betId, boolean autoPlay, int audioState, long entryFee);
        /**
         * In this dialog it is called when play is pressed online but the user stats are missing
         * or the coins are below the selected room's fee.
         */
        void onDismissed();
    }

    /**
     * Cleared by the dismiss listener; after that `onCreate`, `requestRooms` and `refreshButtons`
     * find it null and do nothing.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Passed unchanged to `onPlay`; when true, `showRooms` also reveals the audio row.
     */
    private final boolean autoPlay;

    /**
     * Stays 0 until a count selector is applied, and play is refused while it is 0.
     */
    private int selectedCount;
    /**
     * False until the first `updateAudio` call, which is the only one that reads the voice chat
     * setting.
     */
    private boolean audioChecked;
    private ImageView audioImage;
    /**
     * 1 when audio permission is granted and voice chat counts as enabled, otherwise 0; sent to
     * `onPlay`.
     */
    private int audioState;
    private View audioChatParent;
    private View betParent;
    private ProgressBar loadingBar;
    private ImageView firstImage, secondImage;

    private RecyclerView betRoomList;
    private PlayerCountListener listener;
    private SmallBetAdapter adapter;
    private Button playButton;
    private ImageView nextButton, previousButton;
    private final int gameType; // 3 - friends game
    /**
     * Set only by `updateMode`, and passed to `LudoUtils.getScoreEntries` to choose the room list.
     */
    private int betRoomMode; // 0- 2P, 1- 4P, 2 - Friends
    private ExitDialog errorDialog;

    public PlayerCountSelector(Activity activity, int gameType, boolean autoPlay) {
        super(activity, R.style.SlidingDialog);
        this.gameType = gameType;
        this.activityRef = new WeakReference<>(activity);
        this.autoPlay = autoPlay;
        // Dropping the activity on any dismiss, cancel included, keeps a closed dialog from
        // holding it.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    clearActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on views that are not VISIBLE are ignored.
            if (view.getVisibility() == View.VISIBLE)
                handleClick(view);
        }
    };

    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.close_playerCountSelector:
                cancel();
                break;
            case R.id.previousBetRoom_playerSelector:
                // Moves back only when the current index is at least 1; at index 0, 0 - 1 = -1
                // fails the `> -1` test.
                if (adapter != null && adapter.getSelectedPosition() - 1 > -1) {
                    adapter.setSelectedPosition(adapter.getSelectedPosition() - 1);
                    betRoomList.smoothScrollToPosition(adapter.getSelectedPosition());
                    refreshButtons();
                }
                break;
            case R.id.nextBetRoom_playerSelector:
                // Only an empty list is checked here; at the last item `refreshButtons` has
                // already disabled this button, so it gets no clicks.
                if (adapter != null && adapter.getItemCount() > 0) {
                    adapter.setSelectedPosition(adapter.getSelectedPosition() + 1);
                    betRoomList.smoothScrollToPosition(adapter.getSelectedPosition());
                    refreshButtons();
                }
                break;
            case R.id.audioSelectorImage:
                // Flips the stored permission flag and then redraws the icon; `updateAudio` also
                // recomputes `audioState`.
                AppPreferences.getInstance().setAudioPermissionGranted(!AppPreferences.getInstance().isAudioPermissionGranted());
                updateAudio();
                break;
            case R.id.play_playerCountSelector:
                if (LudoUtils.isNetworkConnected(getContext())) {
                    // Both a player count and a room must be chosen; with selection -1, while
                    // rooms load, the tap does nothing.
                    if (selectedCount > 0 && adapter.getSelectedPosition() > -1) {
                        // The room's getE() is compared with the user's coins as the entry
                        // fee. With no user stats, the play is refused.
                        if (AppPreferences.getInstance().getUserStats() != null &&
                                adapter.getRoom(adapter.getSelectedPosition()).getE() <=
                                        AppPreferences.getInstance().getUserStats().getCoins()) {
                            if (listener != null) {
                                // Friends games remember their own last bet id, and other games
                                // store one per player count; `showRooms` reads these back to
                                // restore the selection.
                                if (gameType == 3)
                                    AppPreferences.getInstance()
                                            .setLastFriendsBetId(adapter.getRoom(adapter.getSelectedPosition())
                                                    .getId());
                                else {
                                    AppPreferences.getInstance()
                                            .setLastUsedBetId(selectedCount,
                                                    adapter.getRoom(adapter.getSelectedPosition())
                                                            .getId());
                                    // Mode 0 means 2P and mode 1 means 4P; `onCreate` uses this to
                                    // choose the starting count next time.
                                    if (selectedCount != 4)
                                        AppPreferences.getInstance().setLastPlayedMode(0);
                                    else
                                        AppPreferences.getInstance().setLastPlayedMode(1);
                                }
                                // The room's id and its `getE()` fee are read from the same
                                // selected position that passed the coin check.
                                listener.onPlay(selectedCount, adapter.getRoom(adapter.getSelectedPosition())
                                        .getId(), autoPlay, audioState, adapter.getRoom(adapter.getSelectedPosition())
                                        .getE());
                            }
                            break;
                        } else if(listener != null) {
                            // Not enough coins for the selected room
                            listener.onDismissed();
                        }
                    }
                    break;
                } else {
                    try {
                        if (getContext() != null) {
                            // Closing the selector first also fires the dismiss listener, which
                            // clears the activity reference; `getContext()` still works because
                            // the dialog keeps its own context.
                            cancel();
                            // Drops any error dialog still open, so at most one is shown and
                            // referenced.
                            dismissErrorDialog();
                            errorDialog = new ExitDialog(getContext(), 1);
                            errorDialog.setTitle(getContext().getString(R.string.uh_oh));
                            errorDialog.setMessage(getContext().getString(R.string.not_able_to_conn_game_server));
                            errorDialog.setYesText(getContext().getString(R.string.ok));
                            errorDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable
                                    .green_button_bg));
                            // Only an OK button and the close icon are offered, and both just
                            // close the error dialog.
                            errorDialog.setNoHidden(true);
                            errorDialog.setCloseVisible(true);
                            errorDialog.setListener(new ExitDialog.ExitDialogListener() {
                                @Override
                                public void onYes() {
                                    if (getContext() != null)
                                        dismissErrorDialog();
                                }

                                @Override
                                public void onNo() {

                                }

                                public void onCloseClicked() {
                                    if (getContext() != null)
                                        dismissErrorDialog();
                                }
                            });
                            // Back or outside-touch cancel also releases the `errorDialog`
                            // reference.
                            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    try {
                                        dismissErrorDialog();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            errorDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Once cleared, `activityRef.get()` returns null, and room loading and button styling stop
     * touching views.
     */
    public void clearActivity() {
        activityRef.clear();
    }

    public void setListener(PlayerCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_count_selector);
        try {
            // Stretches the dialog to full screen width and lets its height follow the content.
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            if (wlp != null) {
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(wlp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the activity is already gone, no listeners are set and no rooms load.
        final Activity activity = activityRef.get();
        if (activity != null) {

            findViewById(R.id.selector_4p).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPlayerCount(v.getId());
                }
            });

            findViewById(R.id.selector_2p).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPlayerCount(v.getId());
                }
            });

            audioChatParent = findViewById(R.id.audioChatParent);
            // The audio row stays hidden until rooms are shown in auto-play mode.
            audioChatParent.setVisibility(View.GONE);
            audioImage = findViewById(R.id.audioSelectorImage);
            TextView titleText = findViewById(R.id.title_playerCountSelector);
            firstImage = findViewById(R.id.firstSelectorImage);
            secondImage = findViewById(R.id.secondSelectorImage);
            LinearLayout playerCountSelector = findViewById(R.id.playerCountSelector);
            TextView betDesc = findViewById(R.id.betDesc_playerCountSelector);
            betParent = findViewById(R.id.betParent_playerSelector);

            betRoomList = findViewById(R.id.betRoomOption_playerSelector);
            betRoomList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            // Starts with an empty list; `showRooms` replaces the rooms once they are known.
            adapter = new SmallBetAdapter(activity, new ArrayList<Player>());
            betRoomList.setAdapter(adapter);
            new android.support.v7.widget.LinearSnapHelper().attachToRecyclerView(betRoomList);
            betRoomList.addOnItemTouchListener(new TouchInterceptor());
            loadingBar = findViewById(R.id.loadingBetRoom_playerSelector);
            loadingBar.setVisibility(View.GONE);
            nextButton = findViewById(R.id.nextBetRoom_playerSelector);
            nextButton.setOnClickListener(clickListener);
            previousButton = findViewById(R.id.previousBetRoom_playerSelector);
            previousButton.setOnClickListener(clickListener);
            playButton = findViewById(R.id.play_playerCountSelector);
            playButton.setOnClickListener(clickListener);

            findViewById(R.id.close_playerCountSelector).setOnClickListener(clickListener);
            audioImage.setOnClickListener(clickListener);

            // When the 4P option is off, the count selector is hidden and the title asks only for
            // the entry fee.
            if (AppPreferences.getInstance().isShow4POption()) {
                playerCountSelector.setVisibility(View.VISIBLE);
                betDesc.setVisibility(View.VISIBLE);
            } else {
                titleText.setText(R.string.selectEntryFeeTitle);
                playerCountSelector.setVisibility(View.GONE);
                betDesc.setVisibility(View.GONE);
            }

            // Starting count: friends games use 4 with the selector hidden; otherwise 4P is chosen
            // only when the last mode was 1 and the 4P option is shown. For example, last mode 1
            // with the option off falls back to 2P.
            if (gameType == 3) {
                titleText.setText(R.string.selectEntryFeeTitle);
                playerCountSelector.setVisibility(View.GONE);
                betDesc.setVisibility(View.GONE);
                selectPlayerCount(R.id.selector_4p);
            } else if (AppPreferences.getInstance().getLastPlayedMode() != 1) {
                selectPlayerCount(R.id.selector_2p);
            } else if (AppPreferences.getInstance().isShow4POption()) {
                selectPlayerCount(R.id.selector_4p);
            } else {
                selectPlayerCount(R.id.selector_2p);
            }
        }
    }

    /**
     * Ids other than the two selectors are ignored. `updateMode` must run before `loadBetRooms`,
     * because loading reads `betRoomMode`.
     */
    private void selectPlayerCount(int id) {
        switch (id) {
            case R.id.selector_2p:
                selectedCount = 2;
                updateMode();
                loadBetRooms();
                firstImage.setImageResource(R.drawable.p_count_selected);
                secondImage.setImageResource(R.drawable.p_count_normal);
                break;
            case R.id.selector_4p:
                selectedCount = 4;
                updateMode();
                loadBetRooms();
                secondImage.setImageResource(R.drawable.p_count_selected);
                firstImage.setImageResource(R.drawable.p_count_normal);
                break;
        }
    }

    /**
     * For example, game type 3 with a count of 4 gives mode 2, not 1, because the game-type test
     * comes first.
     */
    private void updateMode() {
        if (gameType == 3)
            betRoomMode = 2;
        else if (selectedCount == 4)
            betRoomMode = 1;
        else
            betRoomMode = 0;
    }

    private void loadBetRooms() {
        // Resetting to -1 disables both arrows and greys the play button while the new list is
        // fetched.
        adapter.setSelectedPosition(-1);
        refreshButtons();
        if (AppPreferences.getInstance().getBetRooms() != null) {
            List<Player> scoreEntries = LudoUtils.getScoreEntries(true, betRoomMode);
            // A null list for this mode falls to `requestRooms`, but that fetches only when no bet
            // rooms are cached, so with a cache present nothing is requested.
            if (scoreEntries != null)
                showRooms(scoreEntries);
            else
                requestRooms();
        } else {
            requestRooms();
        }

    }

    private void requestRooms() {
        // Rooms are fetched only when none are cached; while waiting, the room and audio rows are
        // hidden and the spinner shows.
        if (AppPreferences.getInstance().getBetRooms() == null) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                betParent.setVisibility(View.GONE);
                audioChatParent.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                ((MainActivity) activity).fetchRoom(new FriendsCallback() {
                    @Override
                    public void onLoaded(Map<String, Object> rooms) {
                        if (rooms != null && loadingBar != null) {
                            // refresh the mode for the current selection
                            updateMode();
                            List<Player> scoreEntries = LudoUtils.getScoreEntries(true, betRoomMode);
                            if (scoreEntries != null) {
                                showRooms(scoreEntries);
                            } else {
                                // When no list exists for this mode, or the fetch returned null,
                                // only the spinner is hidden and the room row stays hidden.
                                loadingBar.setVisibility(View.GONE);
                            }
                        } else if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the room row and selects the room whose id matches the last saved bet id. For example,
     * a saved id 7 with room ids [5, 7, 9] selects index 1; a missing id or a saved id of 0 or
     * less selects index 0.
     */
    private void showRooms(List<Player> roomList) {
        betParent.setVisibility(View.VISIBLE);
        adapter.setRooms(roomList);

        if (autoPlay) {
            audioChatParent.setVisibility(View.VISIBLE);
            updateAudio();
        }

        int lastBetId;
        if (gameType == 3)
            lastBetId = AppPreferences.getInstance().getLastFriendsBetId();
        else
            lastBetId = AppPreferences.getInstance().getLastUsedBetId(selectedCount);
        int lastPlayedBetIndex = 0;
        if (lastBetId > 0) {
            for (int i = 0; i < roomList.size(); i++) {
                if (roomList.get(i).getId() == lastBetId) {
                    lastPlayedBetIndex = i;
                    break;
                }
            }
        }
        // Just to avoid any exception.
        int selectedIndex;
        // Falls back to index 0 if the adapter holds fewer items than the found index.
        if (adapter.getItemCount() > lastPlayedBetIndex)
            selectedIndex = lastPlayedBetIndex;
        else
            selectedIndex = 0;
        adapter.setSelectedPosition(selectedIndex);
        refreshButtons();
        // Jumps straight to the selection, without animation, so the restored room is in view when
        // the list first appears.
        betRoomList.scrollToPosition(selectedIndex);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Redraws controls from the adapter's current selection. Previous is disabled at index 0 or
     * below, including -1. Next is disabled at the last index, which with an empty list is -1 >=
     * -1.
     */
    private void refreshButtons() {
        Activity activity = activityRef.get();
        if (activity != null) {
            if (adapter.getSelectedPosition() <= 0) {
                previousButton.setEnabled(false);
                previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.left_inactive_bet_change_button_bg));
            } else {
                previousButton.setEnabled(true);
                previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.left_bet_change_button_bg));
            }

            if (adapter.getSelectedPosition() >= adapter.getItemCount() - 1) {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.right_inactive_bet_change_button_bg));
            } else {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.right_bet_change_button_bg));
            }

            // Play looks active only for an in-range selection whose fee `getE()` is within the
            // user's coins, the same test that play itself applies.
            if (adapter.getSelectedPosition() >= 0 && adapter.getSelectedPosition() <= adapter.getItemCount() - 1 &&
                    AppPreferences.getInstance().getUserStats() != null &&
                    adapter.getRoom(adapter.getSelectedPosition()).getE() <=
                            AppPreferences.getInstance().getUserStats().getCoins()) {
                playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.red_button_bg));
                playButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                // Starts the emphasis animation only if none is attached, so repeated refreshes do
                // not restart it.
                if (playButton.getAnimation() == null)
                    playButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_emphasis));
            } else {
                playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.inactive_button_bg));
                playButton.setTextColor(ContextCompat.getColor(activity, R.color.inactiveBetRoomText));
                playButton.clearAnimation();
            }
        }
    }

    private void updateAudio() {
        Account userStats = AppPreferences.getInstance().getUserStats();
        // If the user has played online games (M.p > 0) and the one-time auto-on flag is set, audio
        // permission is granted once and the flag is turned off.
        if (userStats != null && userStats.getM() != null &&
                userStats.getM().getP() > 0) {
            if (AppPreferences.getInstance().isAutoOnAudioPermission() ) {
                AppPreferences.getInstance().setAudioPermissionGranted(true);
                AppPreferences.getInstance().disableAutoOnAudioPermission();
            }
        }
        boolean isAudioChatEnabled;
        // Only the first call reads the voice chat setting; later calls, such as taps on the audio
        // icon, treat it as enabled, so the icon then follows the stored permission flag alone.
        if (!audioChecked) {
            isAudioChatEnabled = VoiceChatPrefs.isVoiceChatEnabled();
            audioChecked = true;
        } else {
            isAudioChatEnabled = true;
        }
        if (AppPreferences.getInstance().isAudioPermissionGranted() && isAudioChatEnabled) {
            audioImage.setImageResource(R.drawable.p_count_selected);
            audioState = 1;
        } else {
            audioImage.setImageResource(R.drawable.p_count_normal);
            audioState = 0;
        }
    }

    /**
     * Null-safe, and clears the field so a new error dialog can replace it.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing())
                errorDialog.dismiss();
            errorDialog = null;
        }
    }
}
