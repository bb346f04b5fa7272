/*
 * Runs the team-up screen, where the user either creates a room at a chosen bet level or joins an
 * existing room by typing its 8-character id. Bet levels come from cached data or a fetch through
 * MainActivity and fill a horizontal snapping list. The previous and next buttons step through
 * that list, and updateBetButtons keeps them and the create button in step with the selection and
 * the user's coins. Creating or joining builds a JSON payload and hands it to FragmentNavigator to
 * open the multiplayer screen. A stored saved room is offered for reuse before a new one is
 * created, and a join with audio on first goes through a login prompt and an audio permission
 * request. Too few coins leads to the shop or the timeline screen, and the isActive flag stops any
 * navigation after the state has been saved.
 */
package com.jaldarix.ludo.screen;

import android.app.Activity;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.jaldarix.ludo.shop.ShopDialog;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AnalyticsLogger;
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

// team-up screen: create a room with the selected bet or join one by room id

public class TeamUpRoomFragment extends Fragment {

    /**
     * Container of the audio selector; it is set to GONE as soon as the view is created.
     */
    private View audioChatParent;
    private ImageView audioSelector;
    /**
     * False until updateAudioSelector has run once; the first run reads VoiceChatPrefs, and every
     * later run treats voice chat as enabled.
     */
    private boolean audioChecked;
    /**
     * 1 when the audio selector is on, 0 otherwise. Only updateAudioSelector sets it, and that
     * runs only on a selector click, so it stays 0 until then. It is sent as audio_state, and the
     * join button takes the login and permission path only when it is 1.
     */
    private int audioState;
    private ConstraintLayout mainMenuLayout;
    private ConstraintLayout joinLayout;
    private RecyclerView betRoomList;
    private EditText roomIdInput;
    private View nextButton;
    private View previousButton;
    private Button createRoomButton;
    private ExitDialog savedRoomDialog;
    private ExitDialog loginDialog;
    private WhatsNewWebDialog teamUpDialog;
    private ShopDialog shopDialog;
    private SmallBetAdapter betRoomAdapter;
    /**
     * 1 while the main menu shows, 2 while the room id input shows; handleBackPress reads it to
     * choose between leaving the input and leaving the screen.
     */
    private int currentMode;
    /**
     * True from view creation or onResume until onSaveInstanceState. Navigation, the shop and back
     * stack pops are started only while it is true, because fragment transactions committed after
     * the state is saved throw IllegalStateException.
     */
    private boolean isActive;
    /**
     * Written only by visibilityListener: false on its onStop, true on its onPause. handleLowCoins
     * picks the timeline over the shop only while it is true.
     */
    private boolean interactionEnabled;
    private boolean challengeMode;
    private String lobbyName;


