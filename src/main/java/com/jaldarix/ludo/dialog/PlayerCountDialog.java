/*
 * Lets the user choose 2 or 4 players and a bet room, then reports the choice through
 * PlayerCountListener.onPlay. Choosing a count sets playerCount, derives betType from the mode and
 * the count, and refreshes a horizontal list of ranked bet rooms. The rooms come from data cached
 * in AppPreferences, or, when nothing is cached, from MainActivity.fetchBetRooms while a progress
 * bar is shown. The adapter's selected position is the shared state: the arrows move it,
 * showBetRooms restores the last used room, and updateButtons recomputes the arrow and play states
 * from it and the user stats after each change. In mode 3 the count selector is hidden and 4
 * players are selected.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ag;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.SmallBetAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TouchBlocker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayerCountDialog extends Dialog{
    /**
     * Cast to MainActivity when rooms have to be fetched, so in that case it must be that
     * activity.
     */
    private final Activity activity;
    private ImageView twoPlayerImage;
    private ImageView fourPlayerImage;

    private PlayerCountListener listener;

    private RecyclerView betRoomList;
    private SmallBetAdapter betRoomAdapter;
    private ProgressBar loadingBar;
    private View betParent;

    private ImageView previousButton;
    private ImageView nextButton;
    private Button playButton;

    /**
     * 0 for two players, 1 for four, and 2 in mode 3; passed to AppUtils.getRankedEntries to
     * choose which rooms are listed.
     */
    private int betType;

    /**
     * Clicks on hidden views are dropped before they reach handleClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getVisibility() != View.VISIBLE) return;
            handleClick(view);
        }
    };
    private int playerCount;
    private final int mode;

    public PlayerCountDialog(Activity activity, int mode) {
        super(activity, R.style.SlidingDialog);
        this.mode = mode;
        this.activity = activity;
    }

    private void handleClick(View view){
        switch (view.getId()) {
            case R.id.previousBetRoom_playerSelector:
                if (betRoomAdapter != null) {
                    // Steps back only while the result stays at 0 or above; at position 0 nothing
                    // happens.
                    if (betRoomAdapter.getSelectedPosition() - 1 > -1) {
                        betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() - 1);
                        betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                        updateButtons();
                    }
                }
                break;
            case R.id.nextBetRoom_playerSelector:
                if (betRoomAdapter != null) {
                    // Only checks that the list is not empty; the upper end relies on
                    // updateButtons disabling the next arrow at the last item.
                    if (betRoomAdapter.getItemCount() > 0) {
                        betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() + 1);
                        betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                        updateButtons();
                    }
                }
                break;
            case R.id.play_playerCountSelector:
                // Play needs a chosen count and a selection inside the adapter's range.
                if (playerCount > 0 && betRoomAdapter.getSelectedPosition() > -1 &&
                        betRoomAdapter.getSelectedPosition() < betRoomAdapter.getItemCount()) {
                    // Play is refused with a toast when no user stats are loaded or the room's
                    // getE value exceeds the stats' getC value.
                    if (AppPreferences.getInstance().getUserStats() == null ||
                            betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() >
                                    AppPreferences.getInstance().getUserStats().getC()) {
                        ToastManager.getInstance().showMessage("Insufficient coins", false);
                        break;
                    }

                    if (listener != null) {
                        // Mode 3 remembers the room under a single friends key. Other modes
                        // remember it per player count and record the last played mode, 1 for four
                        // players and 0 otherwise, which onCreate reads back.
                        if(mode == 3) {
                            AppPreferences.getInstance().setLastFriendsBetId(betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                        } else {
                            AppPreferences.getInstance().setLastUsedBetId(playerCount, betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                            switch (playerCount) {
                                case 4:
                                    AppPreferences.getInstance().setLastPlayedMode(1);
                                    break;
                                default:
                                    AppPreferences.getInstance().setLastPlayedMode(0);
                                    break;
                            }
                        }
                        listener.onPlay(playerCount, betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                    }
                }
                break;
            case R.id.close_playerCountSelector:
                // cancel also fires any cancel listener before the dialog is dismissed.
                cancel();
                break;
        }
    }

    public void setListener(PlayerCountListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player_count_selector);

        try{
            WindowManager.LayoutParams params = getWindow().getAttributes();

            if(params != null){
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                getWindow().setAttributes(params);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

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

        TextView title = (TextView) findViewById(R.id.title_playerCountSelector);
        twoPlayerImage = (ImageView) findViewById(R.id.firstSelectorImage);
        fourPlayerImage = (ImageView) findViewById(R.id.secondSelectorImage);
        LinearLayout countSelector = (LinearLayout) findViewById(R.id.playerCountSelector);
        TextView betDesc = (TextView) findViewById(R.id.betDesc_playerCountSelector);

        betParent = findViewById(R.id.betParent_playerSelector);
        betRoomList = (RecyclerView) findViewById(R.id.betRoomOption_playerSelector);
        betRoomList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        betRoomAdapter = new SmallBetAdapter(activity, new ArrayList<BetRoom>());
        betRoomList.setAdapter(betRoomAdapter);
        ag snapHelper = new ag();
        snapHelper.a(betRoomList);
        betRoomList.addOnItemTouchListener(new TouchBlocker());
        loadingBar = (ProgressBar) findViewById(R.id.loadingBetRoom_playerSelector);
        // The progress bar stays hidden until a fetch actually starts.
        loadingBar.setVisibility(View.GONE);

        nextButton = (ImageView)findViewById(R.id.nextBetRoom_playerSelector);
        nextButton.setOnClickListener(clickListener);
        previousButton = (ImageView)findViewById(R.id.previousBetRoom_playerSelector);
        previousButton.setOnClickListener(clickListener);
        playButton = (Button)findViewById(R.id.play_playerCountSelector);
        playButton.setOnClickListener(clickListener);
        findViewById(R.id.close_playerCountSelector).setOnClickListener(clickListener);


        // With the four-player option off, the count selector and bet description are hidden and
        // the title changes, so the dialog stays on two players.
        if(AppPreferences.getInstance().isShow4POption()){
            countSelector.setVisibility(View.VISIBLE);
            betDesc.setVisibility(View.VISIBLE);
        } else {
            title.setText(R.string.selectEntryFeeTitle);
            countSelector.setVisibility(View.GONE);
            betDesc.setVisibility(View.GONE);
        }

        // Mode 3 overrides the option check above and always selects four players.
        if(mode == 3){
            title.setText(R.string.selectEntryFeeTitle);
            countSelector.setVisibility(View.GONE);
            betDesc.setVisibility(View.GONE);
            selectPlayerCount(R.id.selector_4p);
        } else {
            // Last played mode 1 restores four players only while the option is shown; every other
            // value, and mode 1 with the option off, selects two.
            switch (AppPreferences.getInstance().getLastPlayedMode()) {
                case 1:
                    if(AppPreferences.getInstance().isShow4POption()) {
                        selectPlayerCount(R.id.selector_4p);
                    } else {
                        selectPlayerCount(R.id.selector_2p);
                    }
                    break;
                default:
                    selectPlayerCount(R.id.selector_2p);
                    break;
            }
        }
    }

    private void selectPlayerCount(int id){
        switch (id) {
            case R.id.selector_4p:
                // playerCount is set before updateBetType and refreshBetRooms because both read
                // it.
                playerCount = 4;
                updateBetType();
                refreshBetRooms();
                fourPlayerImage.setImageResource(R.drawable.p_count_selected);
                twoPlayerImage.setImageResource(R.drawable.p_count_normal);
                break;
            case R.id.selector_2p:
                playerCount = 2;
                updateBetType();
                refreshBetRooms();
                twoPlayerImage.setImageResource(R.drawable.p_count_selected);
                fourPlayerImage.setImageResource(R.drawable.p_count_normal);
                break;
        }
    }

    private void updateBetType(){
        if(mode == 3){
            betType = 2;
        } else if(playerCount == 4){
            betType = 1;
        } else {
            betType = 0;
        }
    }

    private void refreshBetRooms(){
        // Clearing the selection first leaves both arrows and the play button inactive while rooms
        // load; showBetRooms then picks a room.
        betRoomAdapter.setSelectedPosition(-1);
        updateButtons();
        if (AppPreferences.getInstance().getBetRooms() != null) {
            // requestBetRooms fetches only when no rooms are cached, so if cached rooms exist but
            // ranking returns null, nothing is fetched and the selection stays at -1.
            List<BetRoom> rankedBets = AppUtils.getRankedEntries(true, betType);
            if (rankedBets != null) {
                showBetRooms(rankedBets);
            } else {
                requestBetRooms();
            }
        } else {
            requestBetRooms();
        }
    }

    private void requestBetRooms(){
        // Skipped when rooms are already cached or there is no activity.
        if(AppPreferences.getInstance().getBetRooms() == null && activity != null) {
            betParent.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            ((MainActivity)activity).fetchBetRooms(new ResultCallback() {
                @Override
                public void onResult(Map<String, Object> resultMap) {
                    // A null result leaves the list hidden and the progress bar visible.
                    if(resultMap != null && loadingBar != null) {
                        // Recomputes betType from the count current when the callback arrives.
                        updateBetType();

                        List<BetRoom> rankedBets = AppUtils.getRankedEntries(true, betType);
                        if (rankedBets != null) {
                            showBetRooms(rankedBets);
                        }
                    }
                }
            });
        }
    }

    private void showBetRooms(List<BetRoom> bets){
        betParent.setVisibility(View.VISIBLE);
        betRoomAdapter.setRooms(bets);
        int lastUsedId;
        if(mode == 3) {
            lastUsedId = AppPreferences.getInstance().getLastFriendsBetId();
        } else {
            lastUsedId = AppPreferences.getInstance().getLastUsedBetId(playerCount);
        }

        // Example: last used id 7 and room ids [3, 7, 9] give index 1; an id of 0 or less, or one
        // not in the list, keeps index 0.
        int index = 0;
        if(lastUsedId > 0){
            for(int i = 0 ; i < bets.size() ; i++){
                if(bets.get(i).getId() == lastUsedId){
                    index = i;
                    break;
                }
            }
        }
        // With an empty list the selection is still set to 0, and updateButtons then treats it as
        // out of range and shows play as inactive.
        if(betRoomAdapter.getItemCount() > index){
            betRoomAdapter.setSelectedPosition(index);
        } else {
            betRoomAdapter.setSelectedPosition(0);
        }
        updateButtons();
        betRoomList.scrollToPosition(betRoomAdapter.getSelectedPosition());
        loadingBar.setVisibility(View.GONE);
    }

    private void updateButtons(){
        if(betRoomAdapter.getSelectedPosition() <= 0){
            previousButton.setEnabled(false);
            previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.left_inactive_bet_change_button_bg));
        } else {
            previousButton.setEnabled(true);
            previousButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.left_bet_change_button_bg));
        }

        // Example: with 3 rooms, position 2 disables next and position 1 enables it.
        if(betRoomAdapter.getSelectedPosition() >= betRoomAdapter.getItemCount() - 1){
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.right_inactive_bet_change_button_bg));
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.right_bet_change_button_bg));
        }

        // Repeats the play handler's range and coin checks, so the button looks active exactly
        // when a tap would go through.
        if(betRoomAdapter.getSelectedPosition() < 0 || betRoomAdapter.getSelectedPosition() > betRoomAdapter.getItemCount() - 1 ||
                AppPreferences.getInstance().getUserStats() == null ||
                        betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() >
                                AppPreferences.getInstance().getUserStats().getC()){
            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.inactive_button_bg));
            playButton.setTextColor(ContextCompat.getColor(activity, R.color.inactiveBetRoomText));
            playButton.clearAnimation();
        } else {
            playButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.red_button_bg));
            playButton.setTextColor(ContextCompat.getColor(activity, R.color.white));

            // Starts the pulse only when none is running, so repeated updates don't restart it.
            if(playButton.getAnimation() == null) {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.button_emphasis);
                playButton.startAnimation(anim);
            }
        }
    }

    public interface PlayerCountListener{
        void onPlay(int playerCount, int betId);
    }
}
