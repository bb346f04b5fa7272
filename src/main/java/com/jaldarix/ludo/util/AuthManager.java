/*
 * Runs account sign-in through Facebook login and Firebase Auth, then turns the signed-in Firebase
 * user into a PlayerProfile that is matched against the record under U/<uid> in the database.
 * Every sign-in path that succeeds ends in createProfile, which fills name, country, instance id,
 * provider code and avatar. syncProfile then accepts the stored record, merges the new provider
 * fields into it, or writes the new one, and reports through ProfileCallback. Besides that flow,
 * the one shared instance keeps a Graph friend list, a per-key friend cache that drops entries not
 * stamped today, a string map mirrored to AppPreferences, and an Account cache. getAuthState reads
 * the current token, the user and the saved profile to pick one numeric state.
 */
package com.jaldarix.ludo.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the sign-in flow, the current PlayerProfile and in-memory friend and player
 * caches. Nothing is synchronized, so all access must stay on one thread.
 */
public class AuthManager {

    /**
     * Key-value strings loaded lazily from AppPreferences.getFbMapping in getPref and saved back
     * whole as JSON by setPref.
     */
    private final Map<String, String> prefs = new HashMap<>();
    /**
     * Friend id arrays by key; an entry survives pruning only if its element at index 2 parses as
     * a millisecond timestamp from today.
     */
    private final Map<String, String[]> friendCache = new HashMap<>();
    /**
     * Account objects by uid, kept only in memory; nothing here saves or evicts them.
     */
    private final Map<String, Account> modelCache = new HashMap<>();
    /**
     * Friend ids from the last Graph response that had a JSON body; null until then or after
     * clearFriendIds.
     */
    private String[] friendIds;
    /**
     * Last profile given to writeProfile or setProfile; a stored record that syncProfile accepts
     * unchanged does not update it.
     */
    private PlayerProfile profile;
    private static AuthManager instance;
    /**
     * Stored and returned only; no method here calls it.
     */
    private AnalyticsTracker listener;

    private AuthManager() {

    }