    /**
     * Inflates without attaching to the container; the fragment manager adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teamup_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isActive = true;
        // The data argument must be a JSON string. If parsing fails, the exception is only
        // printed, leaving lobbyName null and challengeMode false; a missing lobbyName key gives
        // lobby4.
        String params = getArguments().getString("data");
        try {
            JSONObject data = new JSONObject(params);
            lobbyName = data.optString("lobbyName", "lobby4");
            challengeMode = data.optBoolean("challenge_mode", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        roomIdInput = view.findViewById(R.id.enterRoomId_challengeFragment);
        TypefaceCache.getInstance().applyTypeface(roomIdInput, getString(R.string.regularFont));
        joinLayout = view.findViewById(R.id.joinParent_challengeFragment);
        mainMenuLayout = view.findViewById(R.id.mainMenuParent_challengeFragment);
        betRoomList = view.findViewById(R.id.betRoomOption_challengeFragment);
        // Horizontal list; the LinearSnapHelper attached below makes each fling settle on a single
        // bet item.
        betRoomList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Starts with an empty list; populateBetRooms fills it once bet data is available, either
        // at once from the cache or later from the fetch callback.
        betRoomAdapter = new SmallBetAdapter(getContext(), new ArrayList<Player>());
        betRoomList.setAdapter(betRoomAdapter);
        new android.support.v7.widget.LinearSnapHelper().attachToRecyclerView(betRoomList);
        betRoomList.addOnItemTouchListener(new TouchInterceptor());
        audioChatParent = view.findViewById(R.id.audioChatParent);
        audioChatParent.setVisibility(View.GONE);
        audioSelector = view.findViewById(R.id.audioSelectorImage);
        nextButton = view.findViewById(R.id.nextBetRoom_challengeFragment);
        nextButton.setOnClickListener(clickListener);
        previousButton = view.findViewById(R.id.previousBetRoom_challengeFragment);
        previousButton.setOnClickListener(clickListener);
        View joinButton = view.findViewById(R.id.joinRoom_challengeFragment);
        joinButton.setOnClickListener(clickListener);
        createRoomButton = view.findViewById(R.id.createRoom_challengeFragment);
        createRoomButton.setOnClickListener(clickListener);
        View joinMenuButton = view.findViewById(R.id.joinMenu_challengeFragment);
        joinMenuButton.setOnClickListener(clickListener);
        View helpButton = view.findViewById(R.id.help_friendsMode);
        helpButton.setOnClickListener(clickListener);
        audioSelector.setOnClickListener(clickListener);
        // Opens on the main menu, then fills the bet list, which may show a progress dialog while
        // bet rooms are fetched.
        setMode(1);
        loadBetRooms();
        if (getActivity() != null) {
            MainActivity m = (MainActivity) getActivity();
            // Registers visibilityListener with the activity; each navigation started from this
            // screen resets the listeners to null before leaving.
            m.setAdListeners(visibilityListener, null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Calls onGameStarted on the host activity every time the fragment starts.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onGameStarted();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables navigation after a saved state, since onSaveInstanceState cleared the flag.
        isActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here on, joinRoomRequest, createRoom, showShop, openTimeline and handleBackPress do
        // nothing until onResume sets the flag again.
        isActive = false;
    }

    /**
     * Shared by all the buttons. A click is dropped when the fragment has no context or when the
     * clicked view's own visibility flag is not VISIBLE.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() != null && v.getVisibility() == View.VISIBLE) {
                onButtonClick(v);
            }
        }
    };

    private void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.joinRoom_challengeFragment:
                if (getContext() != null && isAdded()) {
                    // Hides the keyboard before validating, so it is gone whether the id is
                    // accepted or rejected.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                    }
                    // Trims surrounding spaces and removes every '#', so an id typed as #12345678
                    // becomes 12345678 before validation.
                    String roomId = roomIdInput.getText().toString().trim().replace("#", "");
                    // An invalid id stops here with a toast, and no request is made.
                    if (roomId == null || roomId.isEmpty() || !isValidRoomId(roomId)) {
                        ToastManager.getInstance().showMessage("Please enter a valid room id", false);
                        return;
                    }
                    // with audio on, login and audio permission are handled before joining
                    if (audioState == 1) {
                        // useSavedRoom is false and fee 0, so whichever way login or permission
                        // turns out, the callbacks end by joining this id.
                        joinRoomWithCheck(false, roomId, audioState, 0);
                    } else {
                        joinRoom(roomId);
                    }
                }
                break;
            case R.id.createRoom_challengeFragment:
                if (getContext() != null) {
                    // The create button first looks for a saved room: with one stored, the reuse
                    // dialog decides; otherwise a new room is created if the coins allow it.
                    joinSavedRoom();
                }
                break;
            case R.id.joinMenu_challengeFragment:
                if (getContext() != null) {
                    setMode(2);
                }
                break;
            case R.id.audioSelectorImage:
                // Flips the stored audio preference, then recomputes audioState and the selector
                // image from it.
                AppPreferences.getInstance().setAudioPermissionGranted(!AppPreferences.getInstance().isAudioPermissionGranted());
                updateAudioSelector();
                break;
            case R.id.previousBetRoom_challengeFragment:
                // Moves left only while a position at or above 0 remains, e.g. from 1 to 0 but
                // never from 0 to -1.
                if (betRoomAdapter != null && betRoomAdapter.getSelectedPosition() - 1 > -1) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() - 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetButtons();
                }
                break;
            case R.id.help_friendsMode:
                if (getContext() != null) {
                    showHelpDialog();
                }
                break;
            case R.id.nextBetRoom_challengeFragment:
                // Only a non-empty list is checked here. updateBetButtons disables this button at
                // the last item, and a disabled view delivers no clicks.
                if (betRoomAdapter != null && betRoomAdapter.getItemCount() > 0) {
                    betRoomAdapter.setSelectedPosition(betRoomAdapter.getSelectedPosition() + 1);
                    betRoomList.smoothScrollToPosition(betRoomAdapter.getSelectedPosition());
                    updateBetButtons();
                }
                break;
        }
    }

    private void showHelpDialog() {
        try {
            if (getActivity() != null && getContext() != null) {
                // Any earlier help dialog is closed first, so the field holds only the one being
                // shown.
                dismissHelpDialog();
                teamUpDialog = new WhatsNewWebDialog(getContext(), 5);
                teamUpDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissHelpDialog() {
        if (getContext() != null && teamUpDialog != null) {
            if (teamUpDialog.isShowing()) {
                teamUpDialog.dismiss();
            }
            teamUpDialog = null;
        }
    }

    /**
     * Accepts exactly 8 characters, each a digit, underscore or whitespace. For example, 12345678
     * passes, while 1234567 fails on length and 1234567a fails the pattern. Internal spaces
     * survive the trim in onButtonClick, so 1234 5678 has 9 characters and fails.
     */
    public boolean isValidRoomId(String roomId) {
        if (roomId == null || roomId.length() != 8) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[0-9_\\s]+$");
        return pattern.matcher(roomId).matches();
    }

