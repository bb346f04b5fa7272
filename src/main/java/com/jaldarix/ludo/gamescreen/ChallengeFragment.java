/*
 * Lets the player either create a friends room from a horizontally scrolled list of bet rooms, or
 * join one by typing a room id, switching between a main-menu layout and a join layout. Bet rooms
 * come from AppUtils.getRankedEntries, with MainActivity.loadRoomList as the fallback when nothing
 * usable is cached, and populateBetRooms preselects the room matching the last friends bet id.
 * Every button goes through one click listener into onButtonClick. Create and join requests are
 * passed as JSON strings to FragmentNavigator.showScreen, gated by the resumed flag that onResume
 * sets and onSaveInstanceState clears. A room id saved in AppPreferences is offered for reuse in a
 * dialog before a new room is created.
 */
package com.jaldarix.ludo.gamescreen;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ag;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.SmallBetAdapter;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.dialog.HelpDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TouchBlocker;
import com.jaldarix.ludo.util.TypefaceManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeFragment extends Fragment {

    private static final int MODE_MAIN_MENU = 1;
    private static final int MODE_JOIN = 2;

    private ConstraintLayout mainMenuLayout;
    private ConstraintLayout joinLayout;
    private Button createRoomButton;
    private EditText roomIdInput;
    /**
     * Holds MODE_MAIN_MENU or MODE_JOIN as last set by setMode; goBack reads it to decide between
     * returning to the main menu and leaving the fragment.
     */
    private int mode;
    /**
     * True from view creation or onResume until onSaveInstanceState; both request senders refuse
     * to navigate while it is false.
     */
    private boolean resumed;
    private boolean challengeMode;
    /**
     * Read from the "data" argument with "lobby4" as the fallback; stays null if that argument
     * fails to parse as JSON.
     */
    private String lobbyName;
    private SmallBetAdapter betRoomAdapter;
    private RecyclerView betRoomList;
    /**
     * Kept so the saved-room and help dialogs can be closed from dismissDialogs or before a new
     * one is shown, avoiding stacked duplicates.
     */
    private ExitDialog2 savedRoomDialog;
    private HelpDialog helpDialog;
    private View nextButton;
    private View previousButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resumed = true;

        // The "data" argument must be a JSON string; on a JSONException only the stack trace is
        // printed and lobbyName and challengeMode keep their defaults.
        String data = getArguments().getString("data");
        try {
            JSONObject requestData = new JSONObject(data);
            lobbyName  = requestData.optString("lobbyName", "lobby4");
            challengeMode = requestData.optBoolean("challenge_mode", false);
        }catch (JSONException e){
            e.printStackTrace();
        }

        roomIdInput = view.findViewById(R.id.enterRoomId_challengeFragment);
        TypefaceManager.getInstance().applyFont(roomIdInput, getString(R.string.regularFont));

        joinLayout = view.findViewById(R.id.joinParent_challengeFragment);
        mainMenuLayout = view.findViewById(R.id.mainMenuParent_challengeFragment);

        betRoomList = view.findViewById(R.id.betRoomOption_challengeFragment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false);
        betRoomList.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled later by populateBetRooms, either right away from
        // the cache or from the fetch callback.
        betRoomAdapter = new SmallBetAdapter(getContext(), new ArrayList<BetRoom>());
        betRoomList.setAdapter(betRoomAdapter);
        // snap the bet room list to single items
        new ag().a(betRoomList);
        betRoomList.addOnItemTouchListener(new TouchBlocker());

        nextButton = view.findViewById(R.id.nextBetRoom_challengeFragment);
        nextButton.setOnClickListener(clickListener);

        previousButton = view.findViewById(R.id.previousBetRoom_challengeFragment);
        previousButton.setOnClickListener(clickListener);

        view.findViewById(R.id.joinRoom_challengeFragment).setOnClickListener(clickListener);

        createRoomButton = view.findViewById(R.id.createRoom_challengeFragment);
        createRoomButton.setOnClickListener(clickListener);

        view.findViewById(R.id.joinMenu_challengeFragment).setOnClickListener(clickListener);

        view.findViewById(R.id.help_friendsMode).setOnClickListener(clickListener);


        // The mode is set before rooms load so the main-menu layout is visible; setMode needs
        // roomIdInput and both layouts, which are bound above.
        setMode(MODE_MAIN_MENU);
        loadBetRooms();
    }


    @Override
    public void onStart() {
        super.onStart();
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        resumed = false;
    }

    private void onButtonClick(View view){
        switch (view.getId()){
            case R.id.createRoom_challengeFragment:
                if(getContext() != null) {
                    onCreateRoomClicked();
                }
                break;

            case R.id.help_friendsMode:
                if(getContext() != null) {
                    showHelpDialog();
                }
                break;

            // MAIN MENU
            case R.id.previousBetRoom_challengeFragment:
                // Moves back only when the selected position is at least 1, so the selection never
                // goes below index 0 from this button.
                if(betRoomAdapter != null && betRoomAdapter.getSelectedPosition() - 1 > -1) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() - 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetRoomButtons();
                }
                break;

            case R.id.nextBetRoom_challengeFragment:
                // After each move updateBetRoomButtons re-evaluates which arrows are enabled and
                // whether the create button looks active for the new room.
                if(betRoomAdapter != null && betRoomAdapter.getItemCount() > 0) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() + 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetRoomButtons();
                }
                break;

            case R.id.joinMenu_challengeFragment:
                if(getContext() != null) {
                    setMode(MODE_JOIN);
                }
                break;

            // JOIN MODE
            case R.id.joinRoom_challengeFragment:
                // The keyboard is hidden first so the join layout is not left covered when a toast
                // or the next screen appears.
                if(getContext() != null && isAdded()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                    }
                    // A leading '#' and surrounding spaces are removed, so " #12345678 " becomes
                    // "12345678" before validation.
                    String enteredRoomId = roomIdInput.getText().toString().trim().replace("#", "");
                    if (enteredRoomId == null || enteredRoomId.isEmpty() || !isValidRoomId(enteredRoomId)) {
                        ToastManager.getInstance().showMessage("Please enter a valid room id", false);
                    } else {
                        joinRoom(enteredRoomId);
                    }
                }
                break;

            default:break;

        }
    }

    private void showHelpDialog(){
        if(getActivity() != null && getContext() != null) {
            dismissHelpDialog();
            helpDialog = new HelpDialog(getContext(), 1);
            helpDialog.show();
        }
    }

    private void dismissHelpDialog(){
        if(getContext() != null && helpDialog != null){
            if(helpDialog.isShowing()){
                helpDialog.dismiss();
            }
            helpDialog = null;
        }
    }

    /**
     * Accepts exactly 8 characters drawn from digits, underscore and whitespace; "12345678"
     * passes, while "1234567" (too short) and "1234567a" (a letter) fail.
     */
    public boolean isValidRoomId(String roomId){
        return roomId != null && roomId.length() == 8 &&  Pattern.matches("^[0-9_\\s]+$", roomId);
    }

    /**
     * A stored saved room takes precedence and opens the reuse dialog. Otherwise creation goes
     * ahead only when the selected room's getE() is no greater than getC() of the user stats, and
     * "Insufficient coins" is shown when that check fails or no stats exist.
     */
    private void onCreateRoomClicked(){
        // create room
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        long savedRoomFee = AppPreferences.getInstance().getSavedRoomFee();
        if(savedRoom != null && !savedRoom.isEmpty()){
            showSavedRoomDialog(savedRoom, savedRoomFee);
        } else {
            if (betRoomAdapter.getSelectedPosition() > -1) {
                if (AppPreferences.getInstance().getUserStats() != null && betRoomAdapter.getItemCount() > 0 && betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC()) {
                    sendCreateRoomRequest();
                } else {
                    ToastManager.getInstance().showMessage("Insufficient coins", false);
                }
            }
        }
    }

    /**
     * Builds an HTML message showing the room id and, when entryFee is positive, the fee formatted
     * by AppUtils.formatCompactNumber with spaces stripped; otherwise "Entry fee N/A" is shown.
     */
    private void showSavedRoomDialog(final String roomId, final long entryFee){
        if(getContext() != null) {
            dismissSavedRoomDialog();
            savedRoomDialog = new ExitDialog2(getContext(), 1);
            savedRoomDialog.setTitle(getString(R.string.savedRoomTitle));

            Spanned spanned = Html.fromHtml(getString(R.string.savedRoomMsg1) + "<br><font color='#f9c61d'>" + String.format("Room id : %1s", roomId) + "<br>" + (entryFee > 0 ? String.format(Locale.ENGLISH, "Entry fee : %1s coins", AppUtils.formatCompactNumber(entryFee, 10000L).replace(" ", "")) : "Entry fee N/A") + "</font><br><br>" + getString(R.string.savedRoomMsg2));
            savedRoomDialog.setMessage(spanned);

            savedRoomDialog.setYesText(getString(R.string.reuse));
            Animation emphasisAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
            savedRoomDialog.setYesAnimation(emphasisAnimation);
            savedRoomDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
            savedRoomDialog.setNoText(getString(R.string.createNew));
            savedRoomDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
            savedRoomDialog.setCloseVisible(true);
            savedRoomDialog.setListener(new ExitDialog2.ExitListener() {
                @Override
                public void onYesClicked() {
                    if (getContext() != null) {
                        dismissSavedRoomDialog();
                        joinRoom(roomId);
                    }
                }

                @Override
                public void onNoClicked() {
                    if(getContext() != null) {
                        dismissSavedRoomDialog();
                        if (betRoomAdapter.getSelectedPosition() > -1) {
                            if (AppPreferences.getInstance().getUserStats() != null && betRoomAdapter.getItemCount() > 0 && betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC()) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).loadSavedRoom();
                                }
                                sendCreateRoomRequest();
                            } else {
                                ToastManager.getInstance().showMessage("Insufficient coins", false);
                            }
                        }
                    }
                }

                @Override
                public void onCloseClicked() {
                    if(getContext() != null) {
                        dismissSavedRoomDialog();
                    }
                }
            });
            savedRoomDialog.show();
        }

    }

    private void dismissSavedRoomDialog(){
        if(savedRoomDialog != null){
            if(savedRoomDialog.isShowing()){
                savedRoomDialog.dismiss();
            }
            savedRoomDialog = null;
        }
    }

    /**
     * Goes through sendJoinRequest, so the added, visible and resumed checks apply to both typed
     * and saved room ids.
     */
    private void joinRoom(String roomId){
        sendJoinRequest(roomId);
    }

    /**
     * Does nothing unless the fragment is attached, added, visible and resumed, so a tap after
     * state has been saved is dropped silently.
     */
    private void sendJoinRequest(String roomId){
        if (getContext() != null && isAdded() && isVisible() && resumed) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("roomId", roomId);
                jsonObject.put("challenge_mode", true);
                // Join requests carry challenge_action 1, while sendCreateRoomRequest sends 0 with
                // the same challenge_mode flag.
                jsonObject.put("challenge_action", 1);
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", jsonObject.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the saved room and its fee and records the selected room's id as the last friends bet
     * id, which populateBetRooms later uses to preselect that room. Callers must ensure a valid
     * selected position, because getRoom is called with it twice.
     */
    private void sendCreateRoomRequest() {
        // CREATE ROOM
        if (getContext() != null && isAdded() && isVisible() && resumed) {
            AppPreferences.getInstance().setSavedRoom(null);
            AppPreferences.getInstance().setSavedRoomFee(-1L);
            AppPreferences.getInstance().setLastFriendsBetId(betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lobbyName", "lobby4");
                // The betRoom field carries a freshly constructed BetRoom serialized by Gson; the
                // chosen room is identified separately by betRoomId.
                jsonObject.put("betRoom", new Gson().toJson( new BetRoom()));
                jsonObject.put("betRoomId", betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                jsonObject.put("challenge_mode", true);
                jsonObject.put("challenge_action", 0);

                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", jsonObject.toString());

            } catch (JSONException e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Hides both layouts first so exactly one ends up visible. Needs a non-null context, because
     * getContext() is dereferenced without a check.
     */
    private void setMode(int mode){

        joinLayout.setVisibility(View.GONE);
        mainMenuLayout.setVisibility(View.GONE);

        this.mode = mode;

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (mode){
            case MODE_JOIN:
                joinLayout.setVisibility(View.VISIBLE);
                // Focusability is set explicitly before requestFocus so the input can take focus
                // and the soft keyboard can be shown for it.
                roomIdInput.setFocusable(true);
                roomIdInput.setFocusableInTouchMode(true);
                roomIdInput.requestFocus();
                if (imm != null) {
                    imm.showSoftInput(roomIdInput, InputMethodManager.SHOW_IMPLICIT);
                }
                break;

            case MODE_MAIN_MENU:
            default:
                if (imm != null) {
                    imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                }
                mainMenuLayout.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Uses cached ranked entries when both the cached rooms and getRankedEntries(true, 2) are
     * non-null; otherwise it falls back to fetching.
     */
    private void loadBetRooms(){
        if(AppPreferences.getInstance().getBetRooms() != null){
            List<BetRoom> rankedEntries = AppUtils.getRankedEntries(true, 2);
            if (rankedEntries != null) {
                populateBetRooms(rankedEntries);
            } else {
                fetchBetRooms();
            }
        } else {
            fetchBetRooms();
        }
    }

    /**
     * The cache condition is re-checked here so a direct call never starts a redundant load.
     */
    private void fetchBetRooms(){
        // Fetches when no rooms are cached or when the cached rooms give no ranked entries.
        if(AppPreferences.getInstance().getBetRooms() == null || AppUtils.getRankedEntries(true, 2) == null) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showProgress("Please Wait", true);
                ((MainActivity) getActivity()).loadRoomList(new ResultCallback() {
                    @Override
                    public void onResult(Map<String, Object> data) {
                        if (getContext() != null && data != null) {
                            List<BetRoom> rankedEntries = AppUtils.getRankedEntries(true, 2);
                            if (rankedEntries != null) {
                                populateBetRooms(rankedEntries);
                            }
                        }
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Preselects the room whose id equals the last friends bet id, or index 0 if none matches. For
     * example, with a stored id of 7 and rooms with ids 3, 7, 9, the selected index is 1. An index
     * not below the item count is reset to 0.
     */
    private void populateBetRooms(List<BetRoom> rooms){
        betRoomList.setVisibility(View.VISIBLE);
        betRoomAdapter.setRooms(rooms);
        int scrollPosition;

        int betRoomId = AppPreferences.getInstance().getLastFriendsBetId();
        int lastBetId = AppPreferences.getInstance().getLastFriendsBetId();
        scrollPosition = betRoomId;
        if (lastBetId > 0) {
            scrollPosition = 0;
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).getId() == lastBetId) {
                    scrollPosition = i;
                    break;
                }
            }
        }

        int selectedPosition = betRoomAdapter.getItemCount() > scrollPosition ? scrollPosition : 0;
        betRoomAdapter.setSelectedPosition(selectedPosition);
        updateBetRoomButtons();
        betRoomList.scrollToPosition(selectedPosition);
    }

    /**
     * Closes both dialogs; it is public so the hosting activity can call it.
     */
    public void dismissDialogs(){
        dismissSavedRoomDialog();
        dismissHelpDialog();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored once the fragment is detached or the clicked view is not visible.
            if(getContext() == null || v.getVisibility() != View.VISIBLE) return;

            onButtonClick(v);
        }
    };

    /**
     * Disables and greys out the previous arrow at index 0 and the next arrow at the last index.
     * The create button is styled active only when the selection is within range and affordable by
     * the getE()/getC() comparison.
     */
    private void updateBetRoomButtons(){

        if(getContext() != null) {
            if (betRoomAdapter.getSelectedPosition() <= 0) {
                previousButton.setEnabled(false);
                previousButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_inactive_bet_change_button_bg));
            } else {
                previousButton.setEnabled(true);
                previousButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.left_bet_change_button_bg));
            }

            if (betRoomAdapter.getSelectedPosition() >= betRoomAdapter.getItemCount() - 1) {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_inactive_bet_change_button_bg));
            } else {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.right_bet_change_button_bg));
            }

            if ((betRoomAdapter.getSelectedPosition() >= 0 && betRoomAdapter.getSelectedPosition() <= betRoomAdapter.getItemCount() - 1) && (AppPreferences.getInstance().getUserStats() != null && betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC())) {
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                // The emphasis animation is started only when none is attached, so repeated
                // updates do not restart it.
                if (createRoomButton.getAnimation() == null) {
                    Animation emphasisAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
                    createRoomButton.startAnimation(emphasisAnimation);
                }
            } else {
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.inactive_button_bg));
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
                createRoomButton.clearAnimation();
            }
        }
    }

    /**
     * Called from outside for back navigation: join mode returns to the main menu, and any other
     * mode pops this fragment off the back stack.
     */
    public void goBack(){
        if(getContext() != null) {
            if (mode == MODE_JOIN) {
                setMode(MODE_MAIN_MENU);
            } else {
                if(getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }
}
