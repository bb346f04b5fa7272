package com.jaldarix.ludo.cardinal;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.ResultCallback;
import com.jaldarix.ludo.screen.BetRoomFragment;
import com.jaldarix.ludo.screen.ChallengeFragment;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.screen.SplashFragment;
import com.jaldarix.ludo.screen.TeamUpRoomFragment;
import com.jaldarix.ludo.util.AnalyticsLogger;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResponsePayload;
import com.jaldarix.ludo.util.ToastManager;
import com.facebook.AccessToken;
import com.google.ads.consent.ConsentForm;
import com.google.firebase.database.c_2;
import com.google.firebase.database.d_2;
import com.google.firebase.database.l;
import com.google.firebase.database.p;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLudoActivity extends android.support.v7.app.b_2 {

    private int gameMode = 0;

    private PlayerCountSelector adController;

    /**
     * Invite waiting to be handled: roomId, entry fee as a decimal string, and the friend-invite
     * flag, in that order. resumePendingAction casts each slot by its position.
     */
    private Object[] pendingArgs;
    private String cachedUserId;

    public Object[] getPendingArgs() {
        return pendingArgs;
    }

    public void clearPendingArgs() {
        pendingArgs = null;
    }

    private SplashFragment.SplashCallback pendingCallback;

    private boolean deferredUpdate;
    private boolean connected;

    private int retryCount = 0;
    private int roomStatus = 0;

    private boolean showWhatsNew;
    private String pendingRoomCode;
    private Map<String, Object> dailyBonusParams;

    private ConsentForm consentForm;

    private l coinsListener;
    private l friendsRef;
    private l creationsListener;

    private long lastSyncTime = 0L;
    private boolean inviteFromFriend;

    private ExitDialog exitDialog;

    ProgressDialog progressDialog;

    private ExitDialog leaveDialog;
    private ExitDialog freeCoinsDialog;

    private void deferInvite(final String roomId, final String entryFee, final boolean isFriendInvite) {
        if (roomId != null && entryFee != null) {
            android.support.v4.app.m fragmentManager = e();
            // An empty back stack means no screen is up yet, so the invite is only stored, to be
            // replayed later.
            if (fragmentManager.e() > 0) {
                final String currentTag = fragmentManager.a(fragmentManager.e() - 1).i();
                switch (currentTag) {
                    // While the splash screen is on top, the invite is only stored and not shown
                    // from here.
                    case "splashScreen":
                        pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                        break;
                    default:
                        // Without an application or base context the invite is dropped, and
                        // pendingArgs keeps whatever it held before.
                        if (getApplication() != null && getBaseContext() != null) {
                            if (currentTag.equals("multiPlayerScreen")) {

                                Fragment currentFragment = fragmentManager.a("multiPlayerScreen");
                                if (currentFragment instanceof MultiPlayerFragment) {
                                    String roomID = ((MultiPlayerFragment) currentFragment).getRoomId();
                                    // An invite for the room the multiplayer screen already holds
                                    // is ignored. An invite for a different room replaces the
                                    // stored one and is acted on at once.
                                    if (!roomId.equals(roomID)) {
                                        pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                                        resumePendingAction();
                                    }
                                }

                            } else {
                                pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
                                resumePendingAction();
                            }
                        }
                        break;
                }
            } else {
                pendingArgs = new Object[]{roomId, entryFee, isFriendInvite};
            }
        }
    }

    public void resumePendingAction() {

        // Requires pendingArgs to be set. States 4 and 5 clear it before the dialog opens. Every
        // other state leaves it in place, so the invite can be handled again after signing in.
        int state = AuthManager.getInstance().getLoginState(getCurrentUser());

        // login states 4 and 5 may accept the invite right away; the others sign in first
        switch (state) {
            case 4:
            case 5:
                final String id = (String) pendingArgs[0];
                final String entryFee = (String) pendingArgs[1];
                boolean isFriendInvite = (boolean) pendingArgs[2];

                clearPendingArgs();

                showInviteDialog(id, entryFee);
                break;

            case 6:
            case 3:
                ToastManager.getInstance().showToast(getString(R.string.logInMultiPlayerRule), false);
                linkCurrentUser();
                break;

            case 7:
                ToastManager.getInstance().showToast(getString(R.string.logInMultiPlayerRule), false);
                signInWithFacebookToken(AccessToken.a());
                break;

            default:
                ToastManager.getInstance().showToast(getString(R.string.logInMultiPlayerRule), false);
                requestSignIn();
                break;
        }
    }

    private void showInviteDialog(final String id, final String entryFee) {
        try {
            if (getApplication() != null && !isFinishing()) {
                // Only one invite dialog exists at a time; a newer invite replaces the one on
                // screen.
                dismissInviteDialog();

                exitDialog = new ExitDialog(this, 1);

                // The entry fee is inserted into the HTML message so it shows highlighted, and the
                // room id becomes the title.
                exitDialog.setMessageText(Html.fromHtml(String.format(Locale.ENGLISH, "Your friend has invited you to a play a match. Entry fee is <font color='#f9c61d'>%1s</font> coins.", entryFee)));
                exitDialog.setTitleText(id);
                exitDialog.setShowClose(true);
                exitDialog.setHideNo(true);
                exitDialog.setYesBackground(android.support.v4.content.a_2.a(this, R.drawable.green_button_bg));
                exitDialog.setYesText(getString(R.string.accept));

                exitDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onConfirm() {
                        dismissInviteDialog();
                        joinRoomIfAffordable(id, entryFee);
                    }

                    @Override
                    public void onCancel() {
                        dismissInviteDialog();
                    }

                    @Override
                    public void onDismiss() {
                    }
                });

                exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissInviteDialog();
                        } catch (Exception e) {
                            com.google.b.a.a.a.a.a_2.a(e);
                        }
                    }
                });

                exitDialog.show();

            }
        } catch (Exception exception) {
            com.google.b.a.a.a.a.a_2.a(exception);
        }

    }

    private void joinRoomIfAffordable(final String id, final String entryFee) {
        dismissProgressDialog();

        final Account account = AppPreferences.getInstance().getUserStats();

        if (account != null) {
            long coins = account.getCoins();
            // entryFee must be a decimal integer string, as Long.parseLong requires. A balance
            // equal to the fee is enough. With no stored account nothing happens, not even a
            // toast.
            long amount = Long.parseLong(entryFee);

            if (coins >= amount) {
                navigateToRoom(id);
            } else {
                ToastManager.getInstance().showToast(getString(R.string.needMoreCoins), false);
            }
        }
    }

    private void dismissInviteDialog() {
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            // Clearing the field makes a second call do nothing and lets showInviteDialog start
            // fresh.
            exitDialog = null;
        }
    }

    private void navigateToRoom(final String id) {
        if (!isFinishing()) {
            JSONObject object = new JSONObject();

            try {

                android.support.v4.app.m fragmentManager = e();

                // the lowest screen above home or splash, popped with everything above it
                String currentTag = null;
                // For a stack of splashScreen, home, game, gameOverScreen the walk stops at
                // "game", so popping "game" also removes gameOverScreen.
                for (int i = fragmentManager.e() - 1; i >= 0; i--) {
                    String name = fragmentManager.a(i).i();
                    if (name.equals("home") || name.equals("splashScreen")) {
                        break;
                    } else {
                        currentTag = name;
                    }
                }

                // With nothing above home or splash, no screen is popped and the multiplayer
                // screen is simply pushed on top.
                if (currentTag != null) {

                    Fragment currentFragment = fragmentManager.a(currentTag);

                    // Only the dialogs of that lowest screen are closed here; the screens above it
                    // are popped without this step.
                    switch (currentTag) {
                        case "home":
                            if (currentFragment != null && currentFragment instanceof HomeFragment) {
                                ((HomeFragment) currentFragment).resetAllDialogs();
                            }
                            break;
                        case "gameOverScreen":
                            if (currentFragment != null && currentFragment instanceof GameOverFragment) {
                                ((GameOverFragment) currentFragment).clearAllDialogs();
                            }
                            break;
                        case "game":
                            if (currentFragment != null && currentFragment instanceof GameFragment) {
                                ((GameFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "multiPlayerScreen":
                            if (currentFragment != null && currentFragment instanceof MultiPlayerFragment) {
                                ((MultiPlayerFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "challengeModeScreen":
                            if (currentFragment != null && currentFragment instanceof ChallengeFragment) {
                                ((ChallengeFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "teamupModeScreen":
                            if (currentFragment != null && currentFragment instanceof TeamUpRoomFragment) {
                                ((TeamUpRoomFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        case "betRoomScreen":
                            if (currentFragment != null && currentFragment instanceof BetRoomFragment) {
                                ((BetRoomFragment) currentFragment).dismissDialogs();
                            }
                            break;
                        default:
                            break;
                    }

                    if (getSoundController() != null) {
                        getSoundController().dismissStatsDialog();
                    }

                    resetNavigation();
                    e().a(currentTag, 1);
                }

                object.put("roomId", id);

                // Exactly one of teamup_mode and challenge_mode is set, chosen by
                // inviteFromFriend.
                if (inviteFromFriend) {
                    object.put("teamup_mode", true);
                } else {
                    object.put("challenge_mode", true);
                }

                object.put("challenge_action", 1);

                FragmentNavigator.getInstance().showScreen(this, 4, true, "multiPlayerScreen", object.toString());
                return;

            } catch (Exception ex) {
                com.google.b.a.a.a.a.a_2.a(ex);
            }
        }
    }

    /**
     * Example: "a=1&b&a=2&c=" yields {a=[1, 2], b=[null], c=[null]}. Keys keep their first-seen
     * order, and a repeated key collects its values in order.
     */
    public static Map<String, List<String>> parseQueryParams(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final String[] pairs = url.getQuery().split("&");

        for (String pair : pairs) {
            String key;
            String value = null;

            final int idx = pair.indexOf("=");

            if (idx > 0) {
                key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                key = pair;
            }

            if (!params.containsKey(key)) {
                params.put(key, new LinkedList<String>());
            }

            // An '=' with nothing after it also gives a null value, not an empty string.
            if (idx > 0 && pair.length() > idx + 1) {
                value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            }
            params.get(key).add(value);
        }

        return params;
    }

    private void clearStoredRooms() {
        String savedApps = AppPreferences.getInstance().getSavedApps();
        if (savedApps != null && !savedApps.isEmpty()) {
            // A value made only of commas splits to an empty array, so the saved list itself is
            // then left as it is.
            String[] appRoomArray = savedApps.split(",");

            if (appRoomArray.length > 0) {
                for (final String code : appRoomArray) {
                    // Blank entries are skipped and codes are trimmed, so " A, B" clears "A" and
                    // "B".
                    if (!code.trim().isEmpty() && AppPreferences.getInstance().getAppInfo(code.trim()) != null) {
                        AppPreferences.getInstance().setAppInfo(code.trim(), null);
                    }
                }

                // The list is cleared even when none of its codes had stored info.
                AppPreferences.getInstance().setSavedApps(null);
            }
        }
    }

    public int getGameMode() {
        return gameMode;
    }

    public int getRoomStatus() {
        return roomStatus;
    }

    public void setGameMode(int mode) {
        this.gameMode = mode;
    }

    public void setRoomStatus(int status) {
        this.roomStatus = status;
    }

    public void setRoomId(String id) {
        this.pendingRoomCode = id;
    }


    public void resolveUid(final String fUid, final FriendsCallback callback) {
        final String octoId = AuthManager.getInstance().getString(fUid);

        // An empty cached id counts as missing and triggers a database lookup.
        if (octoId == null || octoId.isEmpty()) {
            d_2 session = getDatabase();
            // Without a database the callback is never called.
            if (session == null) {
                return;
            }
            session.a("Mapping").a(fUid).b(new p() {
                @Override
                public void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                    // The callback gets null when the mapping is absent, empty or the read is
                    // cancelled. Otherwise it gets a map with the single key "uId". The looked-up
                    // id is not written to the cache here.
                    if (dataSnapshot == null || dataSnapshot.b() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }

                    String  value= dataSnapshot.a(String.class);
                    if(value==null || value.isEmpty()){
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }else {
                        if(callback!=null){
                            Map<String,Object> map=new HashMap<>();
                            map.put("uId",value);
                            callback.onLoaded(map);
                        }
                    }
                }

                @Override
                public void onCancelled(c_2 databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });
        } else {
            if (callback != null) {
                final Map<String, Object> data = new HashMap<>();
                data.put("uId", octoId);
                callback.onLoaded(data);
            }
        }
    }

    public void fetchUserInfo(final String uid, final FriendsCallback callback) {
        final String[] userInfo = AuthManager.getInstance().getStringArray(uid);
        d_2 session = getDatabase();
        // A cached entry counts only with at least three fields: name, avatar and the time it was
        // fetched. Shorter entries are read again from the database.
        if (session != null && (userInfo == null || userInfo.length < 3)) {

            session.a("U").a(uid).b(new p() {
                @Override
                public void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.b() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }

                    PlayerProfile profile = dataSnapshot.a(PlayerProfile.class);
                    if (profile != null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("n", profile.getN());
                        data.put("a", profile.getA());

                        // Cache layout matches the length check above: name, avatar, then fetch
                        // time in milliseconds.
                        AuthManager.getInstance().putStringArray(uid, new String[]{profile.getN(), profile.getA(), String.valueOf(Calendar.getInstance().getTimeInMillis())});
                        if(callback!=null){
                            callback.onLoaded(data);
                        }

                    } else {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(c_2 databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });

        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("n", userInfo[0]);
            data.put("a", userInfo[1]);
            if(callback!=null){
                callback.onLoaded(data);
            }
        }
    }

    public void fetchUserStats(final String uid, final FriendsCallback callback) {
        final Account account = AuthManager.getInstance().getGame(uid);


        if (account == null) {
            d_2 session = getDatabase();
            // Without a database the callback is never called.
            if (session == null) {
                return;
            }

            session.a("S").a(uid).b(new p() {
                @Override
                public void onDataChange(com.google.firebase.database.b_2 dataSnapshot) {
                    if (dataSnapshot == null || dataSnapshot.b() == null) {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                        return;
                    }
                    if (AppPreferences.getInstance().isDebugMode()) {
                        Log.d("###", "user stats : " + dataSnapshot.toString());
                    }
                    Account account = dataSnapshot.a(Account.class);

                    if (account != null) {
                        Map<String, Object> data = new HashMap<>();
                        // Callers find the stats under key "S", whether they came from the cache
                        // or from the database.
                        data.put("S", account);

                        AuthManager.getInstance().putGame(uid, account);
                        if(callback!=null){
                            callback.onLoaded(data);
                        }

                    } else {
                        if(callback!=null){
                            callback.onLoaded(null);
                        }
                    }
                }

                @Override
                public void onCancelled(c_2 databaseError) {
                    if(callback!=null){
                        callback.onLoaded(null);
                    }
                }
            });
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put("S", account);
            if(callback!=null){
                callback.onLoaded(data);
            }
        }
    }

    private void registerFcmToken(final String token) {
        if (token != null && !token.isEmpty()) {

            // The flag is cleared before the request and set again only when the server answers
            // status true, so a failed or rejected request leaves it false. The token is stored
            // even when no user id is known and nothing is sent.
            AppPreferences.getInstance().setGcmIdRegistered(false);
            AppPreferences.getInstance().setFcmId(token);

            final String payload;
            final String uid = getUserId();

            if (!TextUtils.isEmpty(uid)) {

                final JsonObject tokenObject = new JsonObject();

                // add header info
                final JsonObject headerObject = new JsonObject();
                // The call value differs per request: 1 here, 2 for presence, and 6 or 1 for
                // invites.
                headerObject.addProperty("call", "1");
                headerObject.addProperty("versionName", "9.20");
                tokenObject.add("header", headerObject);

                // token info

                final JsonObject tokenInfo = new JsonObject();
                tokenInfo.addProperty("token", token);
                tokenObject.add("data", tokenInfo);

                final JsonObject userInfo = new JsonObject();
                userInfo.addProperty("uid", uid);

                tokenObject.add("user", userInfo);

                final String json = new Gson().toJson(tokenObject);

                // msd is computed from the exact json string placed in the payload, so json must
                // not be rebuilt or reformatted after this point.
                final String msd = LudoUtils.sha1Hex(json);

                final ResponsePayload requestPayload = new ResponsePayload();
                requestPayload.setJson(json);
                requestPayload.setMsd(msd);

                ApiClient client = new ApiClient();
                client.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(final Object object) {
                        if (object != null) {
                            final JSONObject response = (JSONObject) object;
                            try {
                                boolean status = response.getBoolean("status");
                                if (status) {
                                    AppPreferences.getInstance().setGcmIdRegistered(true);
                                }
                            } catch (JSONException ex) {
                                com.google.b.a.a.a.a.a_2.a(ex);
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (AppPreferences.getInstance().isDebugMode()) {
                            Log.d("###", "failed to update fc token: " + message);
                        }
                    }
                });

                payload = new Gson().toJson(requestPayload);
                client.requestWrapped("registerFcm", getString(R.string.fcmRegisterService), payload);
            }

        }
    }

    private void sendPresence(final String[] friends) {
        final PlayerProfile profile = AppPreferences.getInstance().getUserData();

        final String uid = getUserId();
        if (profile != null && !TextUtils.isEmpty(uid)) {
            final JsonObject presenceObject = new JsonObject();

            // add header info
            final JsonObject headerObject = new JsonObject();
            headerObject.addProperty("call", "2");
            headerObject.addProperty("versionName", "9.20");
            presenceObject.add("header", headerObject);

            final JsonObject presence = new JsonObject();

            // add friend ids

            JsonArray array = new JsonArray();
            // friends must not be null. An empty array sends an empty fbFriends list.
            for (String friend : friends) {
                array.add(friend);
            }

            presence.add("fbFriends", array);
            presence.addProperty("userName", profile.getN());
            presence.addProperty("avtar", profile.getA());

            presenceObject.add("data", presence);

            final JsonObject userInfo = new JsonObject();
            userInfo.addProperty("uid", uid);

            presenceObject.add("user", userInfo);

            final String json = new Gson().toJson(presenceObject);

            final String msd = LudoUtils.sha1Hex(json);

            final ResponsePayload payload = new ResponsePayload();
            payload.setJson(json);
            payload.setMsd(msd);

            ApiClient client = new ApiClient();
            client.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(final Object object) {
                    if (object != null) {
                        final JSONObject response = (JSONObject) object;
                        try {
                            boolean status = response.getBoolean("status");
                        } catch (JSONException ex) {
                            com.google.b.a.a.a.a.a_2.a(ex);
                        }
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
            final String data = new Gson().toJson(payload);

            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending presence: " + data);
            }

            client.requestWrapped("presenceFcm", getString(R.string.fcmPresenceService), data);
        }
    }

    public void sendRoomInvite(final String[] friends, final String roomId, final long fees, final boolean showQuickJoin) {
        final PlayerProfile profile = AppPreferences.getInstance().getUserData();

        final String uid = getUserId();
        if (profile != null && !TextUtils.isEmpty(uid)) {
            final JsonObject invite = new JsonObject();

            // add header info
            final JsonObject headerObject = new JsonObject();

            // Quick-join invites use call 6, ordinary ones call 1.
            if (showQuickJoin) {
                headerObject.addProperty("call", "6");
            } else {
                headerObject.addProperty("call", "1");
            }

            headerObject.addProperty("versionName", "9.20");
            invite.add("header", headerObject);

            final JsonObject inviteData = new JsonObject();

            // add friend ids

            JsonArray array = new JsonArray();
            for (String friend : friends) {
                array.add(friend);
            }

            inviteData.add("fbFriends", array);


            // The fee is sent as a string, while app_version is sent as a number.
            inviteData.addProperty("matchFee", String.valueOf(fees));
            inviteData.addProperty("userName", profile.getN());
            inviteData.addProperty("avtar", profile.getA());
            inviteData.addProperty("roomId", roomId);
            inviteData.addProperty("app_version", Integer.valueOf(920));

            invite.add("data", inviteData);

            final JsonObject userInfo = new JsonObject();
            userInfo.addProperty("uid", uid);

            invite.add("user", userInfo);

            final String json = new Gson().toJson(invite);

            final String msd = LudoUtils.sha1Hex(json);

            final ResponsePayload payload = new ResponsePayload();
            payload.setJson(json);
            payload.setMsd(msd);

            // Logged before the request, whatever the server answers.
            AnalyticsLogger.logInviteSent();

            ApiClient client = new ApiClient();
            client.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(final Object object) {
                    if (object != null) {
                        final JSONObject response = (JSONObject) object;
                        try {
                            boolean status = response.getBoolean("status");
                        } catch (JSONException ex) {
                            com.google.b.a.a.a.a.a_2.a(ex);
                        }
                    }
                }

                @Override
                public void onError(String message) {
                }
            });

            final String data = new Gson().toJson(payload);

            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending room invite: " + data);
            }

            client.requestWrapped("inviteFcm", getString(R.string.fcmInviteService), data);
        }
    }

    public Map<String, Object> getUserDataMap() {
        return dailyBonusParams;
    }

    public void startMatchmaking(final String roomId) {
        try {
            // Any earlier selector is closed first, so adController tracks only one.
            dismissMatchmaking();

            adController = new PlayerCountSelector(this, 3, isFeatureEnabled());

            adController.setListener(new PlayerCountSelector.PlayerCountListener() {
                @Override
                public void onPlay(int type, int players, boolean isBot, int mode, long fee) {
                    dismissMatchmaking();

                    // Mode 1 goes through showAdBeforeJoin, and other modes resume the room
                    // directly. A fresh Player is passed each time.
                    if (mode == 1) {
                        Player player = new Player();
                        showAdBeforeJoin(roomId, player, players, mode, fee);
                    } else {
                        Player player = new Player();
                        resumeRoom(roomId, player, players, mode);
                    }
                }

                @Override
                public void onDismissed() {
                    dismissMatchmaking();
                    refreshHomeFragment();
                }
            });

            adController.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // clearActivity has to run before dismissMatchmaking, because that call nulls
                    // adController.
                    if (adController != null) {
                        adController.clearActivity();
                    }
                    dismissMatchmaking();
                }
            });
            adController.show();

        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    private void showAdBeforeJoin(final String roomId, final Player player, final int numOfPlayers, final int mode, final long fee) {
        // State 5 skips the sign-in step and goes straight to the audio permission request.
        if (AuthManager.getInstance().getLoginState(getCurrentUser()) != 5) {

            attachHomeListener(new HomeFragment.AuthCallback() {
                @Override
                public void onSuccess() {
                    if (getBaseContext() != null) {
                        requestAudioPermission(new LifecycleCallback() {
                            @Override
                            public void onReady() {
                                if (getBaseContext() != null) {
                                    Account account = AppPreferences.getInstance().getUserStats();
                                    // After sign-in with the permission granted, the room resumes
                                    // only when getC() covers the fee; otherwise nothing happens.
                                    if (account != null && fee <= account.getC()) {
                                        resumeRoom(roomId, player, numOfPlayers, mode);
                                    }
                                }
                            }

                            @Override
                            public void onFailed() {
                                if (getBaseContext() != null) {
                                    resumeRoom(roomId, player, numOfPlayers, mode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }
            });
        } else {
            // Both outcomes of the permission request resume the room, as long as the base context
            // is still there.
            requestAudioPermission(new LifecycleCallback() {
                @Override
                public void onReady() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }

                @Override
                public void onFailed() {
                    if (getBaseContext() != null) {
                        resumeRoom(roomId, player, numOfPlayers, mode);
                    }
                }
            });
        }
    }

    private void dismissMatchmaking() {
        if (adController != null) {
            if (adController.isShowing()) {
                adController.dismiss();
            }
            // Nulling the field lets startMatchmaking and the cancel listener tell that no
            // selector is open.
            adController = null;
        }
    }

    public interface StringResultCallback {
        void onResult(String value);
    }

}