    private void joinSavedRoom() {
        // A stored saved room takes precedence over creating a new one; its fee is passed on only
        // for display in the dialog.
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        long fee = AppPreferences.getInstance().getSavedRoomFee();
        if (savedRoom == null || savedRoom.isEmpty()) {
            // With no selection (-1), the tap does nothing at all.
            if (betRoomAdapter.getSelectedPosition() > -1) {
                // Creation needs user stats, at least one room, and the selected room's getE()
                // value no greater than getCoins(). For example, 500 against 300 coins goes to
                // showInsufficientCoins.
                if (AppPreferences.getInstance().getUserStats() != null &&
                        betRoomAdapter.getItemCount() > 0 &&
                        betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE()
                                <= AppPreferences.getInstance().getUserStats().getCoins()) {
                    createRoom();
                } else {
                    showInsufficientCoins();
                }
            }
        } else {
            showSavedRoomDialog(savedRoom, fee);
        }
    }

    private void showSavedRoomDialog(final String roomId, final long fee) {
        try {
            if (getContext() != null) {
                dismissSavedRoomDialog();
                savedRoomDialog = new ExitDialog(getContext(), 1);
                savedRoomDialog.setTitle(getString(R.string.savedRoomTitle));
                // Builds HTML: the first message, then the id and the fee in a highlighted colour,
                // then the second message. A fee of 0 or less reads Entry fee N/A. A positive fee
                // is shortened by LudoUtils.formatCompactNumber, with its spaces removed.
                Spanned msg = Html.fromHtml(getString(R.string.savedRoomMsg1) + "<br><font color='#f9c61d'>"
                        + String.format("Room id : %1s", roomId) + "<br>"
                        + ((fee > 0) ? String.format(Locale.ENGLISH, "Entry fee : %1s coins",
                        LudoUtils.formatCompactNumber(fee, 10000L).replace(" ", "")) : "Entry fee N/A")
                        + "</font><br><br>" + getString(R.string.savedRoomMsg2));
                savedRoomDialog.setMessage(msg);
                savedRoomDialog.setYesText(getString(R.string.reuse));
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
                savedRoomDialog.setYesAnimation(animation);
                savedRoomDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                savedRoomDialog.setNoText(getString(R.string.createNew));
                savedRoomDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                savedRoomDialog.setCloseVisible(true);
                savedRoomDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        // Reuse joins the saved id directly, without the audio login and
                        // permission path that the join button can take.
                        if (getContext() != null) {
                            dismissSavedRoomDialog();
                            joinRoom(roomId);
                        }
                    }

                    @Override
                    public void onNo() {
                        if (getContext() != null) {
                            dismissSavedRoomDialog();
                            if (betRoomAdapter.getSelectedPosition() > -1) {
                                if (AppPreferences.getInstance().getUserStats() != null &&
                                        betRoomAdapter.getItemCount() > 0 &&
                                        betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE()
                                                <= AppPreferences.getInstance().getUserStats().getCoins()) {
                                    // The saved room is cleared only when a new room will actually
                                    // be created; with too few coins it stays stored.
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).clearSavedRoom();
                                    }
                                    createRoom();
                                } else {
                                    showInsufficientCoins();
                                }
                            }
                        }
                    }