    /**
     * Created lazily on first call; after resetInstance the next call builds a new instance with
     * empty caches and a null profile and listener.
     */
    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }

        return instance;
    }

    public void setListener(AnalyticsTracker listener) {
        this.listener = listener;
    }

    public AnalyticsTracker getListener() {
        return listener;
    }

    public void setProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /**
     * Registers callback on the shared LoginManager before login starts, so the result reaches it
     * through callbackManager; each call registers again.
     */
    public void signInWithFacebook(Activity activity, CallbackManager callbackManager, List<String> permissions,
                                   FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public void signInWithCredential(final Context context, FirebaseAuth mAuth, final DatabaseReference mDatabase,
                                      AuthCredential authCredential, final ProfileCallback completionListener) {
        // With a null completionListener the profile is still built, and written when no record
        // exists, but nothing is reported.
        mAuth.signInWithCredential(authCredential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // When task.isSuccessful() is false, only onNoProfile is called, with no error detail.
                        if (task.isSuccessful()) {
                            Log.d("", "signInWithCredential:success");
                            createProfile(context, mDatabase, task.getResult().getUser(), completionListener);
                        } else {
                            if(completionListener != null) {
                                completionListener.onNoProfile();
                            }
                        }
                    }
                });
    }

    public void signInWithCredentialOrLink(final Context context, final FirebaseAuth mAuth, final DatabaseReference mDatabase,
                                     final AuthCredential authCredential, final ProfileCallback completionListener) {
        // With a current user the credential goes through linkWithCredential first; otherwise it goes
        // straight to signInWithCredential.
        if (mAuth.getCurrentUser() != null) {
            mAuth.getCurrentUser().linkWithCredential(authCredential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                createProfile(context, mDatabase, task.getResult().getUser(), completionListener);
                            } else {
                                // A FirebaseAuthUserCollisionException from task.getException() retries the
                                // same credential through signInWithCredential. Any other failure
                                // ends with onNoProfile.
                                if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                                    // Signing in with the colliding credential replaces the
                                    // current user with the account that already owns that
                                    // credential.
                                    signInWithCredential(context, mAuth, mDatabase, authCredential, completionListener);
                                } else {
                                    if(completionListener != null) {
                                        completionListener.onNoProfile();
                                    }
                                }
                            }
                        }
                    });
        } else {
            signInWithCredential(context, mAuth, mDatabase, authCredential, completionListener);
        }
    }

    public void signInAnonymously(final Context context, FirebaseAuth mAuth, final DatabaseReference mDatabase,
                                   final ProfileCallback completionListener) {
        mAuth
                .signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            createProfile(context, mDatabase, task.getResult().getUser(), completionListener);
                        } else {
                            // Unlike the other sign-in paths, failure calls completionListener
                            // without a null check, so a listener is required here.
                            completionListener.onNoProfile();
                        }
                    }
                });
    }

    /**
     * Builds a fresh PlayerProfile for the user, then merges it with any stored record in
     * syncProfile.
     */
    public void createProfile(Context context, final DatabaseReference mDatabase, final FirebaseUser user,
                              final ProfileCallback completionListener) {

        Uri photoUri = user.getPhotoUrl();
        String name = user.getDisplayName();

        // This only fills values still null, so the user's own name and photo win, then the first
        // non-null ones among user.getProviderData().
        for (UserInfo profile : user.getProviderData()) {
            if (name == null && profile.getDisplayName() != null) {
                name = profile.getDisplayName();
            }
            if (photoUri == null && profile.getPhotoUrl() != null) {
                photoUri = profile.getPhotoUrl();
            }
        }

        // Facebook's current token, read here only to choose the "fb" branch and to build its A
        // value.
        AccessToken token = AccessToken.getCurrentAccessToken();
        List<String> providers = user.getProviders();
        PlayerProfile newProfile = new PlayerProfile();
        // Example: a name that is null or "" from every source becomes LudoUtils.getDefaultName().
        newProfile.setN(name == null || name.isEmpty()? LudoUtils.getDefaultName(): name);
        // Country code and instance id are set on the new profile, but syncProfile does not copy
        // them when it merges into an existing record.
        newProfile.setC(LudoUtils.getCountryCode(context));
        newProfile.setiId(FirebaseInstanceId.getInstance().getToken());

        // Branch order matters: a user listing both "facebook.com" and "google.com" gets "fb", and
        // "fb" also needs a current access token. P is always set, at least to "".
        if (token != null && providers != null && providers.contains("facebook.com")) {
            newProfile.setP("fb");
            // Example: a token whose user id is 123 gives A = "fb_123".
            newProfile.setA("fb_" + token.getUserId());
        } else if (providers != null && providers.contains("google.com")){
            newProfile.setP("g");
            // String.valueOf turns a null photoUri into the text "null".
            newProfile.setA(String.valueOf(photoUri));
        } else if (user.isAnonymous()) {
            newProfile.setP("f");
            newProfile.setA(LudoUtils.getLocalAuthId());
        } else {
            newProfile.setP("");
            newProfile.setA(LudoUtils.getLocalAuthId());
        }

        syncProfile(mDatabase, user.getUid(), newProfile, completionListener);
    }

    private void syncProfile(final DatabaseReference mDatabase, final String uid,
                             final PlayerProfile newProfile, final ProfileCallback handler) {
        // A null snapshot or a null dataSnapshot.getValue() writes the new profile. An existing record is
        // merged instead.
        mDatabase.child("U").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    writeProfile(mDatabase, uid, newProfile, handler);
                } else {
                    ToastHelper.showToast(LudoApp.getAppContext(), "Receiving:\n"+dataSnapshot.toString()+"\n\n", false);
                    // With a null handler an existing record is left alone: nothing is loaded,
                    // merged or written.
                    if (handler != null) {
                        PlayerProfile profile = dataSnapshot.getValue(PlayerProfile.class);
                        if(profile != null) {
                            // Same provider code: the stored record wins whole, is saved locally
                            // and reported, and the in-memory profile stays unchanged. Example:
                            // stored P "f" and new P "f" keep the stored name and avatar.
                            if(newProfile.getP().equals(profile.getP())) {
                                AppPreferences.getInstance().setUserData(profile);
                                handler.onProfileLoaded(profile);
                            } else {
                                // Different provider code, for example stored "f" and new "fb":
                                // only N, A and P come from newProfile, every other stored field
                                // is kept, and the result is written back.
                                profile.setN(newProfile.getN());
                                profile.setA(newProfile.getA());
                                profile.setP(newProfile.getP());
                                writeProfile(mDatabase, uid, profile, handler);
                            }
                        } else {
                            // A record that getValue cannot turn into a PlayerProfile ends with
                            // onNoProfile, and nothing is written.
                            handler.onNoProfile();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError dbError) {
                // A cancelled read reports no profile and writes nothing.
                if (handler != null) {
                    handler.onNoProfile();
                }
            }
        });
    }

    private void writeProfile(final DatabaseReference mDatabase, String uid,
                              final PlayerProfile newProfile, final ProfileCallback handler) {
        // setProfile runs before the database call, so the in-memory profile changes whatever
        // task.isSuccessful() later reports.
        setProfile(newProfile);
        ToastHelper.showToast(LudoApp.getAppContext(),
                "Sending:\n"+new Gson().toJson(newProfile.toMap())+"\n\n", false);
        // updateChildren sets only the keys in toMap() and leaves other children under U/<uid>
        // untouched.
        mDatabase.child("U").child(uid)
                .updateChildren(newProfile.toMap())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if(task.isSuccessful()) {
                            if (handler != null) {
                                // Local user data is saved only when task.isSuccessful() is true and a
                                // handler is given.
                                AppPreferences.getInstance().setUserData(newProfile);
                                handler.onProfileLoaded(newProfile);
                            }
                        } else {
                            if(handler != null) {
                                handler.onNoProfile();
                            }
                        }
                    }
                });
    }

    /**
     * With ids already held and a listener, the held ids are returned at once under "fbf" and a
     * Graph request then refreshes friendIds with no callback. With held ids and a null listener,
     * nothing happens.
     */
    public void fetchFriends(ResultCallback listener) {
        if (friendIds != null) {
            if(listener != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("fbf", friendIds);
                listener.onResult(map);
                requestFriendsFromGraph(null);
            }
        } else {
            loadFriendsFromCache(listener);
        }
    }

    private void loadFriendsFromCache(ResultCallback listener) {
        JSONObject data = null;

        if (data != null) {
            try {
                long lastTime = data.getLong("fts");
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(lastTime);
                Calendar today = Calendar.getInstance();
                if (today.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)
                        && today.get(Calendar.YEAR) == last.get(Calendar.YEAR)) {
                    friendIds = new Gson().fromJson(data.getString("fbf"), String[].class);
                    if(listener != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("fbf", friendIds);
                        listener.onResult(map);
                    }
                } else {
                    requestFriendsFromGraph(listener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onResult(null);
                }
            }
        } else {
            requestFriendsFromGraph(listener);
        }
    }

    /**
     * When there is no current access token, no request is built and listener is never called, so callers
     * must not wait on it.
     */
    private void requestFriendsFromGraph(final ResultCallback listener) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            // The Graph path is /<user id>/friends, asking only for each friend's id and
            // first_name.
            GraphRequest request = new GraphRequest(token, "/" + token.getUserId() + "/friends");
            request.setHttpMethod(HttpMethod.GET);
            Bundle params = new Bundle();
            params.putString("access_token", token.getToken());
            params.putString("fields", "id,first_name");
            request.setParameters(params);
            request.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.d("###", "fb friends : "+(response == null? null: response.getJSONObject()));
                    JSONObject data = new JSONObject();
                    try {
                        if (response != null
                                && response.getJSONObject() != null) {
                            JSONArray array = response.getJSONObject().optJSONArray("data");
                            // friendIds is replaced by a new array the size of the response's
                            // "data" array; each element is that entry's "id", or "" when absent,
                            // through optString.
                            friendIds = new String[array.length()];

                            for (int index = 0; index < friendIds.length; index++) {
                                JSONObject object = array.getJSONObject(index);
                                friendIds[index] = object.optString("id");
                            }

                            data.put("fbf", new Gson().toJson(friendIds));
                            data.put("fts", Calendar.getInstance().getTimeInMillis());

                            if (listener != null) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("fbf", friendIds);
                                listener.onResult(map);
                            }
                        } else {
                            // A null response, or one without a JSON body, reports null and leaves
                            // friendIds as it was.
                            if (listener != null) {
                                listener.onResult(null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onResult(null);
                        }
                    }
                }
            });
            // Runs asynchronously, so the callback above fires later and fetchFriends returns
            // before friendIds changes.
            request.executeAsync();
        }
    }

    /**
     * Checks run in order and the first match wins. Later branches rely on earlier ones: with
     * token set and the 7 case passed, user and user.getProviders() are non-null; with token null and case 1
     * passed, user is non-null. Example: no token and no user gives 1.
     */
    public int getAuthState(FirebaseUser user) {
        int authState;
        AccessToken token = AccessToken.getCurrentAccessToken();
        // The locally saved profile, set by syncProfile and writeProfile after a load, decides
        // between 3 and 5 and between 6 and 4.
        PlayerProfile profile = AppPreferences.getInstance().getUserData();

        if (token == null && user == null) {
            authState = 1;
        } else if (token != null && (user == null || user.getProviders() == null || !user.getProviders().contains("facebook.com"))) {
            authState = 7;
        } else if (token == null && user.getProviders() != null && user.getProviders().contains("facebook.com")) {
            authState = 2;
        } else if (token != null && user.getProviders().contains("facebook.com") && profile == null) {
            // Example: a token plus a user with facebook.com and no saved profile gives 3; with a
            // saved profile the next branch gives 5.
            authState = 3;
        } else if (token != null && user.getProviders().contains("facebook.com")) {
            authState = 5;
        } else if (token == null && user.isAnonymous() && profile == null) {
            // Example: no token, an anonymous user without facebook.com and no saved profile gives
            // 6, otherwise 4.
            authState = 6;
        } else if (token == null && user.isAnonymous()) {
            authState = 4;
        } else {
            // Reached only with no token, when user.getProviders() lacks "facebook.com" and user.isAnonymous()
            // is false.
            authState = -1;
        }
        return authState;
    }

    /**
     * Sign-in is in use unless the server config has disabled the app.
     */
    public boolean isEnabled() {
        return !AppPreferences.getInstance().isDisableApp();
    }

    /**
     * Only clears the static reference; holders of the old instance keep using it and its caches.
     */
    public void resetInstance() {
        instance = null;
    }

    /**
     * Loads from storage only while prefs is empty, so an empty or absent stored mapping is looked
     * up again on each call; an unknown key returns null.
     */
    public String getPref(String key) {
        if(prefs.isEmpty()) {
            String data = AppPreferences.getInstance().getFbMapping();
            if (data != null && !data.isEmpty()) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                prefs.putAll(new Gson().<Map<String, String>>fromJson(data, type));
            }
        }

        return prefs.get(key);
    }

    public void setPref(String key, String value) {
        prefs.put(key, value);
        // The whole map is saved on each put. prefs is filled from storage only inside getPref, so
        // a setPref on an empty map saves just the new entry.
        AppPreferences.getInstance().setFbMapping(new Gson().toJson(prefs));
    }

    /**
     * Reads the "fi" JSON from the stored user-info map only while friendCache is empty, then
     * prunes stale entries before the lookup.
     */
    public String[] getFriendIds(String key) {
        if(friendCache.isEmpty()) {
            JSONObject userInfo = AppPreferences.getInstance().getUserInfoMap();
            if(userInfo != null) {
                String data = userInfo.optString("fi", null);
                if (data != null && !data.isEmpty()) {
                    Type type = new TypeToken<Map<String, String[]>>() {
                    }.getType();
                    friendCache.putAll(new Gson().<Map<String, String[]>>fromJson(data, type));
                }
            }
        }

        // pruneFriendCache clears friendCache before walking its argument, so it gets this copy;
        // passing friendCache itself would leave it empty.
        Map<String, String[]> temp = new HashMap<>();
        temp.putAll(friendCache);
        pruneFriendCache(temp);

        return friendCache.get(key);
    }

    private void pruneFriendCache(Map<String, String[]> tempCache) {
        // Empty or null input returns early and leaves friendCache unchanged.
        if(tempCache == null || tempCache.isEmpty()) {
            return;
        }

        friendCache.clear();

        for(String key : tempCache.keySet()) {
            String[] friendIds = tempCache.get(key);
            // Entries with fewer than three elements are dropped, and index 2 must parse as a
            // long.
            if(friendIds.length > 2) {
                long lastTime = Long.parseLong(friendIds[2]);
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(lastTime);
                Calendar today = Calendar.getInstance();
                // Kept only when both day of year and year match today's: a stamp from 23:59
                // yesterday is dropped at 00:01.
                if (today.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)
                        && today.get(Calendar.YEAR) == last.get(Calendar.YEAR)) {
                    friendCache.put(key, friendIds);
                }
            }
        }
    }

    /**
     * Adds or replaces the entry, then saves the whole cache as JSON under "fi" in a new
     * JSONObject that carries only that key.
     */
    public void putFriendIds(String fbId, String[] friends) {
        friendCache.put(fbId, friends);

        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("fi", new Gson().toJson(friendCache));
            AppPreferences.getInstance().setUserInfoMap(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearFriendIds() {
        // Forgets the held ids, so the next fetchFriends takes the loadFriendsFromCache path
        // instead of answering from memory.
        friendIds = null;
    }

    /**
     * Returns null for a uid never given to putModel.
     */
    public Account getModel(String uid) {
        return modelCache.get(uid);
    }

    public void putModel(String uid, Account playerModel) {
        modelCache.put(uid, playerModel);
    }
}
