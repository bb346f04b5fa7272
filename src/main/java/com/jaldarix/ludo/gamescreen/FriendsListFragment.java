/*
 * Shows the player's friends list or, by sign-in and friends-permission state, a loader, a log-in
 * area, a permission area or invite and share areas; updateState picks the area from the state and
 * inGame arguments set in newInstance. Friend rows start with only a name, and the adapter calls
 * back into openFriend, loadFriendProfile and loadFriendStatus. Each of these first resolves and
 * caches a nickname through MainActivity.lookupUserId, then fetches profile or status data to fill
 * the row. Log-in, permission and status callbacks end by re-running updateState, and each result
 * callback returns early once the fragment has lost its context. The host activity must be a
 * MainActivity, and in game mode the embedding code gets friend choices, list changes and invite
 * requests through FriendsListCallback.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.FriendsAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.PlayerStatus;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.GameCallback;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.PlayerProfile;
import com.jaldarix.ludo.util.ResultCallback;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FriendsListFragment extends Fragment {

    /**
     * Implemented by the code that embeds this fragment; onFriendChosen receives the resolved
     * nickname, not the raw friend name the row was built from.
     */
    public interface FriendsListCallback {
        void onFriendsChanged();
        void onFriendChosen(String uid);
        void onInviteRequested();
    }

    /**
     * Values of the "state" argument; updateState compares only against stateFriends, so any value
     * other than 0 behaves like stateInvite.
     */
    private final int stateFriends = 0;
    private final int stateInvite = 1;

    /**
     * Optional and set through setListener; every use checks it for null, so game-mode friend
     * choices and invite taps are dropped without one.
     */
    private FriendsListCallback listener;
    private RecyclerView friendList;
    private Button logInButton;
    private View logInArea, fetchPermissionArea;
    private Button fetchFriendsButton;
    private ProgressBar loadingIndicator;
    private View inviteArea;
    private View inGameInviteArea;
    private FriendsAdapter adapter;

    /**
     * Taps reach handleClick only when the tapped view's own visibility is VISIBLE.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getVisibility() == View.VISIBLE) {
                handleClick(view);
            }
        }
    };

    /**
     * Registered with MainActivity by onLogInClicked; onResult tells the listener the friends data
     * changed before rebuilding the areas, while onFinished only rebuilds them.
     */
    private GameCallback statusListener = new GameCallback() {
        @Override
        public void onResult(UserProfile profile) {
            // Results arriving after detachment are dropped, since updateState needs the views and
            // the activity.
            if (getContext() == null) return;

            if (listener != null) {
                listener.onFriendsChanged();
            }
            updateState();
        }

        @Override
        public void onFinished() {
            if (getContext() == null) return;

            updateState();
        }
    };

    public FriendsListFragment() {
    }

    /**
     * The fragment must be built here, because onViewCreated, updateState, openFriend and
     * showFriends read getArguments() without a null check.
     */
    public static FriendsListFragment newInstance(int state, boolean inGame) {
        FriendsListFragment fragment = new FriendsListFragment();

        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putBoolean("inGame", inGame);
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(FriendsListCallback cb) {
        this.listener = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        friendList = (RecyclerView)view.findViewById(R.id.friendListView);

        logInButton = (Button)view.findViewById(R.id.fbLogIn_friendList);
        logInArea = view.findViewById(R.id.logInParent_friendList);
        fetchPermissionArea = view.findViewById(R.id.fetchFriendsPermissionParent);
        fetchFriendsButton = (Button)view.findViewById(R.id.fetchFriends_friendList);

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_friendsList);
        inviteArea = view.findViewById(R.id.invite_friendsList);
        inGameInviteArea = view.findViewById(R.id.inGameInviteParent);

        View activeArea = view.findViewById(R.id.activeAreaBg);
        TextView title = (TextView)view.findViewById(R.id.title_friendList);
        // Game mode shows the title and background and pads the list top and bottom by
        // mediumStrokeWidth; otherwise both are removed and the padding is zeroed.
        if (getArguments().getBoolean("inGame", false)) {
            title.setVisibility(View.VISIBLE);
            activeArea.setVisibility(View.VISIBLE);
            friendList.setPadding(
                    0,
                    getResources().getDimensionPixelSize(R.dimen.mediumStrokeWidth),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.mediumStrokeWidth));
        } else {
            activeArea.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            friendList.setPadding(0, 0, 0, 0);
        }
        // All six buttons share clickListener and are told apart by id in handleClick.
        logInButton.setOnClickListener(clickListener);
        fetchFriendsButton.setOnClickListener(clickListener);
        view.findViewById(R.id.messengerShare).setOnClickListener(clickListener);
        view.findViewById(R.id.whatsAppShare).setOnClickListener(clickListener);
        view.findViewById(R.id.genericShare).setOnClickListener(clickListener);
        view.findViewById(R.id.fbInvite_friendList).setOnClickListener(clickListener);

        // Starts empty; showFriends fills it once the friends fetch answers.
        adapter = new FriendsAdapter(getContext(), new ArrayList<PlayerProfile>());
        adapter.setListener(new FriendsAdapter.FriendsAdapterListener() {
            @Override
            public void openFriend(final PlayerProfile friend, final int pos) {
                if (getContext() != null) {
                    // Row taps are ignored once the fragment has lost its context.
                    FriendsListFragment.this.openFriend(friend, pos);
                }
            }

            @Override
            public void loadFriendProfile(PlayerProfile friend, TextView name, ImageView avatar) {
                FriendsListFragment.this.loadFriendProfile(friend, name, avatar);
            }

            @Override
            public void loadFriendStatus(PlayerProfile friend, TextView coins, TextView statusText,
                                         View busyIndicator, View onlineIndicator) {
                FriendsListFragment.this.loadFriendStatus(friend, coins, statusText, busyIndicator, onlineIndicator);
            }

            @Override
            public void challengeFriend(PlayerProfile friend) {
                // The challenge is skipped while the friend's color is null; in this fragment the
                // color is set only by fillFriendStatus, so a challenge can go through only after
                // that friend's status lookup has run.
                if (getContext() == null || getActivity() == null || friend.getColor() == null) return;

                ((MainActivity)getActivity()).getBonusHelper().challengePlayer(
                        friend.getUserId(),
                        friend.getAvatarId(),
                        null,
                        friend.getColor(),
                        false,
                        0,
                        false,
                        null
                );
            }
        });
        friendList.setLayoutManager(new LinearLayoutManager(getContext()));
        friendList.setAdapter(adapter);

        // Runs only on first creation; a recreated view gets no updateState call here and keeps
        // its inflated visibility until a callback runs it.
        if (savedInstanceState == null) {
            updateState();
        }
    }

    /**
     * Resolves the nickname if needed, then routes it to listener.onFriendChosen in game mode or
     * to MainActivity.selectFriend otherwise; rows with a null or empty name are ignored.
     */
    private void openFriend(final PlayerProfile friend, final int pos) {
        if (getActivity() == null || friend.getName() == null || friend.getName().isEmpty()) {
            return;
        }

        // Unknown nickname: look it up by name, store the name-to-nickname pair through
        // AuthManager.setPref, cache it on the profile and refresh the adapter row at pos before
        // routing.
        if (friend.getNickname() == null) {
            ((MainActivity)getActivity()).lookupUserId(friend.getName(), new ResultCallback() {
                @Override
                public void onResult(Map<String, Object> result) {
                    if (getContext() == null || getActivity() == null || result == null) return;

                    // The nickname is read from the "uId" entry of the lookup result.
                    String nickname = (String)result.get("uId");
                    AuthManager.getInstance().setPref(friend.getName(), nickname);
                    friend.setNickname(nickname);
                    adapter.updateFriendAt(nickname, pos);
                    if (getArguments().getBoolean("inGame", false)) {
                        if (listener != null) {
                            listener.onFriendChosen(nickname);
                        }
                    } else {
                        ((MainActivity) getActivity()).selectFriend(nickname);
                    }
                }
            });
        } else {
            if (getArguments().getBoolean("inGame", false)) {
                if (listener != null) {
                    listener.onFriendChosen(friend.getNickname());
                }
            } else {
                ((MainActivity) getActivity()).selectFriend(friend.getNickname());
            }
        }
    }

    /**
     * Same nickname resolution as openFriend, then fillFriendProfile fills the name and avatar
     * views.
     */
    private void loadFriendProfile(final PlayerProfile friend, final TextView name, final ImageView avatar) {
        if (getActivity() == null || friend.getName() == null || friend.getName().isEmpty()) {
            return;
        }

        if (friend.getNickname() == null) {
            ((MainActivity)getActivity()).lookupUserId(friend.getName(), new ResultCallback() {
                @Override
                public void onResult(Map<String, Object> result) {
                    if (getContext() == null || getActivity() == null || result == null) return;

                    String nickname = (String)result.get("uId");
                    AuthManager.getInstance().setPref(friend.getName(), nickname);
                    friend.setNickname(nickname);
                    fillFriendProfile(friend, nickname, name, avatar);
                }
            });
        } else {
            fillFriendProfile(friend, friend.getNickname(), name, avatar);
        }
    }

    /**
     * Same nickname resolution, then fillFriendStatus; because the nickname is cached on the
     * profile, later calls for this row skip the lookup.
     */
    private void loadFriendStatus(final PlayerProfile friend, final TextView coins, final TextView statusText,
                                  final View busyIndicator, final View onlineIndicator) {
        if (getActivity() == null || friend.getName() == null || friend.getName().isEmpty()) {
            return;
        }

        if (friend.getNickname() == null) {
            ((MainActivity)getActivity()).lookupUserId(friend.getName(), new ResultCallback() {
                @Override
                public void onResult(Map<String, Object> result) {
                    if (getContext() == null || getActivity() == null || result == null) return;

                    String nickname = (String)result.get("uId");
                    AuthManager.getInstance().setPref(friend.getName(), nickname);
                    friend.setNickname(nickname);
                    fillFriendStatus(friend, nickname, coins, statusText, busyIndicator, onlineIndicator);
                }
            });
        } else {
            fillFriendStatus(friend, friend.getNickname(), coins, statusText, busyIndicator, onlineIndicator);
        }
    }

    /**
     * Fetches the profile for uid and copies its "a" and "n" values onto the friend before filling
     * the views; a null view is skipped, and a null or empty uid fetches nothing.
     */
    private void fillFriendProfile(final PlayerProfile friend, final String uid,
                                   final TextView nameView, final ImageView avatarView) {
        if (getActivity() == null || uid == null || uid.isEmpty()) {
            return;
        }

        ((MainActivity)getActivity()).fetchUserProfile(uid, new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if (getContext() == null || getActivity() == null || result == null) return;

                String avatar = (String)result.get("a");
                String name = (String)result.get("n");
                friend.setAvatarId(avatar);
                friend.setUserId(name);
                if (nameView != null) {
                    if (name != null) {
                        // Only the first space-separated word is shown, e.g. "Ann Lee" becomes
                        // "Ann"; a missing name shows "N/A".
                        String[] nameParts = name.split(" ");
                        nameView.setText(nameParts[0]);
                    } else {
                        nameView.setText("N/A");
                    }
                }

                if (avatarView != null) {
                    MediaUtils.loadProfileImage(getContext(), avatarView, avatar);
                }
            }
        });
    }

    /**
     * Fetches the status for uid, reads the PlayerStatus stored under "S", keeps it on the friend
     * through setColor and binds it to the row views.
     */
    private void fillFriendStatus(final PlayerProfile friend, String uid, final TextView coins,
                                  final TextView statusText, final View busyIndicator, final View onlineIndicator) {
        if (getActivity() == null || uid == null || uid.isEmpty()) {
            return;
        }

        ((MainActivity)getActivity()).fetchUserStatus(uid, new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if (result == null || getContext() == null) return;

                PlayerStatus profile = (PlayerStatus) result.get("S");
                friend.setColor(profile);
                bindStatus(profile, coins, statusText, busyIndicator, onlineIndicator);
            }
        });
    }

    /**
     * A null status leaves the views untouched. When onlineIndicator is given, statusText and
     * busyIndicator must be non-null too, as they are hidden without checks.
     */
    private void bindStatus(PlayerStatus profile, TextView coins, TextView statusText,
                            View busyIndicator, View onlineIndicator) {
        if (profile == null) return;

        if (coins != null) {
            // The coin count goes through AppUtils.formatCompactNumber with 10000L as its second
            // argument, and all spaces are removed from the result.
            coins.setText(AppUtils.formatCompactNumber(profile.getCoins(), 10000L).replace(" ", ""));
        }

        // All three views start hidden; getS() of 1 maps to Online, 2 to Busy and anything else to
        // Offline, and only Online with a non-zero getO() shows onlineIndicator, so e.g. a getS()
        // of 2 ends with every view hidden.
        if (onlineIndicator != null) {
            statusText.setVisibility(View.GONE);
            busyIndicator.setVisibility(View.GONE);
            onlineIndicator.setVisibility(View.GONE);
            String status = "Offline";
            switch (profile.getS()) {
                case 1:
                    status = "Online";
                    break;
                case 2:
                    status = "Busy";
                    break;
            }

            if (!status.equals("Offline") && profile.getO() != 0 && status.equals("Online")) {
                onlineIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides every area and shows the loader, then reveals at most one area.
     */
    private void updateState() {
        friendList.setVisibility(View.GONE);
        logInArea.setVisibility(View.GONE);
        inGameInviteArea.setVisibility(View.GONE);
        fetchPermissionArea.setVisibility(View.GONE);
        inviteArea.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Any state other than stateFriends shows the invite area whether or not the user is
        // signed in; only auth state 5 leads to the token check, and in friends mode every other
        // auth state shows the log-in area.
        int state = getArguments().getInt("state", 0);
        if (AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser()) == 5) {
            final AccessToken accessToken = AccessToken.a();
            if (state == stateFriends) {
                // A missing token is treated like a missing permission and also shows the
                // permission area.
                if (accessToken != null) {
                    // Fetch friends only once the friends permission is granted
                    if (accessToken.d().contains("user_friends")) {
                        // The loader stays visible here; showFriends hides it once the fetch
                        // answers.
                        fetchFriends();
                    } else {
                        loadingIndicator.setVisibility(View.GONE);
                        fetchPermissionArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                    fetchPermissionArea.setVisibility(View.VISIBLE);
                }
            } else {
                loadingIndicator.setVisibility(View.GONE);
                inviteArea.setVisibility(View.VISIBLE);
            }
        } else {
            if (state == stateFriends) {
                loadingIndicator.setVisibility(View.GONE);
                logInArea.setVisibility(View.VISIBLE);
            } else {
                loadingIndicator.setVisibility(View.GONE);
                inviteArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Success, cancel and error all rerun updateState, which reads the token again and picks the
     * area from whatever permission now holds.
     */
    private void requestFriendsPermission() {
        ((MainActivity)getActivity()).requestFacebookPermissions(Collections.singletonList("user_friends"), new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                if (getContext() == null) return;

                updateState();
            }

            @Override
            public void onCancel() {
                if (getContext() == null) return;

                updateState();
            }

            @Override
            public void onError(FacebookException error) {
                if (getContext() == null) return;

                updateState();
            }
        });
    }

    /**
     * Auth states 4, 7, 6 and 1 start a Facebook log-in asking for public_profile and
     * user_friends; any other state only registers statusListener, plus an account link for state
     * 3, so e.g. state 2 registers the listener and starts nothing.
     */
    private void onLogInClicked() {
        int status = AuthManager.getInstance().getAuthState(((MainActivity)getActivity()).getCurrentUser());
        if (status != 4 &&
                status != 7 &&
                status != 6 &&
                status != 1
                ) {
            ((MainActivity) getActivity()).setCallback(statusListener);
            if (status == 3) {
                ((MainActivity)getActivity()).linkFirebaseAccount();
            }
        } else {
            // ask for permission
            ((MainActivity) getActivity()).setCallback(statusListener);
            ((MainActivity)getActivity()).loginWithFacebook(
                    Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * A null result or a missing "fbf" entry both reach showFriends as null and end on an invite
     * area.
     */
    private void fetchFriends() {
        AuthManager.getInstance().fetchFriends(new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if (getContext() == null) return;

                String[] friends = null;
                if (result != null) {
                    friends = (String[]) result.get("fbf");
                }
                showFriends(friends);
            }
        });
    }

    private void showFriends(String[] friends) {
        // An empty or missing list shows an invite area instead of the list, the in-game one in
        // game mode.
        if (friends == null || friends.length < 1) {
            loadingIndicator.setVisibility(View.GONE);
            if (getArguments().getBoolean("inGame", false)) {
                inGameInviteArea.setVisibility(View.VISIBLE);
            } else {
                inviteArea.setVisibility(View.VISIBLE);
            }
        } else {
            // Each friend string becomes a profile holding only its name, in the given order, so
            // three strings give three rows; nicknames, profiles and statuses are filled later
            // through the adapter callbacks.
            List<PlayerProfile> friendsList = new ArrayList<>();
            for (String friend : friends) {
                PlayerProfile profile = new PlayerProfile();
                profile.setName(friend);

                friendsList.add(profile);
            }

            adapter.setFriends(friendsList);
            loadingIndicator.setVisibility(View.GONE);
            friendList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Permission and log-in taps go to their helpers; the three share buttons need an attached
     * activity, and the invite button needs both a context and a listener.
     */
    private void handleClick(View v) {
        switch (v.getId()) {
            case R.id.fetchFriends_friendList:
                requestFriendsPermission();
                break;
            case R.id.fbLogIn_friendList:
                onLogInClicked();
                break;
            case R.id.messengerShare:
                if (getActivity() != null) {
                    AppUtils.shareViaMessenger(getActivity(), "https://invite.example/share");
                }
                break;
            case R.id.whatsAppShare:
                if (getActivity() != null) {
                    AppUtils.shareViaWhatsapp(getActivity(), "https://invite.example/share");
                }
                break;
            case R.id.genericShare:
                if (getActivity() != null) {
                    AppUtils.shareText(getActivity(), "https://invite.example/share");
                }
                break;
            case R.id.fbInvite_friendList:
                if (getContext() == null || listener == null) return;

                listener.onInviteRequested();
                break;
        }
    }

    /**
     * Refreshes one row from outside; does nothing before onViewCreated has built the adapter or
     * after the fragment has lost its context.
     */
    public void updateFriend(String friendId) {
        if (getContext() == null || adapter == null) return;

        adapter.refreshFriend(friendId);
    }
}
