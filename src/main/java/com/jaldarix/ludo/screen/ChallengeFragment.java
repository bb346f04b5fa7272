/*
 * Runs a screen for playing with friends. Its main menu has a horizontal selector of bet rooms and
 * a create button, and its join panel takes an eight-character room id. Creating or joining builds
 * a JSON string with the room id or bet room id, challenge_mode, challenge_action (0 to create, 1
 * to join) and audio_state, then asks FragmentNavigator to open screen 4. When the audio toggle is
 * on (audioState 1), both paths first go through launchRoom, which may ask for Facebook login and
 * refreshes the account before going on. Bet rooms come from data cached in AppPreferences or are
 * fetched through MainActivity, and the selected position drives the arrow buttons and the look of
 * the create button.
 */
package com.jaldarix.ludo.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.SmallBetAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.WhatsNewWebDialog;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TouchInterceptor;
import com.jaldarix.ludo.util.TypefaceCache;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeFragment extends Fragment {
    /**
     * Argument key whose string value is the JSON parsed in onViewCreated.
     */
    private static final String KEY_TYPE = "data";
    /**
     * Fallback lobby name when the arguments carry none; startBetRoom always sends this value as
     * lobbyName.
     */
    private static final String LOBBY4 = "lobby4";
    /**
     * Matches text made only of digits, underscores and whitespace; isValidRoomId adds the
     * exact-length check.
     */
    private static final String REGEX = "^[0-9_\\s]+$";


    private ConstraintLayout joinLayout;
    private ConstraintLayout mainMenuLayout;
    private EditText roomIdInput;
    /**
     * True from onViewCreated and onResume, false once onSaveInstanceState runs; every method that
     * navigates away or sends a join or bet-room request refuses to run while it is false.
     */
    private boolean isActive;
    /**
     * 2 shows the join panel, any other value the main menu; handleBack reads it to step back from
     * the join panel before leaving the screen.
     */
    private int screenMode;
    /**
     * lobbyName and challengeMode are filled from the argument JSON in onViewCreated, defaulting
     * to LOBBY4 and false.
     */
    private String lobbyName;
    private View nextButton, previousButton;
    private RecyclerView betRoomList;
    private SmallBetAdapter betRoomAdapter;
    private boolean challengeMode;
    /**
     * 1 when the audio toggle is on, otherwise 0; it is sent as audio_state and decides whether
     * create and join go through launchRoom first.
     */
    private int audioState;
    /**
     * Makes refreshAudioToggle ask VoiceChatPrefs only on its first call; later calls treat voice
     * chat as enabled.
     */
    private boolean audioStateLoaded;
    private View audioChatParent;
    private ImageView audioSelector;
    /**
     * Set only by visibilityListener; ensureCoins opens the reward timeline only while this is
     * true.
     */
    private boolean isActivityVisible;
    private Button createRoomButton;
    /**
     * Each dialog field is nulled by its dismiss method, so a dismiss on an already closed dialog
     * does nothing.
     */
    private ExitDialog savedRoomDialog;
    private WhatsNewWebDialog waitDialog;
    private ExitDialog loginDialog;

    public ChallengeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_challenge_room, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isActive = true;

        // A JSON parse failure is only logged, leaving lobbyName null and challengeMode false.
        String data = getArguments().getString(KEY_TYPE);
        try {
            JSONObject dataObject = new JSONObject(data);
            lobbyName = dataObject.optString("lobbyName", LOBBY4);
            challengeMode = dataObject.optBoolean("challenge_mode", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        roomIdInput = (EditText) view.findViewById(R.id.enterRoomId_challengeFragment);
        TypefaceCache.getInstance().applyTypeface(roomIdInput, getString(R.string.regularFont));
        joinLayout = (ConstraintLayout) view.findViewById(R.id.joinParent_challengeFragment);
        mainMenuLayout = (ConstraintLayout) view.findViewById(R.id.mainMenuParent_challengeFragment);
        betRoomList = (RecyclerView) view.findViewById(R.id.betRoomOption_challengeFragment);
        // Horizontal list; LinearSnapHelper below makes a fling settle on a single item instead of
        // stopping between two.
        betRoomList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        betRoomAdapter = new SmallBetAdapter(getContext(), new ArrayList<Player>());
        betRoomList.setAdapter(betRoomAdapter);

        new android.support.v7.widget.LinearSnapHelper().attachToRecyclerView(betRoomList);
        betRoomList.addOnItemTouchListener(new TouchInterceptor());

        audioChatParent = view.findViewById(R.id.audioChatParent);
        // Hidden first and shown below only when the activity reports isFeatureEnabled, so it
        // stays hidden if there is no activity.
        audioChatParent.setVisibility(View.GONE);
        audioSelector = (ImageView) view.findViewById(R.id.audioSelectorImage);

        nextButton = view.findViewById(R.id.nextBetRoom_challengeFragment);
        nextButton.setOnClickListener(clickListener);
        previousButton = view.findViewById(R.id.previousBetRoom_challengeFragment);
        previousButton.setOnClickListener(clickListener);

        view.findViewById(R.id.joinRoom_challengeFragment).setOnClickListener(clickListener);
        createRoomButton = (Button) view.findViewById(R.id.createRoom_challengeFragment);
        createRoomButton.setOnClickListener(clickListener);
        view.findViewById(R.id.joinMenu_challengeFragment).setOnClickListener(clickListener);
        view.findViewById(R.id.help_friendsMode).setOnClickListener(clickListener);
        audioSelector.setOnClickListener(clickListener);


        // Must run after all view lookups, because setScreenMode touches joinLayout,
        // mainMenuLayout and roomIdInput and needs a non-null context.
        setScreenMode(1);
        // Either fills the list at once from cached rooms or starts a fetch that fills it later.
        loadBetRooms();

        if(getActivity() != null) {
            if(((MainActivity)getActivity()).isFeatureEnabled()) {
                audioChatParent.setVisibility(View.VISIBLE);
            }
            else {
                audioChatParent.setVisibility(View.GONE);
            }
        }
        // Runs after audioSelector is found and sets audioState before any click can read it.
        refreshAudioToggle();

        // Registers visibilityListener so isActivityVisible can change; the navigation methods
        // pass nulls here before leaving the screen.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).setAdListeners(visibilityListener, null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getActivity() != null) {
            ((MainActivity) getActivity()).onGameStarted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isActive = false;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // Clicks are dropped when the fragment is detached or the clicked view is not visible,
            // for example a button inside the hidden panel.
            if (getContext() != null && view.getVisibility() == View.VISIBLE) {
                handleClick(view);
            }
        }
    };

    private void handleClick(View view) {

        switch (view.getId()) {
            // Only a non-empty list is checked here; updateBetButtons disables this button at the
            // last item, and a disabled view receives no clicks.
            case R.id.nextBetRoom_challengeFragment: {
                if (betRoomAdapter != null && betRoomAdapter.getItemCount() > 0) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() + 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetButtons();
                }
                break;
            }

            case R.id.previousBetRoom_challengeFragment: {
                // Goes back only from position 1 or later; at position 0 the condition 0 - 1 > -1
                // fails and nothing changes.
                if (betRoomAdapter != null && betRoomAdapter.getSelectedPosition() - 1 > -1) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() - 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetButtons();
                }
                break;
            }

            case R.id.joinMenu_challengeFragment: {
                if (getContext() != null) {
                    setScreenMode(2);
                }
                break;
            }

            case R.id.createRoom_challengeFragment: {

                if (getContext() != null) {
                    // With audio on, creating goes through launchRoom with fee 0, which handles
                    // login and an account refresh before calling createOrJoinRoom.
                    if(audioState == 1) {
                        launchRoom(true, null, audioState, 0);
                    }
                    else {
                        createOrJoinRoom();
                    }
                }
                break;
            }

            case R.id.joinRoom_challengeFragment: {
                if (getContext() != null && isAdded()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                    }

                    // Trims the ends and removes every '#', so "#12345678" becomes "12345678"
                    // before it is validated.
                    String room = roomIdInput.getText().toString().trim().replace("#", "");
                    if (room != null && !room.isEmpty() && isValidRoomId(room)) {
                        // With audio on, joining goes through launchRoom, which may ask for login
                        // and then calls joinRoom with the same id.
                        if(audioState == 1) {
                            launchRoom(false, room, audioState, 0);
                        }
                        else {
                            joinRoom(room);
                        }
                    } else {
                        ToastManager.getInstance().showMessage(getString(R.string.enterValidRoomId), false);
                    }
                }
                break;
            }

            case R.id.help_friendsMode: {
                if (getContext() != null) {
                    showWaitDialog();
                }
                break;
            }

            case R.id.audioSelectorImage: {
                // Flips the stored preference; refreshAudioToggle then recomputes audioState and
                // the icon from it.
                AppPreferences.getInstance().setAudioPermissionGranted(!AppPreferences.getInstance().isAudioPermissionGranted());
                refreshAudioToggle();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Any earlier wait dialog is dismissed first, so only one is held in waitDialog; cancelling
     * clears the field, and any exception is logged instead of thrown.
     */
    private void showWaitDialog() {
        try {
            if(getActivity() != null && getContext() != null) {
                dismissWaitDialog();
                waitDialog = new WhatsNewWebDialog(getContext(), 1);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissWaitDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                waitDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other dismiss methods, this one does nothing while detached, leaving waitDialog
     * set.
     */
    private void dismissWaitDialog() {
        if(getContext() != null) {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }

                waitDialog = null;
            }
        }
    }

    /**
     * Needs exactly eight characters from REGEX: "12345678" passes, while "1234 5678" (nine
     * characters) and "1234567a" fail.
     */
    public boolean isValidRoomId(String room) {
        return room != null && room.length() == 8 && Pattern.matches(REGEX, room);
    }

    /**
     * A saved room takes priority and only opens the reuse dialog; with no saved room and no
     * selection (position -1) nothing happens.
     */
    private void createOrJoinRoom() {
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        long fee = AppPreferences.getInstance().getSavedRoomFee();

        if(savedRoom != null && !savedRoom.isEmpty()) {
            showSavedRoomDialog(savedRoom, fee);
        }
        else if(betRoomAdapter.getSelectedPosition() > -1) {
            // Needs stored user stats, a non-empty list and the selected room's getE() no greater
            // than the account's getC(); for example getE 500 against getC 300 goes to
            // showNoCoins.
            boolean isCoin = (AppPreferences.getInstance().getUserStats() != null && betRoomAdapter.getItemCount() > 0 && (betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC()));

            if(isCoin) {
                startBetRoom();
            }
            else {
                showNoCoins();
            }
        }
    }

    /**
     * Both answers clear the dialog first: Yes joins the saved room, and No repeats the coin check
     * from createOrJoinRoom, clearing the saved room through the activity before a new bet room
     * starts.
     */
    private void showSavedRoomDialog(final String roomId, long entryFee) {
        try {
            if (getContext() != null) {
                dismissSavedRoomDialog();
                savedRoomDialog = new ExitDialog(getContext(), 1);
                savedRoomDialog.setTitle(getString(R.string.savedRoomTitle));

                // The room id and fee are shown in a highlighted font; a fee of 0 or less, such as
                // the -1 that startBetRoom stores, prints "Entry fee N/A", and the compact number
                // has its spaces removed.
                Spanned spanned = Html.fromHtml(getString(R.string.savedRoomMsg1) + "<br>" +
                        "<font color='#f9c61d'>" + String.format("Room id : %1s", roomId) + "<br>" +
                        (entryFee > 0 ? String.format(Locale.ENGLISH, "Entry fee : %1s coins", LudoUtils.formatCompactNumber(entryFee, 10000L).replace(" ", "")) : "Entry fee N/A") +
                        "</font><br><br>" +
                        getString(R.string.savedRoomMsg2));

                savedRoomDialog.setMessage(spanned);

                savedRoomDialog.setYesText(getString(R.string.reuse));
                savedRoomDialog.setYesAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
                savedRoomDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                savedRoomDialog.setNoText(getString(R.string.createNew));
                savedRoomDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));

                // Closing by the close button or by cancelling only clears the dialog; nothing is
                // started.
                savedRoomDialog.setCloseVisible(true);
                savedRoomDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        if (getContext() != null) {
                            dismissSavedRoomDialog();
                            joinRoom(roomId);
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissSavedRoomDialog();

                            if(betRoomAdapter.getSelectedPosition() > -1) {
                                boolean isCoin = (AppPreferences.getInstance().getUserStats() != null && betRoomAdapter.getItemCount() > 0 && (betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC()));

                                if(isCoin) {
                                    if(getActivity() != null) {
                                        ((MainActivity) getActivity()).clearSavedRoom();
                                    }
                                    startBetRoom();
                                }
                                else {
                                    showNoCoins();
                                }
                            }
                        }
                    }

                    public void onDismiss() {
                        if (getContext() != null) {
                            dismissSavedRoomDialog();
                        }
                    }
                });

                savedRoomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissSavedRoomDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                savedRoomDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field after dismiss lets the next show create a new dialog and makes repeated
     * dismiss calls harmless.
     */
    private void dismissSavedRoomDialog() {
        if (savedRoomDialog != null) {
            if (savedRoomDialog.isShowing()) {
                savedRoomDialog.dismiss();
            }

            savedRoomDialog = null;
        }
    }

    private void joinRoom(String room) {
        sendJoinRequest(room);
    }

    /**
     * Runs only while attached, visible and active; otherwise the join request is silently dropped
     * with no message.
     */
    private void sendJoinRequest(String room) {
        if (getContext() != null && isAdded() && isVisible() && isActive) {
            JSONObject jsonObject1 = new JSONObject();
            try {
                jsonObject1.put("roomId", room);
                jsonObject1.put("challenge_mode", true);
                jsonObject1.put("challenge_action", 1);
                jsonObject1.put("audio_state", audioState);

                // Null listeners are passed to the activity before leaving, and screen 4 is opened
                // under the tag "multiPlayerScreen" with challenge_action 1.
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", jsonObject1.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the saved room (null id, fee -1) and stores the selected room's id so showBetRooms
     * selects it again next time; challenge_action 0 marks creation.
     */
    private void startBetRoom() {
        if (getContext() != null && isAdded() && isVisible() && isActive) {
            AppPreferences.getInstance().setSavedRoom(null);
            AppPreferences.getInstance().setSavedRoomFee(-1L);
            AppPreferences.getInstance().setLastFriendsBetId(betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
            JSONObject jsonObject1 = new JSONObject();
            try {
                jsonObject1.put("lobbyName", LOBBY4);
                // betRoom carries a serialized new Player, while the chosen room is identified
                // only by betRoomId.
                jsonObject1.put("betRoom", new Gson().toJson(new Player()));
                jsonObject1.put("betRoomId", betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                jsonObject1.put("challenge_mode", true);
                jsonObject1.put("audio_state", audioState);
                jsonObject1.put("challenge_action", 0);

                if(getActivity() != null) {
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", jsonObject1.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both panels are hidden first so exactly one is visible afterwards; any mode other than 2
     * shows the main menu and closes the keyboard.
     */
    private void setScreenMode(int mode) {
        joinLayout.setVisibility(View.GONE);
        mainMenuLayout.setVisibility(View.GONE);

        screenMode = mode;
        // getContext() must be non-null here, so callers check it before switching modes.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (screenMode) {
            case 2:
                joinLayout.setVisibility(View.VISIBLE);
                // The input is made focusable before requestFocus, and the keyboard is then asked
                // to open implicitly for it.
                roomIdInput.setFocusable(true);
                roomIdInput.setFocusableInTouchMode(true);
                roomIdInput.requestFocus();
                if (imm != null) {
                    imm.showSoftInput(roomIdInput, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case 1:
            default:
                if (imm != null) {
                    imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                }
                mainMenuLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private StateListener visibilityListener = new StateListener() {
        @Override
        public void onResume() {
        }

        // Registered through setAdListeners, so AdManager calls onPause when a rewarded video is
        // loaded and onStop when none is: isActivityVisible is true while a video is ready, as
        // interactionEnabled in TeamUpRoomFragment. onResume and onStart leave it unchanged.
        @Override
        public void onPause() {
            // The flag is changed only while attached, so a late callback after the fragment
            // leaves has no effect.
            if (getContext() != null && isAdded()) {
                isActivityVisible = true;
            }
        }

        @Override
        public void onStop() {
            if (getContext() != null && isAdded()) {
                isActivityVisible = false;
            }
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * Shows the list at once when preferences hold bet rooms and LudoUtils.getScoreEntries(true,
     * 2) returns a list; otherwise it asks for a fetch.
     */
    private void loadBetRooms() {
        if (AppPreferences.getInstance().getBetRooms() != null) {
            List<Player> players = LudoUtils.getScoreEntries(true, 2);
            if (players != null) {
                showBetRooms(players);
            } else {
                requestBetRooms();
            }
        } else {
            requestBetRooms();
        }
    }

    private void requestBetRooms() {
        // A fetch starts only when preferences hold no bet rooms; if rooms are cached but no list
        // could be built, this does nothing.
        if (AppPreferences.getInstance().getBetRooms() == null && getActivity() != null) {
            ((MainActivity) getActivity()).showProgressDialog("Please Wait", true);

            ((MainActivity) getActivity()).fetchRoom(new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> betRoom) {
                    // The progress dialog is dismissed whether or not a list could be built, so a
                    // failed load only leaves the list empty.
                    if (getContext() != null && betRoom != null) {
                        List<Player> players = LudoUtils.getScoreEntries(true, 2);
                        if (players != null) {
                            showBetRooms(players);
                        }
                    }

                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }

                }
            });
        }
    }

    /**
     * Selection goes to the index of the room whose id matches the last used bet id; for ids [10,
     * 20, 50] and last id 20 that is position 1, and for last id 99 it falls back to 0.
     */
    private void showBetRooms(List<Player> scores) {
        betRoomList.setVisibility(View.VISIBLE);
        betRoomAdapter.setRooms(scores);

        int preferredBet = AppPreferences.getInstance().getLastFriendsBetId();
        int lastBet = AppPreferences.getInstance().getLastFriendsBetId();
        int selectedPos = preferredBet;
        if (lastBet > 0) {
            // Select the position of the last used bet room, or the first one if it is gone
            selectedPos = 0;
            for (int i = 0; i < scores.size(); i++) {
                if (scores.get(i).getId() == lastBet) {
                    selectedPos = i;
                    break;
                }
            }
        }

        // Catches positions past the end, such as 0 in an empty list, and resets them to 0.
        if (betRoomAdapter.getItemCount() <= selectedPos) {
            selectedPos = 0;
        }

        betRoomAdapter.setSelectedPosition(selectedPos);
        updateBetButtons();
        // The jump is immediate, so the list does not animate through the earlier items on load.
        betRoomList.scrollToPosition(selectedPos);
    }

    /**
     * Closes the saved-room and wait dialogs; the login dialog is closed only by its own handlers.
     */
    public void dismissDialogs() {

        dismissSavedRoomDialog();
        dismissWaitDialog();
    }

    /**
     * For three rooms, position 0 disables previous, position 2 disables next, and position 1
     * enables both.
     */
    private void updateBetButtons() {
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

            // The create button looks active only for an in-range selection whose getE() is no
            // greater than the account's getC(); this matches the check createOrJoinRoom makes
            // before starting a room.
            if (betRoomAdapter.getSelectedPosition() >= 0 && betRoomAdapter.getSelectedPosition() <= betRoomAdapter.getItemCount()-1
                    && AppPreferences.getInstance().getUserStats() != null
                    && betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() <= AppPreferences.getInstance().getUserStats().getC()) {
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                // The emphasis animation starts only when none is attached, so repeated updates do
                // not restart it; clearAnimation in the else branch lets it start again on the
                // next activation.
                if(createRoomButton.getAnimation() == null) {
                    createRoomButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis));
                }
            } else {
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.inactive_button_bg));
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
                createRoomButton.clearAnimation();
            }
        }
    }

    public void handleBack() {
        if(getContext() != null) {
            // Back first leaves the join panel for the main menu; only from the menu does it pop
            // the back stack.
            if (screenMode == 2) {
                setScreenMode(1);
            } else {
                // Pops only while active and while FragmentNavigator allows commits, then opens
                // the home screen (screen 1) when no fragment tagged "home" is found.
                if (getActivity() != null && isActive && FragmentNavigator.getInstance().getCanCommit()) {
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                    getActivity().getSupportFragmentManager().popBackStack();
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("home") == null) {
                        FragmentNavigator.getInstance().showScreen(getActivity(), 1, true,
                                "home", null);
                    }
                }
            }
        }
    }

    /**
     * The callback gets onLoggedIn through requestFacebookLogin, or onSkipped on "PLAY AS GUEST"
     * or dismiss; cancelling only clears the dialog and calls neither.
     */
    public void showLoginDialog(final HomeFragment.AuthCallback callback) {
        try {
            if (getContext() != null) {
                // A new dialog replaces the field without dismissing an earlier one first.
                loginDialog = new ExitDialog(getContext(), 1);
                loginDialog.setTitle("Login to Facebook");
                loginDialog.setMessage((CharSequence) "For audio chat, Facebook login is required.");

                loginDialog.setYesText("LOGIN");
                loginDialog.setNoText("PLAY AS GUEST");
                loginDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                loginDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));

                loginDialog.setCloseVisible(true);
                loginDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissLoginDialog();
                        requestFacebookLogin(callback);
                    }

                    @Override
                    public void onNo() {
                        dismissLoginDialog();
                        if(callback != null) {
                            callback.onSkipped();
                        }
                    }

                    public void onDismiss() {
                        dismissLoginDialog();
                        if(callback != null) {
                            callback.onSkipped();
                        }
                    }
                });

                loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissLoginDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                loginDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoginDialog() {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }

            loginDialog = null;
        }
    }

    /**
     * The activity keeps this profile callback: a loaded profile reports onLoggedIn and no profile
     * reports onSkipped, then login starts with the public_profile and user_friends permissions.
     */
    private void requestFacebookLogin(final HomeFragment.AuthCallback callback) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoginCallback(new ProfileCallback() {
                @Override
                public void onProfileLoaded(PlayerProfile profile) {
                    if(callback != null) {
                        callback.onLoggedIn();
                    }
                }

                @Override
                public void onNoProfile() {
                    if(callback != null) {
                        callback.onSkipped();
                    }
                }
            });
            ((MainActivity) getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * An auth state of 5 counts as logged in; any other state shows the login dialog before the
     * room action runs.
     */
    private void launchRoom(final boolean isCreate, final String room, final int audioMode, final long fee) {
        if(getActivity() != null) {
            boolean isAuthenticated = (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) == 5) ? true : false;
            if(!isAuthenticated) {
                showLoginDialog(new HomeFragment.AuthCallback() {
                    @Override
                    public void onLoggedIn() {
                        // After a login the account is refreshed, and the room action runs whether
                        // the refresh succeeds or fails.
                        if(getContext() != null && getActivity() != null) {
                            ((MainActivity) getActivity()).refreshAccount(new LifecycleCallback() {
                                @Override
                                public void onReady() {
                                    if(getContext() != null) {
                                        if (isCreate) {
                                            createOrJoinRoom();
                                        } else {
                                            joinRoom(room);
                                        }
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    if(getContext() != null) {
                                        if (isCreate) {
                                            createOrJoinRoom();
                                        } else {
                                            joinRoom(room);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSkipped() {
                        if(getContext() != null) {
                            Account account = AppPreferences.getInstance().getUserStats();
                            if (isCreate) {
                                // Creation needs stored stats with fee no greater than getC();
                                // both callers pass fee 0, and createOrJoinRoom checks the
                                // selected room's cost again.
                                if (account != null && fee <= account.getC()) {
                                    createOrJoinRoom();
                                }
                            } else {
                                joinRoom(room);
                            }
                        }
                    }
                });
            }
            else {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).refreshAccount(new LifecycleCallback() {
                        @Override
                        public void onReady() {
                            if (getContext() != null) {
                                Account account = AppPreferences.getInstance().getUserStats();
                                if (isCreate) {
                                    if (account != null && fee <= account.getC()) {
                                        createOrJoinRoom();
                                    }
                                } else {
                                    joinRoom(room);
                                }
                            }
                        }

                        @Override
                        public void onFailed() {
                            if(getContext() != null) {
                                Account account = AppPreferences.getInstance().getUserStats();
                                if (isCreate) {
                                    if (account != null && fee <= account.getC()) {
                                        createOrJoinRoom();
                                    }
                                } else {
                                    joinRoom(room);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void refreshAudioToggle() {
        Account account = AppPreferences.getInstance().getUserStats();
        // One-time auto-enable: when the account's getM().getP() is above 0 and the auto-on flag
        // is still set, audio is granted and the flag cleared, so a later manual toggle-off stays
        // off.
        if (account != null && account.getM() != null && account.getM().getP() > 0 && AppPreferences.getInstance().isAutoOnAudioPermission()) {
            AppPreferences.getInstance().setAudioPermissionGranted(true);
            AppPreferences.getInstance().disableAutoOnAudioPermission();
        }
        boolean enabled = true;

        // Only query the voice chat state the first time
        if (!audioStateLoaded) {
            enabled = VoiceChatPrefs.isVoiceChatEnabled();
            audioStateLoaded = true;
        }


        // Both the stored grant and the voice chat state must hold for audioState 1; for example a
        // grant with voice chat disabled on the first call gives 0.
        if (AppPreferences.getInstance().isAudioPermissionGranted() && enabled) {
            audioSelector.setImageResource(R.drawable.p_count_selected);
            audioState = 1;
        } else {
            audioSelector.setImageResource(R.drawable.p_count_normal);
            audioState = 0;
        }
    }

    /**
     * The no-coins message shows only when ensureCoins returns false, which happens only when the
     * reward branch is taken without an activity.
     */
    private void showNoCoins() {
        if (!ensureCoins()) {
            ToastManager.getInstance().showMessage(getString(R.string.noCoins), false);
        }
    }

    private boolean ensureCoins() {
        boolean exposed = false;
        // With ads ready and rewards left, the user is sent to the reward timeline; otherwise
        // requestCoinTopUp runs, and both branches show coinSourceMsg and return true.
        if (isActivityVisible && (LudoUtils.getAvailableRewardAds() > 0)) {
            if (getActivity() != null) {
                openRewardTimeline();
                ToastManager.getInstance().showMessage(getString(R.string.coinSourceMsg), false);
                exposed = true;
            }
        } else {
            requestCoinTopUp(0);
            ToastManager.getInstance().showMessage(getString(R.string.coinSourceMsg), false);
            exposed = true;
        }
        return exposed;
    }

    private void requestCoinTopUp(int mode) {
        try {
            // The update dialog appears only when the activity reports the app as blocked; any
            // exception is logged.
            if (getActivity() != null && ((MainActivity) getActivity()).isAppBlocked()) {
                ((MainActivity) getActivity()).showUpdateDialog(mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openRewardTimeline() {
        try {
            // Opens screen 16 under the tag "rTimeline" only while attached, active and allowed to
            // commit; exceptions are swallowed without logging.
            if (getContext() != null && isAdded() && isActive && FragmentNavigator.getInstance().getCanCommit()) {
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 16, true, "rTimeline", null);
            }
        } catch (Exception e) {
        }
    }
}
