/*
 * Shows a grid of bet rooms for a lobby. When one is picked and the player has enough coins, it
 * opens the multiplayer screen with a JSON payload describing the choice. The lobby name and
 * challenge mode come from a JSON string in the fragment arguments and decide the header text,
 * footer visibility and grid column count. The isResumed flag, set in onResume and cleared in
 * onSaveInstanceState, gates navigation. If no config data is stored yet, it is fetched through
 * the host MainActivity behind a progress dialog.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager;
import com.jaldarix.ludo.adapter.betroom.BetRoomSelectListener;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.listener.GameEventListener;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GridSpacingDecoration;
import com.jaldarix.ludo.util.ToastManager;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class BetRoomFragment extends Fragment {
    /**
     * True from onResume until onSaveInstanceState. While it is false, joinRoom and the footer
     * click do nothing.
     */
    private boolean isResumed;
    private boolean challengeMode;
    private String lobbyName;
    private Player selectedRoom;
    private int selectedRoomId;
    private RecyclerView roomGrid;

    private BetRoomSelectListener roomListener = new BetRoomSelectListener() {
        @Override
        public void onRoomSelected(Player betRoom, int selectedId) {
            if(getContext() != null && isAdded()) {
                Account profile = AppPreferences.getInstance().getUserStats();
                // Coins are compared with the room's getE value, and an equal amount is enough:
                // 100 coins can enter a room whose value is 100. A missing profile is treated like
                // too few coins.
                if(profile != null && profile.getCoins() >= betRoom.getE()) {
                    selectedRoom = betRoom;
                    // The listener's index is shifted by one, so index 0 becomes room id 1.
                    selectedRoomId = selectedId + 1;
                    joinRoom();
                } else {
                    ToastManager.getInstance().showMessage("Not enough coins", false);
                }
            }
        }
    };

    private void joinRoom() {
        if(isAdded() && isResumed) {
            JSONObject dataToSend = new JSONObject();
            try {
                dataToSend.put("lobbyName", lobbyName);
                // Gson turns the room object into a string that is stored as a string value, so
                // the receiver has to parse it a second time.
                dataToSend.put("betRoom", new Gson().toJson(selectedRoom));
                dataToSend.put("betRoomId", selectedRoomId);
                dataToSend.put("challenge_mode", challengeMode);
                dataToSend.put("challenge_action", 0);
                // Screen 4 is opened with the whole payload as a string. Nothing happens if the
                // fragment is not added or not resumed.
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", dataToSend.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bet_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A malformed data string is printed and leaves lobbyName null, which skips the config
        // request below.
        String dataJson = getArguments().getString("data");
        try {
            JSONObject data = new JSONObject(dataJson);
            // Defaults apply when keys are absent: lobby2 and non-challenge mode.
            lobbyName = data.optString("lobbyName", "lobby2");
            challengeMode = data.optBoolean("challenge_mode", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        roomGrid = (RecyclerView) view.findViewById(R.id.betRoomGrid);

        TextView header = (TextView) view.findViewById(R.id.headerText_lobbySelector);
        TextView footer = (TextView) view.findViewById(R.id.footerText_lobbySelector);

        footer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getContext() != null) {
                    onFooterClicked();
                }
            }
        });

        if (challengeMode) {
            header.setText("Select entry fee");
            footer.setText(Html.fromHtml("* Winning amount would be decided by number of players joining room <font color='#f9c61d'><u>(check)</u></font>"));
            footer.setVisibility(View.VISIBLE);
        } else {
            header.setText(R.string.choose_room);
            footer.setVisibility(View.GONE);
        }

        // Challenge mode lays rooms out in one column, otherwise two, with horizontal-margin
        // spacing in both cases.
        if (!challengeMode) {
            roomGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));
            roomGrid.addItemDecoration(new GridSpacingDecoration(2, getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), true));
        } else {
            roomGrid.setLayoutManager(new GridLayoutManager(getContext(), 1));
            roomGrid.addItemDecoration(new GridSpacingDecoration(1, getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), true));
        }
        if (lobbyName != null) {
            loadLobbyIfNeeded();
        }
    }

    public void onStart() {
        super.onStart();
        AdManager.getInstance(getActivity()).showSmartBanner();
    }

    private void onFooterClicked() {
        if (getContext() != null && isAdded() && isResumed) {
            checkRoomsReady();
        }
    }

    private void checkRoomsReady() {
        if (getContext() != null && isAdded() && isResumed) {

        }
    }

    /**
     * Marks the fragment ready for navigation. The flag is cleared again in onSaveInstanceState.
     */
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        isResumed = false;
    }

    private void loadLobbyIfNeeded() {
        // Both branches act the same way: they request config only when none is stored yet.
        switch (lobbyName) {
            case "lobby4":
                if (AppPreferences.getInstance().getConfigData() == null) {
                    requestLobby();
                }
                break;

            default:
                if (AppPreferences.getInstance().getConfigData() == null) {
                    requestLobby();
                }
                break;
        }
    }

    private void requestLobby() {
        // Checking again here means config loaded since the caller's check is not fetched twice.
        // Both casts assume the host activity is MainActivity.
        if(AppPreferences.getInstance().getConfigData() == null && getActivity() != null) {
            ((MainActivity) getActivity()).showProgressDialog("Please Wait", true);
            ((MainActivity) getActivity()).fetchConfig(new GameEventListener() {
                @Override
                public void onEvent(GameConfig config) {
                    if(getContext() != null) {
                        if(config != null && lobbyName.equals("lobby4")) {

                        } else if(config != null && lobbyName.equals("lobby2")) {

                        }
                    }
                    // The progress dialog is dismissed whatever config came back, null included,
                    // as long as the activity is still attached.
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                }
            });
        }
    }

    public void refreshRooms() {
        checkRoomsReady();
    }

    // Called before a screen change; this screen holds no dialogs of its own.
    public void dismissDialogs() {
    }
}