                    // Closing only dismisses the dialog, so the saved room is offered again on the
                    // next tap.
                    public void onCloseClick() {
                        if (getContext() != null) {
                            dismissSavedRoomDialog();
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
     * Nulling the field lets the next show build a fresh dialog; it does nothing when no dialog
     * exists.
     */
    private void dismissSavedRoomDialog() {
        if (savedRoomDialog != null) {
            if (savedRoomDialog.isShowing()) {
                savedRoomDialog.dismiss();
            }
            savedRoomDialog = null;
        }
    }

    /**
     * Every join path comes through here: the join button, saved-room reuse and the audio
     * callbacks.
     */
    private void joinRoom(final String roomId) {
        joinRoomRequest(roomId);
    }

    private void joinRoomRequest(final String roomId) {
        // Skipped silently when the fragment is detached, hidden or past onSaveInstanceState, so a
        // late callback starts no transaction.
        if (getContext() != null && isAdded() && isVisible() && isActive) {
            JSONObject data = new JSONObject();
            try {
                // challenge_action is 1 here and 0 in createRoom; the id, teamup_mode and
                // audio_state travel in the same payload to the multiplayer screen.
                data.put("lobbyName", "lobby4");
                data.put("roomId", roomId);
                data.put("teamup_mode", true);
                data.put("challenge_action", 1);
                data.put("audio_state", audioState);
                if (getActivity() != null) {
                    MainActivity m = (MainActivity) getActivity();
                    // Clears the listeners registered in onViewCreated before leaving this screen.
                    m.setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // opens the multiplayer screen to create a new room with the selected bet
    private void createRoom() {
        if (getContext() != null && isAdded() && isVisible() && isActive) {
            JSONObject data = new JSONObject();
            try {
                data.put("lobbyName", "lobby4");
                // betRoom carries a newly constructed Player serialized by Gson, while betRoomId
                // carries the id of the selected room. The callers have already checked the
                // selection and the coins.
                data.put("betRoom", new Gson().toJson(new Player()));
                data.put("betRoomId", betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getId());
                data.put("teamup_mode", true);
                data.put("audio_state", audioState);
                data.put("challenge_action", 0);
                if (getActivity() != null) {
                    MainActivity m = (MainActivity) getActivity();
                    m.setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 4, true, "multiPlayerScreen", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // switches between the main menu (1) and the room id input layout (2)
    private void setMode(int mode) {
        // Both layouts are hidden first, so exactly one is visible after the switch.
        joinLayout.setVisibility(View.GONE);
        mainMenuLayout.setVisibility(View.GONE);
        currentMode = mode;
        // Needs an attached context; onViewCreated has one, and the other callers check getContext
        // first.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        switch (mode) {
            case 2:
                joinLayout.setVisibility(View.VISIBLE);
                roomIdInput.setFocusable(true);
                roomIdInput.setFocusableInTouchMode(true);
                roomIdInput.requestFocus();
                if (imm != null) {
                    // 1 is InputMethodManager.SHOW_IMPLICIT.
                    imm.showSoftInput(roomIdInput, 1);
                }
                break;
            case 1:
            // Any mode other than 2 shows the main menu and hides the keyboard.
            default:
                if (imm != null) {
                    imm.hideSoftInputFromWindow(roomIdInput.getWindowToken(), 0);
                }
                mainMenuLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void loadBetRooms() {
        // use cached bet rooms to populate small bets, otherwise request them
        if (AppPreferences.getInstance().getBetRooms() != null) {
            // getScoreEntries(true, 3) builds the displayed list from the stored data. A null
            // result falls back to requestBetRooms, which fetches only when the stored bet rooms
            // themselves are null.
            List<Player> betRooms = LudoUtils.getScoreEntries(true, 3);
            if (betRooms != null) {
                populateBetRooms(betRooms);
                return;
            }
        }
        requestBetRooms();
    }

    private void requestBetRooms() {
        // request bet rooms to populate small bets
        if (AppPreferences.getInstance().getBetRooms() == null && getActivity() != null) {
            MainActivity m = (MainActivity) getActivity();
            // The progress dialog is dismissed in the callback whether or not a list could be
            // built from the result.
            m.showProgressDialog("Please Wait", true);
            m.fetchRoom(new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> betRooms) {
                    // The map argument is only checked for null; the list is then rebuilt through
                    // getScoreEntries, the same way as on the cached path.
                    if (getContext() != null && betRooms != null) {
                        List<Player> betRooms2 = LudoUtils.getScoreEntries(true, 3);
                        if (betRooms2 != null) {
                            populateBetRooms(betRooms2);
                        }
                    }
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).dismissProgressDialog();
                    }
                }
            });
        }
    }

    // populate bet list and select the last used bet, or the first one if it is missing
    private void populateBetRooms(List<Player> betRooms) {
        betRoomList.setVisibility(View.VISIBLE);
        betRoomAdapter.setRooms(betRooms);
        int pos = AppPreferences.getInstance().getLastFriendsBetId();
        int lastSelection = AppPreferences.getInstance().getLastFriendsBetId();
        // A stored id above 0 is looked up by room id. For example, id 7 among rooms with ids 5, 7
        // and 9 gives position 1, and an id not found gives 0.
        if (lastSelection > 0) {
            pos = 0;
            for (int i = 0; i < betRooms.size(); i++) {
                if (betRooms.get(i).getId() == lastSelection) {
                    pos = i;
                    break;
                }
            }
        }
        // A stored value of 0 or below is used as the position unchanged. Any position at or past
        // the end, such as 4 with 3 rooms, is reset to 0.
        if (betRoomAdapter.getItemCount() <= pos) {
            pos = 0;
        }
        betRoomAdapter.setSelectedPosition(pos);
        updateBetButtons();
        // Jumps without animation, unlike the smooth scroll used by the arrow buttons.
        betRoomList.scrollToPosition(pos);
    }

    /**
     * Closes the saved-room and help dialogs and clears their fields.
     */
    public void dismissDialogs() {
        dismissSavedRoomDialog();
        dismissHelpDialog();
    }

    // enable next and previous buttons based on selection position, and the create button based on coins
    private void updateBetButtons() {
        if (getContext() != null) {
            // With 3 rooms, position 0 disables previous, 2 disables next, and 1 enables both. An
            // empty list disables both, because a selection of -1 or 0 is at least 0 minus 1.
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
            // The create button looks active only for an in-range selection with user stats and a
            // getE() value within the coins. The emphasis animation starts only when none is set,
            // so repeated updates do not restart it.
            if (!(betRoomAdapter.getSelectedPosition() < 0 || betRoomAdapter.getSelectedPosition() > betRoomAdapter.getItemCount() - 1
                    || AppPreferences.getInstance().getUserStats() == null
                    || betRoomAdapter.getRoom(betRoomAdapter.getSelectedPosition()).getE() > AppPreferences.getInstance().getUserStats().getCoins())) {
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                if (createRoomButton.getAnimation() == null) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.button_emphasis);
                    createRoomButton.startAnimation(animation);
                }
            } else {
                createRoomButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.inactive_button_bg));
                createRoomButton.setTextColor(ContextCompat.getColor(getContext(), R.color.inactiveBetRoomText));
                createRoomButton.clearAnimation();
            }
        }
    }

    // back press: leave the room id input first, then the screen
    public void handleBackPress() {
        if (getContext() != null) {
            if (currentMode == 2) {
                setMode(1);
            } else {
                if (getActivity() != null) {
                    // The pop is skipped after the state is saved or when the navigator reports it
                    // cannot commit, leaving the screen in place.
                    if (isActive && FragmentNavigator.getInstance().getCanCommit()) {
                        ((MainActivity) getActivity()).setAdListeners(null, null, null);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        }
    }

    // show login dialog if user have not provided login info
    public void showLoginDialog(final HomeFragment.AuthCallback callback) {
        try {
            if (getContext() != null) {
                loginDialog = new ExitDialog(getContext(), 1);
                loginDialog.setTitle("Login to Facebook");
                loginDialog.setMessage("For audio chat, Facebook login is required.");
                loginDialog.setYesText("LOGIN");
                loginDialog.setNoText("PLAY AS GUEST");
                loginDialog.setYesBackground(ContextCompat.getDrawable(getContext(), R.drawable.green_button_bg));
                loginDialog.setNoBackground(ContextCompat.getDrawable(getContext(), R.drawable.red_button_bg));
                loginDialog.setCloseVisible(true);
                // Every choice reports back: Yes through the Facebook login result, No and the
                // close button through onSkipped.
                loginDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        dismissLoginDialog();
                        requestFacebookLogin(callback);
                    }

                    @Override
                    public void onNo() {
                        dismissLoginDialog();
                        if (callback != null) {
                            callback.onSkipped();
                        }
                    }

                    public void onCloseClick() {
                        dismissLoginDialog();
                        if (callback != null) {
                            callback.onSkipped();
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

    private void requestFacebookLogin(final HomeFragment.AuthCallback callback) {
        if (getActivity() != null) {
            MainActivity m = (MainActivity) getActivity();
            // The callback is registered on the activity before login starts. A loaded profile
            // reports onLoggedIn, and no profile reports onSkipped.
            m.setLoginCallback(new ProfileCallback() {
                @Override
                public void onProfileLoaded(PlayerProfile profile) {
                    if (callback != null) {
                        callback.onLoggedIn();
                    }
                }

                @Override
                public void onNoProfile() {
                    if (callback != null) {
                        callback.onSkipped();
                    }
                }
            });
            // Requests the public_profile and user_friends Facebook permissions.
            m.loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        }
    }

    // event to join room with audio permission
    private void joinRoomWithCheck(final boolean useSavedRoom, final String roomId, final int setAudios, final long fee) {
        if (getActivity() != null) {
            // Any auth state other than 5 goes through the login prompt first; state 5 goes
            // straight to the audio permission request.
            if (AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser()) != 5) {
                HomeFragment.AuthCallback callback = new HomeFragment.AuthCallback() {
                    @Override
                    public void onLoggedIn() {
                        if (getContext() != null && getActivity() != null) {
                            ((MainActivity) getActivity()).requestAudioPermission(new LifecycleCallback() {
                                @Override
                                public void onReady() {
                                    if (getContext() != null) {
                                        if (useSavedRoom) {
                                            joinSavedRoom();
                                        } else {
                                            joinRoom(roomId);
                                        }
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    if (getContext() != null) {
                                        if (useSavedRoom) {
                                            joinSavedRoom();
                                        } else {
                                            joinRoom(roomId);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSkipped() {
                        if (getContext() != null) {
                            Account stats = AppPreferences.getInstance().getUserStats();
                            // With useSavedRoom set, skipping login continues only when fee is
                            // within the coins, e.g. fee 1000 with 800 coins ends here. The join
                            // button passes false, so it goes straight to joinRoom.
                            if (useSavedRoom) {
                                if (stats != null && fee <= stats.getCoins()) {
                                    joinSavedRoom();
                                }
                            } else {
                                joinRoom(roomId);
                            }
                        }
                    }
                };
                showLoginDialog(callback);
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).requestAudioPermission(new LifecycleCallback() {
                    @Override
                    public void onReady() {
                        if (getContext() != null) {
                            Account stats = AppPreferences.getInstance().getUserStats();
                            if (useSavedRoom) {
                                if (stats != null && fee <= stats.getCoins()) {
                                    joinSavedRoom();
                                }
                            } else {
                                joinRoom(roomId);
                            }
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (getContext() != null) {
                            Account stats = AppPreferences.getInstance().getUserStats();
                            if (useSavedRoom) {
                                if (stats != null && fee <= stats.getCoins()) {
                                    joinSavedRoom();
                                }
                            } else {
                                joinRoom(roomId);
                            }
                        }
                    }
                });
            }
        }
    }

    private void updateAudioSelector() {
        Account account = AppPreferences.getInstance().getUserStats();
        // When the account's getM().getP() is above 0 and the auto-on flag is still set, audio
        // permission is switched on and the flag is disabled. This happens after the click has
        // flipped the preference.
        if (account != null && account.getM() != null && account.getM().getP() > 0
                && AppPreferences.getInstance().isAutoOnAudioPermission()) {
            AppPreferences.getInstance().setAudioPermissionGranted(true);
            AppPreferences.getInstance().disableAutoOnAudioPermission();
        }
        boolean enabled;
        // Only the first call consults VoiceChatPrefs; from then on, the stored permission alone
        // decides the selector state.
        if (!audioChecked) {
            enabled = VoiceChatPrefs.isVoiceChatEnabled();
            audioChecked = true;
        } else {
            enabled = true;
        }
        // The selector is on and audioState is 1 only when the stored permission is granted and
        // voice chat counts as enabled.
        if (AppPreferences.getInstance().isAudioPermissionGranted() && enabled) {
            audioSelector.setImageResource(R.drawable.p_count_selected);
            audioState = 1;
        } else {
            audioSelector.setImageResource(R.drawable.p_count_normal);
            audioState = 0;
        }
    }

    // state listener that updates interactionEnabled
    private StateListener visibilityListener = new StateListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {
            // Guarded by context and isAdded, so a callback after detach leaves the flag
            // unchanged.
            if (getContext() != null && isAdded()) {
                interactionEnabled = false;
            }
        }

        @Override
        public void onPause() {
            if (getContext() != null && isAdded()) {
                interactionEnabled = true;
            }
        }

        @Override
        public void onResume() {

        }
    };


    private void showInsufficientCoins() {
        // The plain toast appears only when handleLowCoins reports that it showed nothing.
        if (!handleLowCoins()) {
            ToastManager.getInstance().showMessage("Insufficient coins", false);
        }
    }

    private boolean handleLowCoins() {
        // Action 1 (timeline) needs interactionEnabled and at least one available reward ad;
        // otherwise action 0 goes to the shop.
        int action = interactionEnabled && LudoUtils.getAvailableRewardAds() > 0 ? 1 : 0;
        boolean result = true;
        switch (action) {
            case 0:
                // This branch returns true even if showShop opens nothing, so no Insufficient
                // coins toast follows.
                showShop(0);
                ToastManager.getInstance().showMessage("You do not have enough coins. But you can get more coins from here.", false);
                break;
            case 1:
                if (getActivity() != null) {
                    openTimeline();
                    ToastManager.getInstance().showMessage("You do not have enough coins. But you can get more coins from here.", false);
                    break;
                }
                // without an activity, fall through and report nothing shown
            default:
                result = false;
                break;
        }
        return result;
    }

    private void showShop(int tab) {
        try {
            // The shop opens only when isAppBlocked() returns true and the fragment is attached
            // and active; otherwise a debug line is logged.
            if (getActivity() != null && ((MainActivity) getActivity()).isAppBlocked()) {
                if (getContext() != null && isAdded() && isActive) {
                    dismissShop();
                    shopDialog = new ShopDialog();
                    shopDialog.setInitialTab(0);
                    // Shown through the child fragment manager, so the dialog belongs to this
                    // fragment rather than the activity.
                    shopDialog.show(getChildFragmentManager(), "shopDialog");
                    AnalyticsLogger.logStartCheckout2();
                }
            } else {
                Log.d("###", "failed to init shop data.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissShop() {
        if (shopDialog != null) {
            if (shopDialog.isVisible()) {
                shopDialog.dismiss();
            }
            shopDialog = null;
        }
    }

    private void openTimeline() {
        try {
            // Needs the same attached, active and committable state as back navigation; any
            // exception is swallowed without output.
            if (getContext() != null && isAdded() && isActive && FragmentNavigator.getInstance().getCanCommit()) {
                if (getActivity() != null) {
                    MainActivity m = (MainActivity) getActivity();
                    m.setAdListeners(null, null, null);
                }
                FragmentNavigator.getInstance().showScreen(getActivity(), 16, true, "rTimeline", null);
            }
        } catch (Exception e) {

        }
    }

}
