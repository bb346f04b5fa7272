/*
 * Shows the player's friends in a RecyclerView and lets the player invite, answer, add or remove
 * them, choosing what to show from network access, login state and the "state" argument.
 * refreshView hides every panel, shows the loading spinner and then picks one path: the
 * no-internet note, the login prompt, the Facebook permission prompt, the Facebook friend list or
 * the game buddy list. Each list is filled by chains of asynchronous MainActivity lookups (uId
 * resolve, then user info, then user stats), and the shared loadedCount and totalCount fields
 * decide when every chain has ended, so the list is sorted and handed to FriendsAdapter in one
 * step. Adapter callbacks then bind names and stats per row and send invite, request and dialog
 * actions to FriendManager, MainActivity or the FriendsListListener. Callbacks check getContext()
 * or getActivity() before touching views, so results that arrive after the fragment detaches are
 * dropped.
 */
package com.jaldarix.ludo.screen;

import android.content.Context;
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
import com.jaldarix.ludo.adapter.GamePagerAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.BuddyInfo;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.util.ActionCallback;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FacebookFriend;
import com.jaldarix.ludo.util.Friend;
import com.jaldarix.ludo.util.FriendEntry;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.GameConstants;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.ListSpacingDecoration;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.ProfilesCallback;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.Tracker2;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendsListFragment extends Fragment {
    private Button fbLogInButton, fetchFriendsButton;
    private ProgressBar loadingProgress;
    private View logInParent, fetchPermissionParent, inviteView, inGameInviteParent, noBuddyView, noInternetView;
    private RecyclerView friendsList;
    /**
     * The list being loaded by loadFriendStats; the async chains write uIds, names, avatars and
     * stats into its elements, and it is sorted and published to the adapter only once loadedCount
     * reaches totalCount.
     */
    private List<Friend> friends;
    /**
     * Number of friend chains that have finished, successfully or not, since the last
     * loadFriendStats call; compared with totalCount to detect the last one.
     */
    private int loadedCount;
    private int totalCount;
    private GamePagerAdapter.RefreshCallback refreshListener;
    private FriendsAdapter friendsAdapter;

    /**
     * Puts the three flags into the fragment arguments so they survive re-creation; onViewCreated,
     * refreshView, showFriendDialog, inviteFriend and showGameFriends all read them back with
     * getArguments(), so they rely on the fragment being built through this factory.
     */
    public static FriendsListFragment newInstance(int state, boolean isInGame, boolean isFromTeamUp) {
        FriendsListFragment fragment = new FriendsListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putBoolean("inGame", isInGame);
        bundle.putBoolean("isFromTeamup", isFromTeamUp);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Set by the host; it may stay null, and every use below checks it first.
     */
    private FriendsListListener listener;
    private ImageView buddyInviteIcon;

    public void setListener(FriendsListListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_friends_list, container, false);
    }

    /**
     * State 0 selects the Facebook friend path in refreshView and the unfriend option in
     * showFriendDialog; any other state value loads game buddies instead.
     */
    private final int modeFriends = 0;
    private final int modeInvite = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        friendsList = view.findViewById(R.id.friendListView);
        fbLogInButton = view.findViewById(R.id.fbLogIn_friendList);
        logInParent = view.findViewById(R.id.logInParent_friendList);
        fetchPermissionParent = view.findViewById(R.id.fetchFriendsPermissionParent);
        fetchFriendsButton = view.findViewById(R.id.fetchFriends_friendList);
        loadingProgress = view.findViewById(R.id.loading_friendsList);
        inviteView = view.findViewById(R.id.invite_friendsList);
        inGameInviteParent = view.findViewById(R.id.inGameInviteParent);
        final View activeAreaBg = view.findViewById(R.id.activeAreaBg);
        noBuddyView = view.findViewById(R.id.noBuddy);
        buddyInviteIcon = view.findViewById(R.id.buddyInviteIcon);
        noInternetView = view.findViewById(R.id.noInternetDesc);
        final TextView title = view.findViewById(R.id.title_friendList);

        // When embedded in a game, the background, title and list padding are removed and the list
        // takes the whole area.
        final boolean isInGame = getArguments().getBoolean("inGame", false);

        if (isInGame) {
            activeAreaBg.setVisibility(View.GONE);
            title.setVisibility(View.GONE);

            friendsList.setPadding(0, 0, 0, 0);
        }

        // All buttons share one listener that dispatches on the view id in onButtonClick.
        fbLogInButton.setOnClickListener(clickListener);
        fetchFriendsButton.setOnClickListener(clickListener);

        view.findViewById(R.id.messengerShare).setOnClickListener(clickListener);
        view.findViewById(R.id.whatsAppShare).setOnClickListener(clickListener);
        view.findViewById(R.id.genericShare).setOnClickListener(clickListener);
        view.findViewById(R.id.fbInvite_friendList).setOnClickListener(clickListener);

        // The same state value goes to the adapter, which passes it back through onInviteClick so
        // inviteFriend can mark the row with it.
        int state = getArguments().getInt("state", modeFriends);
        friendsAdapter = new FriendsAdapter(getContext(), new ArrayList<Friend>(), state, false);
        friendsAdapter.setListener(new FriendsAdapter.FriendActionListener() {
            @Override
            public void onInviteClick(Friend f, int state) {
                if (getContext() != null) {
                    // A FriendEntry of type 1 is built in showGameFriends from a BuddyInfo whose
                    // getS() is "1"; inviting it first marks the request seen and drops that buddy
                    // locally, rebuilds the whole view, and then still continues into
                    // inviteFriend.
                    if (f instanceof FriendEntry && ((FriendEntry) f).getType() == 1) {
                        FriendManager.getInstance().markFriendRequestSeen(f.getuId());
                        FriendManager.getInstance().removeBuddy(f.getuId());

                        if (getContext() != null) {
                            refreshView();
                        }

                    }

                    inviteFriend(f, state);
                }
            }

            @Override
            public void bindName(Friend friend, TextView name, ImageView avatar) {
                // FacebookFriend rows may not know their uId yet, so they go through a resolve
                // step first; every other row is bound directly by its uId.
                if (friend instanceof FacebookFriend) {
                    loadFacebookFriendInfo((FacebookFriend) friend, name, avatar);
                } else {
                    bindFriendName(friend, friend.getuId(), name, avatar);
                }
            }

            @Override
            public void bindStatsView(Friend friend, TextView coins, ImageView status, View activeBadge) {
                // Same split as bindName, but for the coin count and online status views.
                if (friend instanceof FacebookFriend) {
                    loadFacebookFriendStats((FacebookFriend) friend, coins, status, activeBadge);
                } else {
                    bindFriendStats(friend, friend.getuId(), coins, status, activeBadge);
                }
            }

            @Override
            public void onFriendClick(final Friend friend) {

                // The dialog only opens once the friend's stats are loaded; see showFriendDialog.
                showFriendDialog(friend);

            }

            @Override
            public void onRequestResponse(Friend friend, int response) {
                if (getContext() != null && getActivity() != null) {
                    // Without a uid nothing is sent. Otherwise the answer goes to FriendManager,
                    // Tracker2 gets 4 when response is 1 and 6 for any other response, the buddy
                    // entry is removed locally and the game buddy list is reloaded from scratch.
                    String currentUser = ((MainActivity) getActivity()).getUid();
                    if (currentUser != null) {
                        FriendManager.getInstance().respondToFriendRequest(friend.getuId(), response, currentUser);
                        Tracker2.logFriendState(response == 1 ? 4 : 6);
                        FriendManager.getInstance().removeBuddyEntry(friend.getuId());

                        if (getContext() != null) {
                            loadGameFriends();
                        }
                    }
                }
            }
        });

        // Rows are spaced by the newGameBoardPadding dimension.
        friendsList.addItemDecoration(new ListSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.newGameBoardPadding), false, false));
        friendsList.setLayoutManager(new LinearLayoutManager(getContext()));
        friendsList.setAdapter(friendsAdapter);

        // The first load runs only after the adapter is attached, so the later setItems calls
        // always have a list to fill.
        refreshView();
    }

    /**
     * Registered with MainActivity.setLoginCallback in onLogInClicked before any login starts. A
     * loaded profile notifies the host listener and the pager's refresh listener before rebuilding
     * this view; no profile only rebuilds the view, so the panel follows the new login state.
     */
    private ProfileCallback callback = new ProfileCallback() {
        @Override
        public void onProfileLoaded(PlayerProfile profile) {
            if (getContext() != null) {
                if (listener != null) {
                    listener.onFriendsChanged();
                }

                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }

                refreshView();
            }
        }

        @Override
        public void onNoProfile() {
            if (getContext() != null) {
                refreshView();
            }
        }
    };

    private void showFriendDialog(final Friend friend) {
        try {
            // Stats are set by bindFriendStats or loadStats, so a row tapped before its stats
            // arrive opens no dialog at all.
            if (getContext() != null && getActivity() != null && friend.getStats() != null) {
                int state = getArguments().getInt("state", modeFriends);
                // In state 0 the dialog offers unfriending, in any other state it offers an
                // invite; because modeFriends is 0, isStateDisabled always has the same value as
                // isInviteRequested.
                final boolean isUnfriendRequested = state == modeFriends;
                final boolean isInviteRequested = !isUnfriendRequested;
                final boolean isStateDisabled = state != 0;
                ((MainActivity) getActivity()).getSoundController()
                        .showPlayerStats(friend.getAvatar(), friend.getName(), null,
                                friend.getStats(), false, 0,
                                false, isInviteRequested, isUnfriendRequested, isStateDisabled,
                                new PlayerStatsDialog.StatsActionListener() {
                                    @Override
                                    public void onBuddyClick(int response) {
                                        if (getContext() != null) {
                                            // Response 0 unfriends; any other response sends a
                                            // friend request with inviteType "1", passing the
                                            // friend's uId in the fbId argument. The stats dialog
                                            // is dismissed in both cases.
                                            if (response == 0) {
                                                unfriend(friend);
                                            } else {
                                                sendFacebookInvite(getContext(), friend.getAvatar(), friend.getName(), null, friend.getuId(), "1");
                                            }

                                            PlayerStatsDialog dialog = ((MainActivity) getActivity()).getSoundController();
                                            if (dialog != null) {
                                                dialog.dismissStatsDialog();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onProfileClick() {

                                    }

                                    @Override
                                    public void onChatClick(int chat) {

                                    }
                                });
            }
        } catch (Exception e) {
            // Any exception while building the dialog, such as a ClassCastException if the host
            // activity is not a MainActivity, is printed and the tap is otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Needs the current uid; without it nothing happens. The callback's onStart reloads the game
     * buddy list, and onStop does nothing.
     */
    private void unfriend(Friend friend) {
        String currentUser = ((MainActivity) getActivity()).getUid();
        if (currentUser != null) {
            FriendManager.getInstance().confirmUnfriend(getContext(), friend.getuId(), currentUser, new ActionCallback() {
                @Override
                public void onStart() {
                    if (getContext() != null) {
                        loadGameFriends();
                    }
                }

                @Override
                public void onStop() {

                }
            });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are handled only while the clicked view itself is VISIBLE; a click that
            // reaches an INVISIBLE or GONE view, for example through performClick, is ignored.
            if (v.getVisibility() == View.VISIBLE) {
                onButtonClick(v);
            }
        }
    };

    /**
     * The context argument is used only for the toast text; every other call uses getContext().
     * Both getContext() and getActivity() must be non-null, otherwise the method returns without
     * any feedback.
     */
    public void sendFacebookInvite(Context context, String avatar, String name, String phoneNumber, String fbId, String inviteType) {
        if (getContext() != null && getActivity() != null) {
            int loginState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());

            // Only a Facebook login (state 5) may send invites
            if (loginState != 5) {
                ToastManager.getInstance().showMessage(context.getString(R.string.me_not_logged_in_fb), false);
                return;
            }

            String currentUser = ((MainActivity) getActivity()).getUid();

            // FriendManager picks the id to send to from inviteType, fbId and the current uid; a
            // null or empty result means no request is sent and nothing is shown.
            String friendId = FriendManager.getInstance().getValidFriendId(getContext(), inviteType, fbId, currentUser);

            if (friendId != null && !friendId.isEmpty()) {
                FriendManager.getInstance().sendFriendRequest(getContext(), name, phoneNumber, avatar, friendId, currentUser);
            }
        }
    }

    private void inviteFriend(final Friend friend, final int mode) {
        if (getActivity() != null) {
            Account stats = friend.getStats();

            try {
                // Gates invites on the friend's getV() value: the text before the first "_" is
                // parsed as a double and must be at least GameConstants.diceMax. For example "7_2"
                // gives 7.0. Null stats, a null getV(), or a smaller number show the
                // inviteVersionCheck toast; text that does not parse, such as an empty prefix from
                // "_3", throws NumberFormatException, which is caught below and shows the same
                // toast.
                if (stats != null && stats.getV() != null && Double.parseDouble(stats.getV().split("_")[0]) >= GameConstants.diceMax) {
                    if (friend instanceof FacebookFriend) {
                        final FacebookFriend facebookFriend = (FacebookFriend) friend;

                        // A Facebook friend with an id but no uId is resolved first. The id-to-uId
                        // pair is saved through AuthManager.setPref and stored on the friend, so
                        // later lookups skip the resolve, and the row is marked invited with the
                        // current mode before the friend is picked. A null resolve result drops
                        // the invite silently.
                        if (facebookFriend.getuId() == null && facebookFriend.getId() != null && !facebookFriend.getId().isEmpty()) {
                            ((MainActivity) getActivity()).resolveUid(facebookFriend.getId(), new FriendsCallback() {
                                @Override
                                public void onLoaded(Map<String, Object> values) {
                                    if (getContext() != null && getActivity() != null) {
                                        if (values != null) {
                                            String uId = (String) values.get("uId");
                                            AuthManager.getInstance().setPref(facebookFriend.getId(), uId);
                                            facebookFriend.setuId(uId);

                                            friendsAdapter.markInvited(uId, mode);

                                            // Inside a game the uId goes to the host through
                                            // onFriendPicked; outside a game MainActivity starts
                                            // matchmaking with it. The branches below follow the
                                            // same rule.
                                            if (getArguments().getBoolean("inGame", false)) {
                                                if (listener != null) {
                                                    listener.onFriendPicked(uId);
                                                }
                                            } else {
                                                ((MainActivity) getActivity()).startMatchmaking(uId);
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // Here the Facebook friend already has a uId, or has no id to resolve,
                            // and is passed on as it stands.
                            if (getArguments().getBoolean("inGame", false)) {
                                if (listener != null) {
                                    listener.onFriendPicked(friend.getuId());
                                }
                            } else {
                                ((MainActivity) getActivity()).startMatchmaking(friend.getuId());

                            }

                        }
                    } else {
                        // Game buddies always carry a uId from showGameFriends, so no resolve is
                        // needed.
                        if (getArguments().getBoolean("inGame", false)) {
                            if (listener != null) {
                                listener.onFriendPicked(friend.getuId());
                            }
                        } else {
                            ((MainActivity) getActivity()).startMatchmaking(friend.getuId());
                        }

                    }
                } else {
                    ToastManager.getInstance().showMessage(getString(R.string.inviteVersionCheck), false);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                ToastManager.getInstance().showMessage(getString(R.string.inviteVersionCheck), false);
            }
        }
    }

    /**
     * Without a Facebook id nothing is bound. A missing uId is resolved and cached through
     * AuthManager.setPref as in inviteFriend before the name is fetched.
     */
    private void loadFacebookFriendInfo(final FacebookFriend friend, final TextView nameView, final ImageView avatar) {
        if (getActivity() != null && friend.getId() != null && !friend.getId().isEmpty()) {
            if (friend.getuId() == null) {
                ((MainActivity) getActivity()).resolveUid(friend.getId(), new FriendsCallback() {
                    @Override
                    public void onLoaded(Map<String, Object> values) {
                        if (getContext() != null && getActivity() != null) {
                            if (values != null) {
                                final String uId = (String) values.get("uId");
                                AuthManager.getInstance().setPref(friend.getId(), uId);
                                friend.setuId(uId);

                                bindFriendName(friend, uId, nameView, avatar);
                            }
                        }
                    }
                });
            } else {
                bindFriendName(friend, friend.getuId(), nameView, avatar);
            }
        }
    }

    /**
     * Same resolve-then-bind pattern for stats. The TextView passed in as nameView is the coins
     * view from bindStatsView and ends up receiving the coin text in bindStats.
     */
    private void loadFacebookFriendStats(final FacebookFriend friend, final TextView nameView,
                                         final ImageView statusIcon, final View statusBubble) {
        if (getActivity() != null && friend.getId() != null && !friend.getId().isEmpty()) {
            if (friend.getuId() == null) {
                ((MainActivity) getActivity()).resolveUid(friend.getId(), new FriendsCallback() {
                    @Override
                    public void onLoaded(Map<String, Object> values) {
                        if (getContext() != null && getActivity() != null) {
                            if (values != null) {
                                String uId = (String) values.get("uId");
                                AuthManager.getInstance().setPref(friend.getId(), uId);
                                friend.setuId(uId);

                                bindFriendStats(friend, uId, nameView, statusIcon, statusBubble);
                            }
                        }
                    }
                });
            } else {
                bindFriendStats(friend, friend.getuId(), nameView, statusIcon, statusBubble);
            }
        }
    }

    /**
     * Fetches user info by uId. The name and avatar are also stored on the friend, which is what
     * showFriendDialog later shows in the stats dialog. A null or empty uId binds nothing.
     */
    private void bindFriendName(final Friend friend, String uId, final TextView nameView, final ImageView avatar) {
        if (getActivity() != null && uId != null && !uId.isEmpty()) {
            ((MainActivity) getActivity()).fetchUserInfo(uId, new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> values) {
                    if (getContext() != null && getActivity() != null) {
                        if (values != null) {
                            String playerAvatar = (String) values.get("a");
                            String playerName = (String) values.get("n");

                            friend.setName(playerName);
                            friend.setAvatar(playerAvatar);

                            if (nameView != null) {
                                if (playerName != null) {
                                    // Only the first word of the name is shown, so "Ana Maria"
                                    // becomes "Ana"; a missing name shows "N/A".
                                    nameView.setText(playerName.split(" ")[0]);
                                } else {
                                    nameView.setText("N/A");
                                }
                            }

                            if (avatar != null) {
                                GameImageUtils.loadAvatar(getContext(), avatar, playerAvatar);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Besides filling the row, stores the stats on the friend, which unlocks showFriendDialog, and
     * keeps FriendManager's online set current: getS() of 1 adds the uId, while any other value or
     * null stats remove it.
     */
    private void bindFriendStats(final Friend friend, final String uId, final TextView coins,
                                 final ImageView status, final View activeBadge) {
        if (getActivity() != null && uId != null && !uId.isEmpty()) {
            ((MainActivity) getActivity()).fetchUserStats(uId, new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> values) {
                    // Unlike bindFriendName, this callback does not check getActivity(), only
                    // getContext().
                    if (values != null && getContext() != null) {
                        Account playerStats = (Account) values.get("S");

                        friend.setStats(playerStats);

                        if (playerStats != null && playerStats.getS() == 1) {
                            FriendManager.getInstance().addOnline(uId);
                        } else {
                            FriendManager.getInstance().removeOnline(uId);
                        }

                        bindStats(playerStats, coins, status, activeBadge);
                    }
                }
            });
        }
    }

    /**
     * A null account leaves the row views untouched.
     */
    private void bindStats(final Account account, final TextView coins, final ImageView statusView, final View activeBadge) {
        if (account != null) {
            if (coins != null) {
                // The coin count is formatted by LudoUtils.formatCompactNumber with 10000L as the
                // second argument, and any spaces in the result are removed before display.
                String coinsText = LudoUtils.formatCompactNumber(account.getCoins(),
                        10000L).replace(" ", "");
                coins.setText(coinsText);
            }

            // The status background is set only when an activeBadge view was given, and statusView
            // must then be non-null as well.
            if (activeBadge != null) {
                // The badge is hidden first so a recycled row that showed status 1 or 2 does not
                // keep its badge when the new value falls to the default case.
                activeBadge.setVisibility(View.GONE);
                switch (account.getS()) {
                    case 1: {
                        statusView.setBackgroundResource(R.drawable.online_player_bg);
                        activeBadge.setBackgroundResource(R.drawable.active_turn_bubble);
                        activeBadge.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 2: {
                        statusView.setBackgroundResource(R.drawable.busy_player_bg);
                        activeBadge.setBackgroundResource(R.drawable.inactive_turn_bubble);
                        activeBadge.setVisibility(View.VISIBLE);
                        break;
                    }

                    // Status 0 and any unknown value share the offline background with the badge
                    // left hidden.
                    case 0:
                    default: {
                        statusView.setBackgroundResource(R.drawable.offline_player_bg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every panel is hidden and the spinner shown first, so calling this repeatedly never leaves
     * two panels visible; the spinner stays until a branch below or an async result hides it.
     */
    private void refreshView() {
        if (getActivity() != null) {
            friendsList.setVisibility(View.GONE);
            logInParent.setVisibility(View.GONE);
            inGameInviteParent.setVisibility(View.GONE);
            noBuddyView.setVisibility(View.GONE);
            fetchPermissionParent.setVisibility(View.GONE);
            inviteView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.GONE);

            loadingProgress.setVisibility(View.VISIBLE);

            // Without a network connection only the no-internet note is shown and no loading
            // starts.
            if (LudoUtils.isNetworkConnected(getActivity())) {
                int state = getArguments().getInt("state", 0);
                int loginState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());

                if (loginState == 5) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();

                    // State 0 needs a current access token that has user_friends granted; a
                    // missing token or permission shows the permission panel, whose fetch button
                    // calls loginWithFacebook. Any other state loads game buddies.
                    if (state == 0) {
                        if (accessToken != null) {
                            if (accessToken.getPermissions().contains("user_friends")) {
                                loadFacebookFriends();
                            } else {
                                loadingProgress.setVisibility(View.GONE);
                                fetchPermissionParent.setVisibility(View.VISIBLE);
                            }
                        } else {
                            loadingProgress.setVisibility(View.GONE);
                            fetchPermissionParent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        loadGameFriends();
                    }
                } else {
                    // Outside auth state 5 both state branches show the login panel.
                    if (state == 0) {
                        loadingProgress.setVisibility(View.GONE);
                        logInParent.setVisibility(View.VISIBLE);
                    } else {
                        loadingProgress.setVisibility(View.GONE);
                        logInParent.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                noInternetView.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for user_friends only. Success, cancel and error all rebuild the view, so the panel
     * always matches whatever token and permissions result.
     */
    private void loginWithFacebook() {
        ((MainActivity) getActivity()).loginWithFacebookCallback(Collections.singletonList("user_friends"),
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        if (getContext() != null) {
                            refreshView();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (getContext() != null) {
                            refreshView();
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if (getContext() != null) {
                            refreshView();
                        }
                    }
                });
    }

    /**
     * Auth states 4, 7, 6 and 1 start a Facebook login asking for public_profile and user_friends;
     * any other state only registers the callback, and state 3 also links the current user. The
     * callback is set before login or linking begins so the outcome reaches it.
     */
    private void onLogInClicked() {
        int loginState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());

        if (loginState == 4 ||
                loginState == 7 ||
                loginState == 6 ||
                loginState == 1) {
            ((MainActivity) getActivity()).setLoginCallback(callback);
            ((MainActivity) getActivity()).loginWithFacebook(Arrays.asList("public_profile", "user_friends"));
        } else {
            ((MainActivity) getActivity()).setLoginCallback(callback);

            if (loginState == 3) {
                ((MainActivity) getActivity()).linkCurrentUser();
            }
        }
    }

    /**
     * The friend list is read from the "fbf" key as a String[]; a null result map becomes a null
     * array, which showFacebookFriends treats as an empty list.
     */
    private void loadFacebookFriends() {
        AuthManager.getInstance().fetchFriends(new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> values) {
                if (getContext() != null) {
                    String[] friends = values == null ? null : (String[]) values.get("fbf");

                    showFacebookFriends(friends);
                }
            }
        });
    }

    /**
     * A null or empty array hides the spinner and shows the in-game invite panel instead of a
     * list. Otherwise each id becomes a FacebookFriend holding only that id, and loadFriendStats
     * resolves the uIds and fills in the rest while the spinner keeps running.
     */
    private void showFacebookFriends(String[] friends) {
        if (friends == null || friends.length < 1) {
            loadingProgress.setVisibility(View.GONE);
            getArguments().getBoolean("inGame", false);

            inGameInviteParent.setVisibility(View.VISIBLE);
        } else {
            List<Friend> data = new ArrayList<>();
            for (String friendId : friends) {
                FacebookFriend facebookFriend = new FacebookFriend();
                facebookFriend.setId(friendId);

                data.add(facebookFriend);
            }

            loadFriendStats(data);

            friendsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the view id; ids not listed here are ignored.
     */
    private void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.fetchFriends_friendList: {
                loginWithFacebook();

                break;
            }

            case R.id.fbLogIn_friendList: {
                onLogInClicked();

                break;
            }

            // The invite flow itself belongs to the host, reached through the listener.
            case R.id.fbInvite_friendList: {
                if (getContext() != null && listener != null) {
                    listener.onInviteRequested();
                }

                break;
            }

            // The Messenger and WhatsApp shares log through AnalyticsLogger.logShare2, while the
            // generic share passes the "InviteFriends" tag to LudoUtils.shareText instead.
            case R.id.messengerShare: {
                if (getActivity() != null) {
                    LudoUtils.shareToMessenger(getActivity(), "https://app-links.example/invite", true);
                    AnalyticsLogger.logShare2("InviteFriends");
                }

                break;
            }

            case R.id.whatsAppShare: {
                if (getActivity() != null) {
                    LudoUtils.shareToWhatsApp(getActivity(), "https://app-links.example/invite");
                    AnalyticsLogger.logShare2("InviteFriends");
                }

                break;
            }

            case R.id.genericShare: {
                if (getActivity() != null) {
                    LudoUtils.shareText(getActivity(), "https://app-links.example/invite", "InviteFriends");
                }

                break;
            }
        }
    }

    /**
     * Forwards the uId to the adapter's setPlayerOnline, but only while attached and after
     * onViewCreated has created the adapter; earlier calls do nothing.
     */
    public void removeFriend(String uId) {
        if (getContext() != null && friendsAdapter != null) {
            friendsAdapter.setPlayerOnline(uId);
        }
    }

    /**
     * Needs the current uid; the auth state is passed along to FriendManager, and the loaded buddy
     * map is handed to showGameFriends.
     */
    private void loadGameFriends() {
        if (getContext() != null && getActivity() != null) {
            String currentUser = ((MainActivity) getActivity()).getUid();
            int loginState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());

            if (currentUser != null) {
                FriendManager.getInstance().loadBuddyDetails(getContext(), currentUser, loginState, new ProfilesCallback() {
                    @Override
                    public void onProfilesLoaded(Map<String, BuddyInfo> infos) {
                        showGameFriends(infos);
                    }
                });
            }
        }
    }

    /**
     * Merges two sources into one list: buddy details from the loaded map and ids from
     * FriendManager.getFriendIds(). For example, a map with u1 and u2 and friend ids u2 and u3
     * gives u1 and u2 from the map and u3 as a type 2 entry, because the uids set skips u2 the
     * second time.
     */
    private void showGameFriends(Map<String, BuddyInfo> infos) {
        if (getContext() != null) {
            loadingProgress.setVisibility(View.GONE);

            Set<String> onlineFriends = FriendManager.getInstance().getFriendIds();

            // At least one source must be non-empty, so loadFriendStats here always receives at
            // least one entry and its counter can reach the total.
            if ((infos != null && infos.size() >= 1) || (onlineFriends != null && onlineFriends.size() >= 1)) {
                friendsList.setVisibility(View.VISIBLE);

                List<Friend> friends = new ArrayList<>();
                Set<String> uids = new HashSet<>();

                if (infos != null) {
                    for (String uId : infos.keySet()) {
                        BuddyInfo buddyInfo = infos.get(uId);

                        FriendEntry friend = new FriendEntry();
                        friend.setName(buddyInfo.getN());
                        friend.setAvatar(buddyInfo.getA());
                        // Type 1 when the buddy's getS() equals "1", otherwise 0; getS() must not
                        // be null here.
                        friend.setType(buddyInfo.getS().equals("1") ? 1 : 0);
                        friend.setuId(uId);

                        uids.add(uId);
                        friends.add(friend);
                    }
                }

                if (onlineFriends != null) {
                    for (String id : onlineFriends) {
                        if (!uids.contains(id)) {
                            // Type 2 entries carry only a uId; their name, avatar and stats are
                            // filled in later by loadFriendStats.
                            FriendEntry friend = new FriendEntry();
                            friend.setType(2);
                            friend.setuId(id);

                            friends.add(friend);
                        }
                    }
                }

                loadFriendStats(friends);

                friendsList.setVisibility(View.VISIBLE);
            } else {
                loadingProgress.setVisibility(View.GONE);

                getArguments().getBoolean("inGame", false);

                // The adapter is emptied so rows from an earlier load do not remain under the
                // no-buddy view.
                friendsAdapter.setItems(new ArrayList<Friend>());

                noBuddyView.setVisibility(View.VISIBLE);

                GameImageUtils.loadResourceInto(getContext(), R.drawable.ludo_buddy_w_n, buddyInviteIcon);
            }
        }
    }

    public void setRefreshListener(GamePagerAdapter.RefreshCallback listener) {
        this.refreshListener = listener;
    }

    /**
     * The counter is reset and the total fixed before any request starts. Each friend's chain ends
     * exactly once, either in loadStats or in onFriendChainEnded, and whichever ends last sorts
     * and publishes the list. For example, with three friends where one uId resolve returns null,
     * that failure counts 1, the other two stats loads count 2 and 3, and at 3 the list is shown.
     * A callback that arrives after detach is not counted, so the list is then never published.
     */
    private void loadFriendStats(List<Friend> friends) {
        loadedCount = 0;
        totalCount = friends.size();

        this.friends = friends;

        for (final Friend friend : this.friends) {
            if (getActivity() != null) {
                if (friend instanceof FacebookFriend) {
                    ((MainActivity) getActivity()).resolveUid(((FacebookFriend) friend).getId(), new FriendsCallback() {
                        @Override
                        public void onLoaded(Map<String, Object> values) {
                            if (getContext() != null && getActivity() != null) {
                                if (values != null) {
                                    final String uId = (String) values.get("uId");
                                    AuthManager.getInstance().setPref(((FacebookFriend) friend).getId(), uId);
                                    friend.setuId(uId);

                                    loadProfile(friend);
                                } else {
                                    onFriendChainEnded();
                                }
                            }
                        }
                    });
                } else {
                    // Game entries already carry a uId from showGameFriends.
                    loadProfile(friend);
                }
            }
        }
    }

    /**
     * A null user-info result ends the chain here; otherwise the name and avatar are stored and
     * the chain continues to the stats lookup.
     */
    private void loadProfile(final Friend friend) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).fetchUserInfo(friend.getuId(), new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> values) {
                    if (getContext() != null && getActivity() != null) {
                        if (values != null) {
                            String playerAvatar = (String) values.get("a");
                            String playerName = (String) values.get("n");

                            friend.setName(playerName);
                            friend.setAvatar(playerAvatar);

                            loadStats(friend);
                        } else {
                            onFriendChainEnded();
                        }
                    }
                }
            });
        }
    }

    /**
     * The count goes up whether or not stats came back, so a failed stats lookup still ends the
     * chain; such a friend keeps null stats and sorts after those with stats.
     */
    private void loadStats(final Friend friend) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).fetchUserStats(friend.getuId(), new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> values) {
                    if (getContext() != null) {
                        if (values != null) {
                            Account playerStats = (Account) values.get("S");

                            friend.setStats(playerStats);

                            if (playerStats != null && playerStats.getS() == 1) {
                                FriendManager.getInstance().addOnline(friend.getuId());
                            } else {
                                FriendManager.getInstance().removeOnline(friend.getuId());
                            }
                        }

                        loadedCount++;

                        if (loadedCount == totalCount) {
                            // sortFriends works in place and returns the same list.
                            friends = sortFriends(friends);

                            loadingProgress.setVisibility(View.GONE);

                            friendsAdapter.setItems(friends);
                        }
                    }
                }
            });
        }
    }

    /**
     * Ends a chain that failed before reaching loadStats, using the same last-one-publishes check.
     */
    private void onFriendChainEnded() {
        loadedCount++;

        if (loadedCount == totalCount) {
            friends = sortFriends(friends);

            loadingProgress.setVisibility(View.GONE);

            friendsAdapter.setItems(friends);
        }
    }

    /**
     * Collections.sort is stable, so entries that compare equal keep the order they were added in.
     */
    private List<Friend> sortFriends(List<Friend> values) {
        Collections.sort(values, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByStatus((Friend) o1, (Friend) o2);
            }

            // Entries of type 2 go after all others
            public int compareByStatus(Friend f1, Friend f2) {
                // For FriendEntry lists, types 0 and 1 come before type 2, type 2 entries are
                // ordered among themselves by stats, and types 0 and 1 compare equal so they keep
                // the map's order. Casting f2 relies on the list holding one kind only, which
                // holds for the lists built by showGameFriends and showFacebookFriends.
                if (f1 instanceof FriendEntry) {
                    FriendEntry entry1 = (FriendEntry) f1;

                    if (entry1.getType() == 2 &&
                            ((FriendEntry) f2).getType() == 2) {
                        return compareStats(f1, f2);
                    } else if (entry1.getType() != 2 &&
                            ((FriendEntry) f2).getType() == 2) {
                        return -1;
                    } else if (entry1.getType() == 2 &&
                            ((FriendEntry) f2).getType() != 2) {
                        return 1;
                    }

                    return 0;
                } else {
                    // Facebook friend lists are ordered purely by stats.
                    return compareStats(f1, f2);
                }
            }
        });

        return values;
    }

    /**
     * Orders by getS() ascending, with friends that have stats before those without. For example
     * getS() 0 against 2 gives -1, so the row bindStats draws with the offline background is
     * placed before the one drawn as busy.
     */
    private int compareStats(Friend friend1, Friend friend2) {
        if (friend1.getStats() != null && friend2.getStats() != null) {
            if (friend1.getStats().getS() < friend2.getStats().getS()) {
                return -1;
            }

            if (friend1.getStats().getS() > friend2.getStats().getS()) {
                return 1;
            }

            return 0;
        }

        if (friend1.getStats() != null && friend2.getStats() == null) {
            return -1;
        }

        if (friend1.getStats() == null && friend2.getStats() != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Callbacks to the host: onFriendsChanged after a login profile loads, onFriendPicked with a
     * uId chosen inside a game, and onInviteRequested from the invite button.
     */
    public interface FriendsListListener {
        void onFriendsChanged();

        void onFriendPicked(String uId);

        void onInviteRequested();
    }
}
