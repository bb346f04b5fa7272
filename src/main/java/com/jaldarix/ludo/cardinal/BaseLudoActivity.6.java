package com.jaldarix.ludo.cardinal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.InviteAdapter;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.Player;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.dialog.WhatsNewDialog;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.screen.BetRoomFragment;
import com.jaldarix.ludo.screen.ChallengeFragment;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.GameFragment;
import com.jaldarix.ludo.screen.GameOverFragment;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.screen.MultiPlayerFragment;
import com.jaldarix.ludo.screen.TeamUpRoomFragment;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendManager;
import com.jaldarix.ludo.util.FriendsCallback;
import com.jaldarix.ludo.util.ItemSelectedListener;
import com.jaldarix.ludo.util.LifecycleCallback;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MessageListener;
import com.facebook.AccessToken;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.l;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Base activity with the shared flows for all screens: reopening saved rooms, syncing online
 * status and app data for the user, and asking for microphone and location permissions.
 */
public abstract class BaseLudoActivity extends AppCompatActivity {

    public interface ResultCallback {
        void onResult(String message);
    }

    private static final String LOOKUP = "S";
    private static final String LOOKUP_USER = "U";

    private l matchListener;
    private l coinsListener;
    private l configRef;
    private ExitDialog roomDialogAlt;
    private InviteAdapter adManager;
    private ProgressDialog gameHelper;
    private ExitDialog loadingDialog;
    WhatsNewDialog dialogManager;
    private ConsentForm consentForm;
    private boolean showWhatsNew;
    private MessageListener locationCallback;
    private ItemSelectedListener permissionHelper;
    private boolean hasResumed;
    private boolean openedSettings;
    private LifecycleCallback micPermissionCallback;

    private int retryCount = 0;

    private int roomStatus = 0;

