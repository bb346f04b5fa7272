/*
 * Keeps the signed-in player's social state in one lazily created singleton: friend ids cached
 * from the saved buddies in AppPreferences, player ids of social-login friends, ids sent a request
 * this session, buddy entries loaded from a Realtime Database instance, and ids of friends seen
 * online. Screens ask it whether a request may be sent, and it shows the incoming-request and
 * unfriend dialogs. Their buttons call Firebase callable functions and post hashed JSON packets
 * through ApiClient. Local sets are changed as soon as a call is issued, and the completion
 * listeners only log. clearAll resets the session data, and clearInstance drops the singleton
 * itself.
 */
package com.jaldarix.ludo.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.BuddyInfo;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.FriendRequestDialog;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.ResultCallback;
import com.facebook.AccessToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendManager {
    /**
     * Null until the first getInstance, and null again after clearInstance.
     */
    private static FriendManager instance;
    /**
     * Keyed by player id. It stays null until loadBuddyDetails gets its first database answer, and
     * while it is null addBuddy does nothing and loadBuddyDetails queries again; clearAll sets it
     * back to null.
     */
    private HashMap<String, BuddyInfo> buddyMap;
    /**
     * Copied lazily from the saved buddies by getFriendIds. addFriend and removeFriend keep it in
     * step with the stored set; null means it has not been loaded, or nothing was stored.
     */
    private Set<String> friendIds;
    /**
     * Holds player ids resolved in fetchFacebookFriends, not social-network ids. It is created on
     * the first add, and because it is a list with no duplicate check, a repeated fetch adds the
     * same ids again.
     */
    private ArrayList<String> facebookFriendIds;
    /**
     * Callable-functions client, fetched on first use by each method that makes a call.
     */
    private FirebaseFunctions functions;
    /**
     * Ids sent a request this session, so a second request to the same player can be refused;
     * clearRequests and clearAll drop it.
     */
    private ArrayList<String> sentRequestIds;
    /**
     * Only the newest request dialog is kept. Showing another replaces this reference, so
     * dismissRequestDialog and the timer act on the newest one.
     */
    private FriendRequestDialog requestDialog;
    private ExitDialog unfriendDialog;
    /**
     * Bound to the looper of the thread that called startDismissTimer, and replaced on each start.
     */
    private Handler handler;
    /**
     * One shared instance, so that removeCallbacks in cancelDismissTimer can find and cancel the
     * pending post.
     */
    Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                dismissRequestDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // Ids of players last seen online
    private final Set<String> onlineIds = new HashSet<>();
    /**
     * Request senders waiting for flushPendingRemovals; because it is a set, queuing the same
     * sender twice sends one seen call.
     */
    private final Set<String> pendingRemovals = new HashSet<>();

    /**
     * Creates the instance on first use and returns the same object until clearInstance.
     */
    public static FriendManager getInstance() {
        if (instance == null) {
            instance = new FriendManager();
        }
        return instance;
    }

    /**
     * Only the static reference is dropped. The current object keeps its sets and map, and the
     * next getInstance builds a new one whose fields start null or empty.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Returns friendId unchanged when every check in canSendRequest passes. Otherwise it returns
     * null; canSendRequest has then shown a toast with the reason, except for the self check,
     * which shows nothing.
     */
    public String getValidFriendId(Context context, String loggedVersion, String friendId, String ownId) {
        if (canSendRequest(context, loggedVersion, friendId, ownId)) {
            return friendId;
        }
        return null;
    }

    /**
     * The checks run in order and the first failing one returns, so only one reason is toasted: a
     * player who is both a friend and already sent a request gets only the buddy-list message.
     * loggedVersion null or "1" passes; any other string is refused.
     */
    private boolean canSendRequest(Context context, String loggedVersion, String friendId, String ownUid) {
        if (ownUid.equals(friendId)) {
            return false;
        }
        if (loggedVersion != null && !loggedVersion.equals("1")) {
            ToastManager manager = ToastManager.getInstance();
            manager.showMessage(context.getString(R.string.opponnet_not_logged_in_fb_or_on_diff_version), false);
            return false;
        }
        // Passes false so that this method's own buddy_list_full message is shown instead of the
        // one from isFriendListFull.
        if (isFriendListFull(false)) {
            ToastManager.getInstance().showMessage(context.getString(R.string.buddy_list_full), false);
            return false;
        }
        // getFriendIds may load the set from preferences here, on first use.
        if (getFriendIds() != null && getFriendIds().contains(friendId)) {
            ToastManager manager = ToastManager.getInstance();
            manager.showMessage(context.getString(R.string.already_in_buddy_list), false);
            return false;
        }
        if (sentRequestIds != null && friendId != null && sentRequestIds.contains(friendId)) {
            ToastManager.getInstance().showMessage(context.getString(R.string.earlier_sent_request), false);
            return false;
        }
        if (facebookFriendIds != null && facebookFriendIds.contains(friendId)) {
            ToastManager.getInstance().showMessage(context.getString(R.string.already_in_fb_list), false);
            return false;
        }
        return true;
    }

    /**
     * Runs only when a current access token holds the user_friends permission; otherwise it
     * returns without calling the callback. Each friend id from AuthManager is mapped to a player
     * uid, either from a stored pref or through MainActivity.resolveUid. The uid is added to
     * facebookFriendIds, and the callback fires once with an empty map after all ids are counted.
     */
    public void fetchFacebookFriends(final Activity activity, final FriendsCallback callback) {
        final AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        if (currentAccessToken != null && currentAccessToken.getPermissions().contains("user_friends")) {
            AuthManager.getInstance().fetchFriends(new com.jaldarix.ludo.util.ResultCallback() {
                @Override
                public void onResult(Map<String, Object> map) {
                    if (map != null) {
                        // The "fbf" entry is cast to a String array.
                        final String[] ids = (String[]) map.get("fbf");
                        // A one-element array lets the anonymous callbacks below raise a shared
                        // count, which a plain local int cannot allow.
                        final int[] fetchingCount = new int[1];
                        for (String id : ids) {
                            final String fbId = id;
                            String uId = AuthManager.getInstance().getPref(fbId);
                            // A cached uid is counted at once, on this thread, with no lookup.
                            if (uId != null && !uId.isEmpty()) {
                                addFacebookFriendId(uId);
                                fetchingCount[0] = fetchingCount[0] + 1;
                                // The callback fires when the count reaches ids.length. With three
                                // ids of which two are cached, the count is 2 after the loop and
                                // reaches 3 when resolveUid answers. An empty array, or a lookup
                                // that answers with a null map, never reaches the length, so the
                                // callback is then not called.
                                if (fetchingCount[0] == ids.length && callback != null) {
                                    callback.onLoaded(new HashMap<String, Object>());
                                }
                            } else {
                                ((MainActivity) activity).resolveUid(fbId, new FriendsCallback() {
                                    @Override
                                    public void onLoaded(Map<String, Object> map) {
                                        Log.d("###", "fetchFacebookFriends result " + map);
                                        if (activity == null || map == null) {
                                            return;
                                        }
                                        final String uId = (String) map.get("uId");
                                        // Storing the mapping lets the next fetch take the cached
                                        // path for this friend.
                                        AuthManager.getInstance().setPref(fbId, uId);
                                        addFacebookFriendId(uId);
                                        fetchingCount[0] = fetchingCount[0] + 1;
                                        if (fetchingCount[0] == ids.length && callback != null) {
                                            callback.onLoaded(new HashMap<String, Object>());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    private void addFacebookFriendId(String ids) {
        Log.d("###", "fetchFacebookFriends result ids" + ids);
        if (this.facebookFriendIds == null) {
            this.facebookFriendIds = new ArrayList<>();
        }
        this.facebookFriendIds.add(ids);
    }

    /**
     * Does nothing without a context or a non-empty id. The profile is built from uid and fbId
     * with the avatar, and id and ids are handed on as sendAddRequest's uid and fbId. id is then
     * recorded in sentRequestIds and the toast and tracker fire, even when sendAddRequest skipped
     * sending because ids or the stored user profile was null.
     */
    public void sendFriendRequest(Context context, String uid, String fbId, String avatar, String id, String ids) {
        if (context == null || id == null || id.isEmpty()) {
            return;
        }
        PlayerProfile profile = new PlayerProfile(uid, fbId);
        profile.setA(avatar);
        sendAddRequest(context, profile, id, ids);
        if (this.sentRequestIds == null) {
            this.sentRequestIds = new ArrayList<>();
        }
        this.sentRequestIds.add(id);
        ToastManager.getInstance().showMessage(context.getString(R.string.frn_req_sent), false);
        Tracker2.logFriendState(1);
    }

    /**
     * Sends only when all four values and the stored user profile are present. It sends two
     * things: an HTTP invite packet, whose fbFriends array gets uid and whose user field gets
     * fbId, and the addNotications callable with names and avatars.
     */
    public void sendAddRequest(Context context, PlayerProfile playerProfile, String uid, String fbId) {
        PlayerProfile userProfile = AppPreferences.getInstance().getUserData();
        if (playerProfile != null && uid != null && fbId != null && userProfile != null) {
            sendInviteNotification(context, uid, fbId);
            pingForAddNotifications(uid, playerProfile.getN(), playerProfile.getA(), userProfile.getN(), userProfile.getA());
        }
    }

    /**
     * The payload carries the recipient's id, name and avatar and the sender's name and avatar;
     * the result is only logged.
     */
    public void pingForAddNotifications(String rid, String rName, String rAvatar, String sName, String sAvatar) {
        Log.d("###", "pingForAddNotifications called" + rid);
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Map<String, Object> event = new HashMap<>();
        event.put("rUid", rid);
        event.put("rName", rName);
        event.put("rAv", rAvatar);
        event.put("sName", sName);
        event.put("sAv", sAvatar);
        functions.getHttpsCallable("addNotications").call(event)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        Log.d("###", " getData " + task.getResult().getData() + " getException " + task.getException() + " ");
                        return (Map<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        try {
                            Log.d("###", " getResult " + task.getResult() + " getException " + task.getException() + " isSuccessful " + task.isSuccessful());
                        } catch (Exception e) {
                            Log.d("###", " exception " + e);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Does nothing for a null or empty friendId. For an offline requester, it first adds a buddy
     * entry with T "1" and S "3", which loadBuddyDetails' filter would also keep. Accept and
     * Reject call respondToFriendRequest with 1 or 0 and close the dialog; if neither is pressed,
     * the timer closes it after five seconds.
     */
    public void showFriendRequestDialog(Context context, FragmentManager manager, String friendId, String playerName, String avatarUrl, boolean isOnline, String requestKey) {
        try {
            if (friendId != null && !friendId.isEmpty()) {
                if (!isOnline) {
                    addBuddy(friendId, playerName, avatarUrl);
                }
                requestDialog = new FriendRequestDialog();
                requestDialog.setAvatarUrl(avatarUrl);
                requestDialog.setPlayerName(playerName);
                requestDialog.setFriendOnline(isOnline);
                requestDialog.setListener(new FriendRequestDialog.FriendRequestListener() {
                    @Override
                    public void onAccept() {
                        respondToFriendRequest(friendId, 1, requestKey);
                        Tracker2.logFriendState(3);
                        dismissRequestDialog();
                    }

                    @Override
                    public void onReject() {
                        respondToFriendRequest(friendId, 0, requestKey);
                        Tracker2.logFriendState(5);
                        dismissRequestDialog();
                    }
                });
                requestDialog.show(manager, "friendRequestRecived");
                SoundManager.getInstance().playPopup(context);
                // The timer starts only after show, and restarting cancels any timer left from an
                // earlier dialog.
                startDismissTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or showing the dialog sets the notification-received
            // flag in preferences.
            AppPreferences.getInstance().setNotificationReceived(true);
        }
    }

    /**
     * The reference is kept after dismissing, so a later call finds the dialog no longer visible
     * and does nothing.
     */
    private void dismissRequestDialog() {
        try {
            if (requestDialog == null) {
                return;
            }
            if (requestDialog.isVisible()) {
                requestDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling first keeps at most one pending dismiss task.
     */
    private void startDismissTimer() {
        cancelDismissTimer();
        // A Handler made with no Looper argument binds to the calling thread's looper, so this
        // must run on a thread that has one, such as the UI thread that shows the dialog.
        handler = new Handler();
        handler.postDelayed(dismissTask, 5000);
    }

    private void cancelDismissTimer() {
        if (handler != null) {
            handler.removeCallbacks(dismissTask);
            handler = null;
        }
    }

    /**
     * When accepting with a full list, it shows the exceed toast and returns before anything is
     * sent, and the buddy entry stays. Otherwise it removes the buddy entry and calls the callable
     * with sUid and s (1 or 0). Only when accepting does it also send the accept packet and add
     * the friend.
     */
    public void respondToFriendRequest(String uid, int accept, String requestKey) {
        if (accept == 1 && isFriendListFull(true)) {
            return;
        }
        removeBuddy(uid);
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Log.d("###", "friendRequestAccepted called" + uid + " isRequestAcceptedRejected " + accept);
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Map<String, Object> event = new HashMap<>();
        event.put("sUid", uid);
        event.put("s", accept);
        functions.getHttpsCallable("friendRequestAcceptedAndRejected").call(event)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        Log.d("###", " getData friendRequestAccepted " + task.getResult().getData() + " getException " + task.getException() + " ");
                        return (Map<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        try {
                            Log.d("###", " getResult friendRequestAccepted " + task.getResult() + " getException " + task.getException() + " isSuccessful " + task.isSuccessful());
                        } catch (Exception e) {
                            Log.d("###", " exception " + e);
                            e.printStackTrace();
                        }
                    }
                });
        // The local friend set changes right after the call is issued, whatever the call later
        // returns.
        if (accept == 1) {
            sendAcceptNotification(uid, requestKey);
            addFriend(uid);
        }
    }

    /**
     * The msd field is computed over the exact JSON string that is also stored as the payload's
     * json, so nothing may change packetJson between hashing and sending.
     */
    private void sendAcceptNotification(String fbId, String uid) {
        PlayerProfile userProfile = AppPreferences.getInstance().getUserData();
        if (userProfile != null && !TextUtils.isEmpty(uid)) {
            JsonObject data;
            JsonObject packet = new JsonObject();
            JsonObject header = new JsonObject();
            // The three packet builders in this class share one layout and differ only in this
            // header call value: "2" for invites, "3" here, "4" for removals.
            header.addProperty("call", "3");
            header.addProperty("versionName", "9.20");
            packet.add("header", header);
            data = new JsonObject();
            JsonArray array = new JsonArray();
            array.add(fbId);
            data.add("fbFriends", array);
            data.addProperty("userName", userProfile.getN());
            data.addProperty("avtar", userProfile.getA());
            packet.add("data", data);
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            packet.add("user", user);
            // Gson keeps JsonObject properties in insertion order, so building the packet the same
            // way always gives the same string and the same digest.
            String packetJson = new Gson().toJson(packet);
            String digest = LudoUtils.sha1Hex(packetJson);
            ResponsePayload payload = new ResponsePayload();
            payload.setJson(packetJson);
            payload.setMsd(digest);
            // A new client per send; its callback only logs the response when status is true.
            ApiClient apiClient = new ApiClient();
            apiClient.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    if (object != null) {
                        JSONObject jsonObject = (JSONObject) object;
                        try {
                            if (jsonObject.getBoolean("status")) {
                                Log.d("###", "invite response " + jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Log.d("###", "onFailed : updateFCMToken reason : " + error);
                }
            });
            // The payload is serialized again, so the packet travels as a string field inside the
            // outer JSON next to its digest.
            String json = new Gson().toJson(payload);
            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending room invite: " + json);
            }
            apiClient.requestWrapped("inviteFcm", LudoApp.getAppContext().getString(R.string.fcmInviteService), json);
        }
    }

    /**
     * The labels are swapped against the callbacks. The "yes" slot shows the no text on green, and
     * the "no" slot shows the yes text on red, so onYes means the player kept the friend and onNo
     * means they confirmed the unfriend. Does nothing for a null context, and any exception while
     * building the dialog is only printed.
     */
    public void confirmUnfriend(final Context context, final String fbId, final String uid, final ActionCallback callback) {
        if (context != null) {
            try {
                final WeakReference weakContext = new WeakReference(context);
                unfriendDialog = new ExitDialog(context, 1);
                unfriendDialog.setTitle("Unfriend?");
                unfriendDialog.setMessage((CharSequence) "Are you sure you want to unfriend this buddy?");
                unfriendDialog.setYesText(context.getString(R.string.no));
                unfriendDialog.setYesBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.green_button_bg));
                unfriendDialog.setNoText(context.getString(R.string.yes));
                unfriendDialog.setNoBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.red_button_bg));
                unfriendDialog.setCloseVisible(true);
                unfriendDialog.setListener(new ExitDialog.ExitDialogListener() {
                    @Override
                    public void onYes() {
                        // Keeping the friend reports onStop and sends nothing.
                        dismissUnfriendDialog();
                        if (callback != null) {
                            callback.onStop();
                        }
                    }

                    @Override
                    public void onNo() {
                        // Goes ahead only while the weak reference still resolves. Then it sends
                        // the removal packet and the unfriend call, removes the id locally, and
                        // reports onStart.
                        if (weakContext.get() != null) {
                            dismissUnfriendDialog();
                            sendRemovalNotification(context, fbId, uid);
                            unfriendUser(fbId);
                            // unfriendUser has already removed the id; a second remove of a
                            // missing id changes nothing.
                            removeFriend(fbId);
                            if (callback != null) {
                                callback.onStart();
                            }
                        }
                    }
                });
                // Back or outside-touch cancel only closes the dialog, and neither callback method
                // is called.
                unfriendDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissUnfriendDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                unfriendDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulling the reference makes later calls do nothing until confirmUnfriend builds a new
     * dialog.
     */
    private void dismissUnfriendDialog() {
        try {
            if (unfriendDialog != null) {
                if (unfriendDialog.isShowing()) {
                    unfriendDialog.dismiss();
                }
                unfriendDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the id as fUId to the unfriend callable. The id is removed from the stored and
     * in-memory sets right after the call is issued, and the result is only logged.
     */
    public void unfriendUser(String fbId) {
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Log.d("###", "unfriendUser called" + fbId);
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Map<String, Object> event = new HashMap<>();
        event.put("fUId", fbId);
        functions.getHttpsCallable("unfriend").call(event)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        Log.d("###", " getData friendRequestAccepted " + task.getResult().getData() + " getException " + task.getException() + " ");
                        return (Map<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        try {
                            Log.d("###", " getResult friendRequestAccepted " + task.getResult() + " getException " + task.getException() + " isSuccessful " + task.isSuccessful());
                        } catch (Exception e) {
                            Log.d("###", " exception " + e);
                            e.printStackTrace();
                        }
                    }
                });
        removeFriend(fbId);
    }

    /**
     * Tells the seenFriendRequest callable that the request from sentUid was seen; the result is
     * only logged.
     */
    public void markFriendRequestSeen(String sentUid) {
        Log.d("###", "seenFriendRequest called" + sentUid);
        if (functions == null) {
            functions = FirebaseFunctions.getInstance();
        }
        Map<String, Object> event = new HashMap<>();
        event.put("sUid", sentUid);
        functions.getHttpsCallable("seenFriendRequest").call(event)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(Task<HttpsCallableResult> task) {
                        Log.d("###", " getData friendRequestAccepted " + task.getResult().getData() + " getException " + task.getException() + " ");
                        return (Map<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(Task<Map<String, Object>> task) {
                        try {
                            Log.d("###", " getResult friendRequestAccepted " + task.getResult() + " getException " + task.getException() + " isSuccessful " + task.isSuccessful());
                        } catch (Exception e) {
                            Log.d("###", " exception " + e);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns the cached map at once if there is one. Otherwise it queries only when id is
     * non-null and limit is 5; any other limit neither queries nor calls the callback. It keeps
     * children whose S or T is "1": S "3" with T "1" is kept, while S "0" with T "0" is dropped.
     */
    public void loadBuddyDetails(Context context, final String id, int limit, final ProfilesCallback callback) {
        if (context == null) {
            return;
        }
        if (buddyMap != null) {
            if (callback != null) {
                callback.onProfilesLoaded(buddyMap);
            }
            return;
        }
        if (id != null && limit == 5) {
            getBuddyDbRef(context)
                    .child("N")
                    .child(id)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The map is replaced before the callback even when the snapshot is
                            // empty, so an empty result is cached and not asked for again.
                            buddyMap = new HashMap<>();
                            if (!(dataSnapshot == null || dataSnapshot.getValue() == null)) {
                                for (DataSnapshot node : dataSnapshot.getChildren()) {
                                    Log.v("###", "" + node.getKey());
                                    Log.v("###", "" + node.getValue(BuddyInfo.class));
                                    BuddyInfo buddyInfo = node.getValue(BuddyInfo.class);
                                    if (buddyInfo.getS().equalsIgnoreCase("1") || buddyInfo.getT().equalsIgnoreCase("1")) {
                                        buddyMap.put(node.getKey(), buddyInfo);
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onProfilesLoaded(buddyMap);
                            }
                        }

                        // On a cancelled read the callback gets null and buddyMap stays null, so
                        // the next call queries again.
                        @Override
                        public void onCancelled(DatabaseError error) {
                            if (callback != null) {
                                callback.onProfilesLoaded(null);
                            }
                        }
                    });
        }
    }

    /**
     * Uses the database instance named in resources; under its root, "N" holds buddy entries and
     * "B" holds friend ids.
     */
    private DatabaseReference getBuddyDbRef(Context context) {
        return FirebaseDatabase.getInstance(context.getString(R.string.realTimeDbBuddyInstance)).getReference();
    }

    /**
     * Ignored while buddyMap is null, which means before loadBuddyDetails has loaded it.
     */
    public void addBuddy(String friendId, String name, String avatar) {
        if (friendId != null && name != null && buddyMap != null) {
            BuddyInfo info = new BuddyInfo();
            info.setA(avatar);
            info.setN(name);
            info.setT("1");
            info.setS("3");
            buddyMap.put(friendId, info);
        }
    }

    public void removeBuddy(String friendId) {
        if (friendId != null && buddyMap != null && buddyMap.containsKey(friendId)) {
            buddyMap.remove(friendId);
        }
    }

    /**
     * Uses the same id and limit-5 gate as loadBuddyDetails. The cached set is returned unless
     * forceReload is set or it is not loaded yet. A fresh read replaces the stored buddies but not
     * the friendIds field, which takes the stored set only while it is still null.
     */
    public void loadFriendIds(Context context, int limit, final String id, final TagsCallback callback, boolean forceReload) {
        if (id != null && limit == 5) {
            if (callback != null && getFriendIds() != null && !forceReload) {
                callback.onKeysReceived(getFriendIds());
            } else {
                getBuddyDbRef(context)
                        .child("B")
                        .child(id)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Set<String> friendIdSet = new HashSet<>();
                                if (!(dataSnapshot == null || dataSnapshot.getValue() == null)) {
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        Log.v("###", "" + snapshot.getKey());
                                        friendIdSet.add(snapshot.getKey());
                                    }
                                    if (callback != null) {
                                        callback.onKeysReceived(friendIdSet);
                                    }
                                    AppPreferences.getInstance().setSavedBuddies(friendIdSet);
                                } else {
                                    if (callback != null) {
                                        callback.onKeysReceived(null);
                                    }
                                    AppPreferences.getInstance().setSavedBuddies(friendIdSet);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                                // A cancelled read leaves the stored set as it was.
                                if (callback != null) {
                                    callback.onKeysReceived(null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Adds the id to the stored set, creating it if absent, and to the in-memory set only when
     * that is already loaded; if it is not loaded, getFriendIds picks the id up from storage
     * later.
     */
    public void addFriend(String id) {
        Set<String> ids = AppPreferences.getInstance().getSavedBuddies();
        if (ids == null) {
            ids = new HashSet<>();
        }
        ids.add(id);
        if (friendIds != null) {
            friendIds.add(id);
        }
        AppPreferences.getInstance().setSavedBuddies(ids);
    }

    /**
     * The online set is cleared for the id only when the in-memory friend set is loaded.
     */
    public void removeFriend(String id) {
        Set<String> ids = AppPreferences.getInstance().getSavedBuddies();
        if (ids != null) {
            ids.remove(id);
            AppPreferences.getInstance().setSavedBuddies(ids);
        }
        if (friendIds != null) {
            friendIds.remove(id);
            removeOnline(id);
        }
    }

    /**
     * Returns the field itself, so changes made by callers show up here too; it stays null when
     * nothing is stored.
     */
    public Set<String> getFriendIds() {
        if (friendIds == null) {
            Set<String> ids = AppPreferences.getInstance().getSavedBuddies();
            if (ids != null) {
                friendIds = new HashSet<>(ids);
            }
        }
        return friendIds;
    }

    public int getFriendCount() {
        if (getFriendIds() != null) {
            return getFriendIds().size();
        }
        return 0;
    }

    /**
     * Full means count at or above the limit in preferences: with a limit of 50, a 50th friend
     * makes the list full. With no saved buddies the count is 0.
     */
    public boolean isFriendListFull(boolean showToast) {
        if (getFriendCount() >= AppPreferences.getInstance().getBuddyLimit()) {
            if (showToast) {
                ToastManager.getInstance().showMessage(LudoApp.getAppContext().getString(R.string.exceed_no_of_frns), false);
            }
            return true;
        }
        return false;
    }

    /**
     * Static, so it needs no instance. It uses header call "2", puts toFbId in fbFriends and
     * senderUid in the user field, and sends nothing when senderUid is empty or there is no stored
     * profile.
     */
    public static void sendInviteNotification(Context context, String toFbId, String senderUid) {
        PlayerProfile userProfile = AppPreferences.getInstance().getUserData();
        if (userProfile != null && !TextUtils.isEmpty(senderUid)) {
            JsonObject data;
            JsonObject packet = new JsonObject();
            JsonObject header = new JsonObject();
            header.addProperty("call", "2");
            header.addProperty("versionName", "9.20");
            packet.add("header", header);
            data = new JsonObject();
            JsonArray array = new JsonArray();
            array.add(toFbId);
            data.add("fbFriends", array);
            data.addProperty("userName", userProfile.getN());
            data.addProperty("avtar", userProfile.getA());
            packet.add("data", data);
            JsonObject user = new JsonObject();
            user.addProperty("uid", senderUid);
            packet.add("user", user);
            String packetJson = new Gson().toJson(packet);
            String digest = LudoUtils.sha1Hex(packetJson);
            ResponsePayload payload = new ResponsePayload();
            payload.setJson(packetJson);
            payload.setMsd(digest);
            ApiClient apiClient = new ApiClient();
            apiClient.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    if (object != null) {
                        JSONObject jsonObject = (JSONObject) object;
                        try {
                            if (jsonObject.getBoolean("status")) {
                                Log.d("###", "invite response " + jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
            String json = new Gson().toJson(payload);
            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending room invite: " + json);
            }
            apiClient.requestWrapped("inviteFcm", context.getString(R.string.fcmInviteService), json);
        }
    }

    /**
     * False when the friend set is not loaded or lacks the id.
     */
    public boolean isFriend(String id) {
        return (getFriendIds() == null || !getFriendIds().contains(id)) ? false : true;
    }

    public boolean isFacebookFriend(String id) {
        return (this.facebookFriendIds == null || !this.facebookFriendIds.contains(id)) ? false : true;
    }

    public boolean isRequestPending(String id) {
        return (this.sentRequestIds == null || !this.sentRequestIds.contains(id)) ? false : true;
    }

    public void removeBuddyEntry(String id) {
        if (buddyMap != null) {
            buddyMap.remove(id);
        }
    }

    /**
     * Counts only ids marked by refreshFriendStatuses and not yet removed.
     */
    public int getOnlineCount() {
        return onlineIds.size();
    }

    public void addOnline(String id) {
        if (onlineIds != null) {
            onlineIds.add(id);
        }
    }

    public void removeOnline(String id) {
        if (onlineIds != null) {
            onlineIds.remove(id);
        }
    }

    /**
     * Resets every session set and the buddy map, leaving the singleton, dialogs, timer and
     * pending removals untouched.
     */
    public void clearAll() {
        facebookFriendIds = null;
        sentRequestIds = null;
        buddyMap = null;
        friendIds = null;
        onlineIds.clear();
    }

    /**
     * Lets a player be sent a request again in the same session.
     */
    public void clearRequests() {
        sentRequestIds = null;
    }

    /**
     * Checks the "S" status of every known friend and updates the set of online ids.
     */
    public void refreshFriendStatuses(BaseLudoActivity activity) {
        // Social-login friends and buddies are merged into one list, so an id in both lists is
        // fetched twice.
        List<String> allIds = new ArrayList<>();
        if (facebookFriendIds != null) {
            allIds.addAll(facebookFriendIds);
        }
        if (friendIds != null) {
            allIds.addAll(friendIds);
        }
        // Each fetch answers on its own, so the online set changes as answers arrive and in any
        // order.
        for (String id : allIds) {
            activity.fetchUserStats(id, new FriendsCallback() {
                @Override
                public void onLoaded(Map<String, Object> map) {
                    // A null answer leaves the id's online state as it was.
                    if (map != null) {
                        Account account = (Account) map.get("S");
                        // Only status 1 counts as online; any other value, or a missing "S" entry,
                        // removes the id.
                        if (account != null && account.getS() == 1) {
                            addOnline(id);
                        } else {
                            removeOnline(id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Queues a friend request sender to be marked as seen later.
     */
    public void queuePendingRemoval(String senderUid) {
        pendingRemovals.add(senderUid);
    }

    /**
     * Marks each queued request as seen and drops it from the buddy map.
     */
    public void flushPendingRemovals() {
        // Each queued sender gets a seen call and loses its buddy entry, if the map is loaded.
        for (String senderUid : pendingRemovals) {
            getInstance().markFriendRequestSeen(senderUid);
            if (buddyMap != null) {
                buddyMap.remove(senderUid);
            }
        }
        // Cleared after the loop, since removing inside the for-each loop would fail.
        pendingRemovals.clear();
    }

    /**
     * Runs the same checks as canSendRequest but with no toasts, after a first gate that needs
     * cardinalVersion to be 5. A player passes only if not self, on a null or "1" version, with
     * room in the list, and not a friend, pending or social-login friend.
     */
    public boolean canSendFriendRequest(Context context, String ownUid, String friendId, String loggedVersion, int cardinalVersion) {
        if (cardinalVersion != 5) {
            return false;
        } else if (ownUid.equals(friendId)) {
            return false;
        } else if (loggedVersion != null && !loggedVersion.equals("1")) {
            return false;
        } else if (isFriendListFull(false)) {
            return false;
        } else if (getFriendIds() != null && getFriendIds().contains(friendId)) {
            return false;
        } else if (sentRequestIds != null && friendId != null && sentRequestIds.contains(friendId)) {
            return false;
        } else if (facebookFriendIds == null || !facebookFriendIds.contains(friendId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses header call "4" with fbId in fbFriends and uid in the user field. Nothing is sent when
     * uid is empty or there is no stored profile, and the response is only logged.
     */
    private void sendRemovalNotification(Context context, String fbId, String uid) {
        PlayerProfile userProfile = AppPreferences.getInstance().getUserData();
        if (userProfile != null && !TextUtils.isEmpty(uid)) {
            JsonObject data;
            JsonObject packet = new JsonObject();
            JsonObject header = new JsonObject();
            header.addProperty("call", "4");
            header.addProperty("versionName", "9.20");
            packet.add("header", header);
            data = new JsonObject();
            JsonArray array = new JsonArray();
            array.add(fbId);
            data.add("fbFriends", array);
            data.addProperty("userName", userProfile.getN());
            data.addProperty("avtar", userProfile.getA());
            packet.add("data", data);
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            packet.add("user", user);
            String packetJson = new Gson().toJson(packet);
            String digest = LudoUtils.sha1Hex(packetJson);
            ResponsePayload payload = new ResponsePayload();
            payload.setJson(packetJson);
            payload.setMsd(digest);
            ApiClient apiClient = new ApiClient();
            apiClient.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object object) {
                    if (object != null) {
                        JSONObject jsonObject = (JSONObject) object;
                        try {
                            if (jsonObject.getBoolean("status")) {
                                Log.d("###", "invite response " + jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                }
            });
            String json = new Gson().toJson(payload);
            if (AppPreferences.getInstance().isDebugMode()) {
                Log.d("###", "sending room invite: " + json);
            }
            apiClient.requestWrapped("inviteFcm", context.getString(R.string.fcmInviteService), json);
        }
    }
}