    private void openMultiPlayerRoom(String cPId, Player betRoom, int betRoomId, String lastRoomId, boolean join, int audioState) {
        if (getBaseContext() == null || isFinishing()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        String tag = null;
        // Walks the back stack from the top down and stops at the first "home" or "splashScreen"
        // entry, so tag ends up as the lowest entry above it. For example, with a stack of
        // splashScreen, home, game, gameOverScreen, the loop passes gameOverScreen and then game,
        // so tag is "game". If the top entry is already home or splash, tag stays null and nothing
        // is cleaned or popped.
        for (int i = count - 1; i >= 0; i--) {
            String temp = fm.getBackStackEntryAt(i).getName();
            if (temp.equals("home") || temp.equals("splashScreen")) {
                //do not clean beyond the home or splash screen
                break;
            }
            tag = temp;
        }

        int source = 4;

        if (tag != null) {
            // Only the fragment named by tag is cleaned up here. The entries stacked above it are
            // popped together with it below, without their own cleanup calls.
            switch (tag) {
                case "game": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof GameFragment) {
                        GameFragment gameFragment = (GameFragment) fragment;
                        gameFragment.clearAllOnDestroy();
                    }
                }
                break;
                case "home": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof HomeFragment) {
                        HomeFragment homeFragment = (HomeFragment) fragment;
                        homeFragment.resetAllDialogs();
                    }
                }
                break;
                case "multiPlayerScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof MultiPlayerFragment) {
                        MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                        multiPlayerFragment.cleanupOnLeave();
                    }
                }
                break;
                case "challengeModeScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof ChallengeFragment) {
                        ChallengeFragment challengeFragment = (ChallengeFragment) fragment;
                        challengeFragment.dismissDialogs();
                    }
                }
                break;
                case "teamupModeScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof TeamUpRoomFragment) {
                        TeamUpRoomFragment teamUpRoomFragment = (TeamUpRoomFragment) fragment;
                        teamUpRoomFragment.dismissDialogs();
                    }
                }
                break;
                case "betRoomScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof BetRoomFragment) {
                        BetRoomFragment betRoomFragment = (BetRoomFragment) fragment;
                        betRoomFragment.dismissDialogs();
                    }
                }
                break;
                case "gameOverScreen": {
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof GameOverFragment) {
                        GameOverFragment gameOverFragment = (GameOverFragment) fragment;
                        gameOverFragment.clearAllDialogs();
                    }
                }
                break;
            }
            // Stats and shared dialogs are dismissed before the pop, while their hosts are still
            // attached.
            if (getSoundController() != null) {
                getSoundController().dismissStatsDialog();
            }
            dismissAllDialogs();
            getSupportFragmentManager().a(tag, 1);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lobbyName", "lobby4");
            jsonObject.put("betRoom", new Gson().toJson(betRoom));
            jsonObject.put("betRoomId", betRoomId);
            jsonObject.put("challenge_mode", true);
            jsonObject.put("audio_state", audioState);
            // A room id is sent only when rejoining a non-empty saved room. challenge_action tells
            // the screen whether to join (1) or create (0).
            if (join && lastRoomId != null && !lastRoomId.isEmpty()) {
                jsonObject.put("roomId", lastRoomId);
            }
            jsonObject.put("challenge_action", join ? 1 : 0);
            jsonObject.put("cPId", cPId);
            FragmentNavigator.getInstance().showScreen(this, source, true, "multiPlayerScreen", jsonObject.toString());
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

    }


    public void dismissAllDialogs() {
        dismissInviteDialog();
        dismissMatchmaking();
        dismissSavedRoomDialog();
        dismissUpdateDialog();
    }

    public void syncStatus(final int status, final boolean notification) {
        Account stats = AppPreferences.getInstance().getUserStats();
        String uid = getUserId();
        DatabaseReference database = getDatabase();
        // Writes only for a user with a non-empty id whose cached stats have getO() equal to 1.
        // Otherwise the call is silently skipped.
        if (!TextUtils.isEmpty(uid) && database != null && stats != null && stats.getO() == 1) {
            final Map<String, Object> values = new HashMap<>();
            values.put("s", status);

            database.a(LOOKUP).
                    a(uid).
                    a(values, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete
                                (DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null &&
                                    getBaseContext() != null && !isFinishing()) {
                                // Only a status of 1 with notification set can broadcast. The
                                // broadcast time is saved before the friend lookups start, so a
                                // second call within the cooldown does no broadcast even if the
                                // lookups are still running.
                                if (notification && status == 1 && isCooldownOver()) {
                                    AppPreferences.getInstance().setLastOnlineBroadCast(Calendar.getInstance().getTimeInMillis());
                                    //fetch list of friends to notify them about I am online now
                                    loadFriendProfiles(status);
                                    notifyFriends(status);
                                }
                                // The cached stats are changed only after the server write
                                // succeeds and while the activity is alive. A failed write leaves
                                // the local status unchanged.
                                Account stats = AppPreferences.getInstance().getUserStats();
                                if (stats != null) {
                                    stats.setS(status);
                                    AppPreferences.getInstance().setUserStats(stats);
                                }
                            }
                        }
                    });
        }
    }


    private void notifyFriends(int status) {
        Set<String> ids = FriendManager.getInstance().getFriendIds();
        if (ids != null) {
            sendPresence(ids.toArray(new String[ids.size()]));
        }
    }

    private boolean isCooldownOver() {
        long last = AppPreferences.getInstance().getLastOnlineBroadCast();
        // Times are in milliseconds, so 36000 means 36 seconds. For example, a broadcast at
        // t=100000 blocks the next one until after t=136000. A stored value of zero or less means
        // none has been sent yet.
        return last <= 0L || Calendar.getInstance().getTimeInMillis() - last > 36000L;
    }

    private void loadFriendProfiles(int status) {
        AuthManager.getInstance().loadFriends(new FriendsCallback() {
            @Override
            public void onLoaded(Map<String, Object> data) {
                if (getBaseContext() != null && !isFinishing() && data != null) {
                    String[] ids = (String[]) data.get("fbf");
                    // A one-element array acts as a counter that the inner callbacks can change.
                    // Every resolveUid reply counts, whether or not it returns data. So presence
                    // is sent once, when the last reply arrives and at least one uid was resolved.
                    // If there are no ids, no reply ever comes and nothing is sent.
                    final int[] count = new int[]{0};
                    final List<String> uids = new ArrayList<>();
                    for (String id : ids) {
                        resolveUid(id, new FriendsCallback() {
                            @Override
                            public void onLoaded(Map<String, Object> data) {
                                if (data != null) {
                                    count[0] = count[0] + 1;
                                    String uid = (String) data.get("uId");
                                    if (uid != null && !uid.isEmpty()) {
                                        uids.add(uid);
                                    }
                                    if (count[0] == ids.length && getBaseContext() != null && !isFinishing() && !uids.isEmpty()) {
                                        sendPresence(uids.toArray(new String[uids.size()]));
                                    }
                                } else {
                                    count[0] = count[0] + 1;
                                    if (count[0] == ids.length && getBaseContext() != null && !isFinishing() && !uids.isEmpty()) {
                                        sendPresence(uids.toArray(new String[uids.size()]));
                                    }
                                }

                            }
                        });
                    }

                }
            }
        });
    }

    public void updateOnlineStatus(int status) {
        Account stats = AppPreferences.getInstance().getUserStats();
        String uid = getUserId();
        DatabaseReference database = getDatabase();
        if (!TextUtils.isEmpty(uid) && database != null && stats != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("o", status);
            // Status 0 also writes s=3, and status 1 also writes s=1. Any other value leaves s
            // untouched. The cached stats are saved before the write is sent, and the write has no
            // completion listener.
            if (status == 0) {
                values.put("s", 3);
            } else if (status == 1) {
                values.put("s", 1);
            }
            stats.setO(status);

            AppPreferences.getInstance().setUserStats(stats);

            database.a(LOOKUP).a(uid).a(values);
        }
    }

    private void goBackFromGame() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            String temp = fm.getBackStackEntryAt(count - 1).getName();
            // When the multiplayer screen is on top, it handles the return itself and no status is
            // synced. Otherwise status 1 is synced with notification, which may broadcast presence
            // if the cooldown has passed.
            if (temp.equals("multiPlayerScreen")) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(temp);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                    multiPlayerFragment.showPrimaryScreen();
                }
            } else {
                syncStatus(1, true);
            }

        } else {
            syncStatus(1, true);
        }
    }

    private void leaveGameRoom() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            String temp = fm.getBackStackEntryAt(count - 1).getName();
            if (temp.equals("multiPlayerScreen")) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(temp);
                if (fragment != null && fragment instanceof MultiPlayerFragment) {
                    MultiPlayerFragment multiPlayerFragment = (MultiPlayerFragment) fragment;
                    multiPlayerFragment.showSecondaryScreen();
                }
            } else {
                // Status 3 is synced with notification set, but only status 1 ever triggers a
                // presence broadcast in syncStatus.
                syncStatus(3, true);
            }

        } else {
            syncStatus(3, true);
        }
    }

    public void showAd() {
        if (adManager != null) {
            adManager.clearInvites();
        }
    }

    /**
     * The field is nulled after dismissal, so repeated calls do nothing.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    public void clearSavedRoom() {
        DatabaseReference databaseReference = getDatabaseReference();
        if (databaseReference != null) {
            String roomId = AppPreferences.getInstance().getSavedRoom();
            if (roomId != null && !roomId.isEmpty()) {
                final String finalRoomId = roomId;
                databaseReference.a("R").
                        a(roomId).
                        runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData p1) {
                                Details room = p1.getValue(Details.class);
                                if (room != null && room.getS() < 2) {
                                    if (isSameUser(room) && room.getP1() == null && room.getP2() == null && room.getP3() == null && room.getP4() == null) {
                                        room = null;
                                    }
                                    p1.a(room);
                                }
                                return Transaction.success(p1);
                            }

                            @Override
                            public void onComplete(DatabaseError p1, boolean p2, DataSnapshot p3) {
                                if (getBaseContext() != null
                                        && p1 != null && p3 != null) {
                                    // The saved room is cleared only if it still matches the id
                                    // this transaction started with. This keeps a room saved in
                                    // the meantime from being wiped. A fee of -1 marks that no fee
                                    // is stored.
                                    if (p3.b() == null && finalRoomId.equals(AppPreferences.getInstance().getSavedRoom())) {
                                        AppPreferences.getInstance().setSavedRoom(null);
                                        AppPreferences.getInstance().setSavedRoomFee(-1L);
                                    }
                                }
                            }
                        });
            }
        }

    }

    /**
     * Compares the room's getC() with the current user id.
     */
    private boolean isSameUser(Details room) {
        return room != null && room.getC().equals(getUserId());
    }

    private void resumeRoom(String cPId, Player betRoom, int betRoomId, int audioState) {
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        // With no saved room, a new room opens only for a betRoomId of -1 or above' wait
        long fee = AppPreferences.getInstance().getSavedRoomFee();
        if (savedRoom != null && !savedRoom.isEmpty()) {
            showSavedRoomDialog(cPId, savedRoom, fee, betRoomId, betRoom, audioState);
        } else if (betRoomId > -1) {
            openMultiPlayerRoom(cPId, betRoom, betRoomId, null, false, audioState);
        }

    }

    private void showSavedRoomDialog(String cPId, String savedRoomId, long fee, int betRoomId, Player betRoom, int audioState) {
        try {
            // Any earlier dialog is closed first, so roomDialogAlt only ever tracks one dialog.
            dismissSavedRoomDialog();

            roomDialogAlt = new ExitDialog(this, 1);
            roomDialogAlt.setTitleText(getString(R.string.savedRoomTitle));
            // A fee of zero or less, such as the -1 stored when the saved room is cleared, shows
            // "N/A" instead of a coin amount. Spaces are removed from the compact number.
            String entryBoot = fee > 0L ? String.format(Locale.ENGLISH, "Entry fee : %1s coins", LudoUtils.formatCompactNumber(fee, 10000L).replace(" ", "")) : "Entry fee N/A";
            Spanned spanned = Html.fromHtml(getString(R.string.savedRoomMsg1) + "<br><font color='#f9c61d'>" + String.format("Room id : %1s", savedRoomId) +
                    "<br>" +
                    entryBoot + "</font><br><br>" +
                    getString(R.string.savedRoomMsg2)
            );
            roomDialogAlt.setMessageText(spanned);
            roomDialogAlt.setYesText(getString(R.string.reuse));
            roomDialogAlt.setYesBackground(ContextCompat.a(this, R.drawable.green_button_bg));
            roomDialogAlt.setNoText(getString(R.string.createNew));
            roomDialogAlt.setYesAnimation(AnimationUtils.loadAnimation(this, R.anim.button_emphasis));
            roomDialogAlt.setNoBackground(ContextCompat.a(this, R.drawable.red_button_bg));
            roomDialogAlt.setShowClose(true);
            roomDialogAlt.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onYes() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                        openMultiPlayerRoom(cPId, betRoom, betRoomId, savedRoomId, true, audioState);
                    }
                }

                @Override
                public void onNo() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                        openMultiPlayerRoom(cPId, betRoom, betRoomId, savedRoomId, true, audioState);
                    }
                }

                @Override
                public void onClose() {
                    if (getBaseContext() != null) {
                        dismissSavedRoomDialog();
                    }
                }
            });
            roomDialogAlt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface p1) {
                    try {
                        dismissSavedRoomDialog();
                    } catch (Exception ex) {
                        ThrowableExtension.printStackTrace(ex);
                    }
                }
            });
            roomDialogAlt.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

    }

    /**
     * The field is nulled after dismissal, so repeated calls do nothing and each
     * showSavedRoomDialog builds a fresh dialog.
     */
    private void dismissSavedRoomDialog() {
        if (roomDialogAlt != null) {
            if (roomDialogAlt.isShowing()) {
                roomDialogAlt.dismiss();
            }
            roomDialogAlt = null;
        }
    }


    private void syncAppVersion() {
        String uid = getUserId();
        if (!TextUtils.isEmpty(uid)) {
            final String appVersion = LudoUtils.getAppVersion(this);
            DatabaseReference database = getDatabase();
            if (appVersion != null && !appVersion.isEmpty() && database != null) {
                Map<String, Object> values = new HashMap<>();
                values.put("v", appVersion);
                Account stats = AppPreferences.getInstance().getUserStats();
                if (stats != null) {
                    // Writes only when the installed version differs from the cached one. After a
                    // successful write the cache is updated, so later calls skip the write. With
                    // no cached stats, nothing is written.
                    if (!appVersion.equals(stats.getV())) {
                        database.a(LOOKUP).a(uid).a(values, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete
                                    (DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    //successfully set
                                    Account stats = AppPreferences.getInstance().getUserStats();
                                    stats.setV(appVersion);
                                    AppPreferences.getInstance().setUserStats(stats);

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void syncFacebookId() {
        String uid = getUserId();
        if (!TextUtils.isEmpty(uid)) {
            // Runs only for login state 5 when no id has been stored yet. The id is stored only
            // after a successful write, so a failed write is tried again on the next call.
            if (AuthManager.getInstance().getLoginState(getCurrentUser()) == 5
                    && AppPreferences.getInstance().getStoredFbId() == null) {
                final String fbId = AccessToken.getCurrentAccessToken().l();
                if (fbId != null && !fbId.isEmpty()) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("fbId", fbId);
                    DatabaseReference database = getDatabase();
                    if (database != null) {
                        database.a(LOOKUP_USER).a(uid).a(values, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete
                                    (DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    //successfully set
                                    AppPreferences.getInstance().setStoredFbId(fbId);

                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3456: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (locationCallback != null) {
                        locationCallback.onMessage(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                } else {
                    if (locationCallback != null) {
                        locationCallback.onDone();
                    }
                }

            }
            // the location result also falls through to the microphone handling
            case 8888: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (micPermissionCallback != null) {
                        micPermissionCallback.onReady();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The settings dialog is not cancelable. The user has to pick Settings or
                        // Later, and only Later reports onFailed.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) && hasResumed) {

                            new AlertDialog.Builder(this).
                                    setCancelable(false).
                                    setMessage("For audio chat we need Record Audio Permission. Please enable from settings").
                                    setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface p1, int p2) {
                                            try {
                                                p1.dismiss();
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                                openedSettings = true;
                                            } catch (Exception ex) {
                                                ThrowableExtension.printStackTrace(ex);
                                            }
                                        }
                                    }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface p1, int p2) {
                                    try {
                                        p1.dismiss();
                                    } catch (Exception ex) {
                                        ThrowableExtension.printStackTrace(ex);
                                    }
                                    if (micPermissionCallback != null) {
                                        micPermissionCallback.onFailed();
                                    }
                                }
                            }).
                                    show();

                            hasResumed = false;
                        } else {
                            if (micPermissionCallback != null) {
                                micPermissionCallback.onFailed();
                            }
                        }
                    } else if (micPermissionCallback != null) {
                        micPermissionCallback.onFailed();
                    }
                }
            }
        }
    }

    public void requestAudioPermission(LifecycleCallback callback) {
        try {
            String chatServer = VoiceChatPrefs.getVoiceChatServer();
            // Audio permission is only requested when the voice chat server setting is exactly
            // "1". Any other value, including null, reports onFailed straight away.
            if (chatServer != null && chatServer.equals("1")) {
                if (ContextCompat.checkSelfPermission
                        (this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The callback is kept only when a request is pending, so
                    // onRequestPermissionsResult can answer it later. If the permission is already
                    // granted, onReady runs at once and the callback is not stored.
                    micPermissionCallback = callback;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.RECORD_AUDIO)
                    ) {
                        showPermissionDialog
                                (getString(R.string.recordAudioPermissionMsg),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p1, int p2) {
                                                ActivityCompat.requestPermissions(BaseLudoActivity.this,
                                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                                        8888);
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface p1, int p2) {
                                                if (callback != null) {
                                                    callback.onFailed();
                                                }
                                            }
                                        });

                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                8888);
                        // Set only on the direct request path. The rationale path goes through
                        // showPermissionDialog and leaves hasResumed unchanged.
                        hasResumed = true;

                    }
                } else {
                    if (callback != null) {
                        callback.onReady();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } catch (Exception ex) {
            // An exception here is only logged, and in that case the callback may never be called.
            ThrowableExtension.printStackTrace(ex);
        }

    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesClickListener,
                                      DialogInterface.OnClickListener noClickListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(getString(R.string.allow), yesClickListener).
                setNegativeButton(getString(R.string.no), noClickListener).create().show();
    }

    /**
     * Sets the e flag on the LOOKUP entry for this user and in the cached stats. It does nothing
     * without a user id or a database.
     */
    public void updateRoomEnabled(final int status) {
        String uid = getUserId();
        DatabaseReference database = getDatabase();
        if (!TextUtils.isEmpty(uid) && database != null) {
            Account account = AppPreferences.getInstance().getUserStats();
            if (account != null) {
                account.setE(status);
                AppPreferences.getInstance().setUserStats(account);
            }
            // The cached flag is saved before the server write is sent, and the write has no
            // completion listener.
            database.a(LOOKUP).a(uid).a("e").a(Integer.valueOf(status));
        }
    }

    public void setBlacklisted(final String id, final boolean state) {
        try {
            boolean canStore = !LudoUtils.isInSavedList(id);
            // A write is needed only when blocking an id that is not yet in the saved list, or
            // unblocking one that is. Otherwise only the pending mute change for the id is
            // dropped.
            if (state == canStore) {
                DatabaseReference database = getDatabase();
                final String uId = getUserId();
                if (database != null && !TextUtils.isEmpty(uId)) {
                    database.a("BL").a(uId).a(id).a(Boolean.valueOf(state)).
                            addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // The local comma-separated list changes only inside this
                                    // listener, after the write reports back. For example,
                                    // blocking "c" turns "a,b" into "a,b,c", and unblocking "b"
                                    // turns "a,b,c" into "a,c". Removing the last id stores null
                                    // instead of an empty string.
                                    if (task.b()) {
                                        if (LudoApp.getAppContext() != null) {
                                            StringBuilder builder = new StringBuilder();
                                            String saved = AppPreferences.getInstance().getBlackListed();
                                            if (saved != null) {
                                                builder.append(saved);
                                            }
                                            if (state) {
                                                if (builder.length() == 0) {
                                                    builder.append(id);
                                                } else {
                                                    builder.append(",");
                                                    builder.append(id);
                                                }
                                            } else {
                                                String[] temp = builder.toString().split(",");
                                                builder = null;
                                                for (String t : temp) {
                                                    if (!t.equals(id)) {
                                                        if (builder == null) {
                                                            builder = new StringBuilder(t);
                                                        } else {
                                                            builder.append(",");
                                                            builder.append(t);
                                                        }
                                                    }
                                                }
                                            }
                                            if (LudoApp.getAppContext() != null) {
                                                AppPreferences.getInstance().setBlackListed
                                                        (builder != null && builder.length() > 0 ?
                                                                builder.toString() : null);
                                                String saved_temp = AppPreferences.getInstance().getMuteToBeChanged();
                                                Type ref = new TypeToken<Map<String, Boolean>>() {
                                                }.getType();
                                                Map<String, Boolean> list = new HashMap<>();
                                                if (saved_temp != null) {
                                                    list.putAll(new Gson().fromJson(saved_temp, ref));
                                                }
                                                // Any pending mute change for this id is dropped on
                                                // both paths, whether or not the blacklist write was
                                                // needed.
                                                list.remove(id);
                                                AppPreferences.getInstance().setMuteToBeChanged(new Gson().toJson(list));
                                            }
                                        }
                                    }
                                }
                            });

                }
            } else {

                String saved_temp = AppPreferences.getInstance().getMuteToBeChanged();
                Type ref = new TypeToken<Map<String, Boolean>>() {
                }.getType();
                Map<String, Boolean> list = new HashMap<>();
                if (saved_temp != null) {
                    list.putAll(new Gson().fromJson(saved_temp, ref));
                }
                list.remove(id);
                AppPreferences.getInstance().setMuteToBeChanged(new Gson().toJson(list));
            }

        } catch (JsonSyntaxException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

}
