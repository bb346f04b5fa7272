/*
 * Hosts every game screen as a fragment on one back stack, and sends back presses, network
 * changes, coin refreshes and invites to the screen whose tag is on top. At startup it sets remote
 * config defaults and fetches them, signs players in through AuthManager, then attaches realtime
 * database listeners to the signed-in user's nodes and copies their values into the cached profile
 * in AppPreferences. Room invites arrive from notification intents, dynamic links and broadcast
 * callbacks. While the splash screen is on top, an invite waits in pendingInvite or
 * pendingRoomInfo until a later step takes it. Listeners attached in onStart or after sign-in are
 * removed by stopUserListeners in onStop.
 */
package com.jaldarix.ludo.cardinal;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.InviteAdapter;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.core.BetRoom;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.core.MatchStats;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.core.ServerResponse;
import com.jaldarix.ludo.core.UserProfile;
import com.jaldarix.ludo.dialog.DialogManager;
import com.jaldarix.ludo.dialog.ExitDialog2;
import com.jaldarix.ludo.dialog.PlayerCountDialog;
import com.jaldarix.ludo.dialog.WhatsNewDialog;
import com.jaldarix.ludo.game_2.GameListener;
import com.jaldarix.ludo.game_2.model.ChallengeRoom;
import com.jaldarix.ludo.game_2.model.ServerTimeSync;
import com.jaldarix.ludo.gamescreen.BetRoomFragment;
import com.jaldarix.ludo.gamescreen.ChallengeFragment;
import com.jaldarix.ludo.gamescreen.ExitFragment;
import com.jaldarix.ludo.gamescreen.FragmentNavigator;
import com.jaldarix.ludo.gamescreen.GameFragment;
import com.jaldarix.ludo.gamescreen.GameOverFragment;
import com.jaldarix.ludo.gamescreen.HomeFragment;
import com.jaldarix.ludo.gamescreen.HomeFragment2;
import com.jaldarix.ludo.gamescreen.MultiPlayerFragment;
import com.jaldarix.ludo.notification.PopupTask;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.serverUtils.ServerCallback;
import com.jaldarix.ludo.serverUtils.ServerTask;
import com.jaldarix.ludo.util.AnalyticsTracker;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.GameCallback;
import com.jaldarix.ludo.util.MarkerInterface;
import com.jaldarix.ludo.util.MediaUtils;
import com.jaldarix.ludo.util.Payload;
import com.jaldarix.ludo.util.ResponseListener;
import com.jaldarix.ludo.util.ResultCallback;
import com.jaldarix.ludo.util.Session;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.TypefaceManager;
import com.jaldarix.ludo.util.V1PermissionHolder;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity2 extends AppCompatActivity {

    /**
     * Written only by the receiver made in registerNetworkReceiver: 1 after a connect broadcast, 0
     * after a disconnect. It stays at its default 0 until the first broadcast arrives.
     */
    private int networkState;
    private boolean appBlocked;

    private FirebaseAuth auth;
    /**
     * Reference into the second database instance named by the realTimeDbMatchingInstance string
     * resource; nothing here reads or writes it except getMatchingDatabase.
     */
    private DatabaseReference matchingDatabase;
    private DatabaseReference database;

    private PlayerCountDialog challengeDialog;
    private FirebaseAnalytics analytics;
    /**
     * Each of these queries is paired with one listener field below. A non-null value means that
     * listener is attached, and the matching detach method sets it back to null. The reference is
     * kept so the exact registration can be removed later.
     */
    private Query coinsRef;
    private Query matchRef;
    private Query iidRef;
    private Query statsRef;
    private Query chatBlockRef;


    private int mode = 0;

    /**
     * The uid last passed to startUserListeners. stopUserListeners returns early while this is
     * null or empty, so nothing is detached before the first start.
     */
    private String currentUid;

    private MarkerInterface dataListener;

    ProgressDialog progressDialog;

    private DialogManager bonusHelper;

    private CallbackManager callbackManager;
    private FrameLayout animationLayout;

    private InviteAdapter challengeAdapter;
    private Runnable hideInviteRunnable;
    private View friendChallengeView;
    private ImageView hostAvatarView;
    private TextView messageView;
    private Button acceptButton;

    private PopupTask notificationTask;
    /**
     * Holds the keys sName, sAvatar, entryFee (a Long), roomId and first_open (a Boolean), all
     * written by storePendingRoomInfo. processPendingRoomInfo casts to exactly these types. Both
     * hideInviteRunnable and handleRoomEntry set it back to null.
     */
    private Map<String, Object> pendingRoomInfo;
    private String pendingName;
    /**
     * Either null or the pair {roomId, fee as text} written by queueInvite. It is read by
     * authListener after sign-in, by startPendingInvite, and by loadRemoteGameConfig when
     * waitingForConfig is set.
     */
    private String[] pendingInvite;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * The confVersion value from the latest remote config fetch. loadRemoteGameConfig stores it as
     * the current version only after the Cnf node parses, so a failed load leaves the old version
     * and the next fetch tries again.
     */
    private long configVersion;

    private ExitDialog2 updateDialog;
    private ExitDialog2 blockDialog;
    private String blockMessage;
    private String updateTitle;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreated activity shows the
     * update-needed dialog again.
     */
    private boolean showingBlockDialog;
    private ExitDialog2 welcomeDialog;
    /**
     * Set by fetchRemoteConfig when config is ready before any splash listener exists.
     * setSplashListener then calls onConfigReady at once. Nothing here resets it, so each later
     * listener is notified immediately.
     */
    private boolean splashReady;

    private ExitDialog2 inviteDialog;
    private ExitDialog2 savedRoomDialog;
    private ExitDialog2 loginBlockedDialog;

    //accept the pending invite once the game configuration has been loaded
    private boolean waitingForConfig;

    /**
     * A new receiver is built in every onStart and unregistered in onStop, so the two calls must
     * stay paired.
     */
    private NetworkStateReceiver networkReceiver;

    private WhatsNewDialog termsDialog;

    /**
     * Tracked by the back stack listener and round-tripped through the saved instance state.
     */
    private int backStackCount;

    private int pollCount = 0;

    private int chatEnabled = 0;

    private HomeFragment2.SplashCallback splashListener;

    /**
     * Has the form uid + "###" + formatted date. checkDailyBonus sets it when today's bonus looks
     * unclaimed; tryClaimPendingBonus uses it and clears it.
     */
    private String pendingBonusKey;

    /**
     * Caller's callback, set through setCallback. authListener does its own work first and then
     * forwards both onResult and onFinished to it.
     */
    private GameCallback authCallbackHolder;

    /**
     * Runs after a sign-in attempt ends. The order matters. Listeners for the previous uid are
     * detached before any cache is cleared, so a late snapshot for the old user cannot write into
     * the fresh caches. Next, config, stats and the block list are reloaded and listeners are
     * attached for the new uid. Last, presence, bonus and any parked invite are handled.
     */
    private GameCallback authListener = new GameCallback() {
        @Override
        public void onResult(UserProfile userData) {
            MainActivity2.this.hideProgress();
            // The sign-in can finish after the activity has started closing; touching dialogs or
            // fragments then would act on a dead window.
            if(isFinishing()) //is activity is finishing or already finished
                return;

            // Uses the old currentUid, so it detaches the references of the user who was signed in
            // before.
            stopUserListeners();

            //reset userStats
            AppPreferences.getInstance().setUserStats(null);

            //reset saved room data
            AppPreferences.getInstance().setSavedRoom(null);

            //clear blocked users list
            AppPreferences.getInstance().setBlackListed(null);

            //clear saved room fee
            AppPreferences.getInstance().setSavedRoomFee(-1);

            //reset last date on which daily coins was claimed
            AppPreferences.getInstance().putString2("lastDailyCoins", "");

            //clear saved friends ids
            AuthManager.getInstance().clearFriendIds();

            // Drops every saved app info entry, because those codes belonged to the session being
            // replaced.
            clearPendingRooms();

            // Fetches only when no config is cached. loadRemoteGameConfig itself returns early
            // unless a signed-in user with a uid exists.
            loadGameConfig();

            //load userStats if User is stored in shared pref
           loadUserStats();

            // Rebuilds the local comma-separated block list from the new user's BL node.
            loadBlockedUsers();

            // Attaches all user listeners for the new uid. The iid listener is attached only when
            // the auth state is 5.
            startUserListeners(getUid());

            reportAppVersion();

            //map facebook id to uid if user is signed in with fb
            onFacebookProfileLoaded(userData);

            //set gcm token
            registerFcmToken(FirebaseInstanceId.a().d());

            //mark user online
            setStatusOnline();

            // Fire-and-forget call; its result is not observed here.
            ServerTask.sendEvent("custom_tkn");


            onAdRefresh(authCallbackHolder);

            // The stats cache was just cleared above, so this usually does nothing. It runs again
            // from loadUserStats once the new stats arrive.
            handlePendingStart();

            maybeClaimDailyBonus();

            // An invite parked while signed out is replayed here. queueInvite checks the top
            // screen again, so it stays parked if the splash screen is still showing.
            if(pendingInvite != null && pendingInvite.length > 1){
                String roomId = pendingInvite[0];
                String fees = pendingInvite[1];
                queueInvite(roomId, fees);
            }



            // Forwards the stored user data, not the userData argument, so the caller sees
            // whatever AppPreferences now holds.
            if(authCallbackHolder != null)
                authCallbackHolder.onResult(AppPreferences.getInstance().getUserData());
        }

        @Override
        public void onFinished() {
            // Also reached when startLogin or signInWithFacebook bail out offline, so the progress
            // dialog is closed on those paths too.
            MainActivity2.this.hideProgress();
            if(isFinishing()) //is activity is finishing or already finished
                return;

            if(authCallbackHolder != null)
                authCallbackHolder.onFinished();
        }
    };

    /**
     * One-shot: the flag is cleared before going online, so it runs once even though both onCreate
     * and sign-in call it. Without a uid or cached stats the flag stays set for a later call.
     */
    private void handlePendingStart() {
        if(AppPreferences.getInstance().isAutoOpt() && getUid() != null
                && AppPreferences.getInstance().getUserStats() != null){
            AppPreferences.getInstance().setAutoOpt(false);
            setOnlineStatus(1);
        }
    }

    /**
     * Attached to S/uid/c by listenToCoins. Each change is copied into the cached profile, a toast
     * shows any increase, and the visible screen is asked to refresh its coin display.
     */
    private ValueEventListener coinsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // An absent node produces no update, so the cached value is kept.
            if(dataSnapshot == null || dataSnapshot.b() == null)
                return;

            Integer coins = dataSnapshot.getValue(Integer.class);

            if(coins != null){
                PlayerProfile profile = AppPreferences.getInstance().getUserStats();

                if (profile != null){
                    // Example: cached getC() is 100 and the node now holds 150, so diff is 50 and
                    // the toast reads "You got 50 coins.". A drop to 80 gives -30 and no toast.
                    long diff = coins - profile.getC();

                    if(diff > 0){
                        //display toast for coins win
                        ToastManager.getInstance().showMessage("You got " + diff + " coins.", false);
                    }
                    profile.setCoins(coins);
                }
                else{
                    // With no cached profile, a new one holding only the coin value is saved; its
                    // other fields keep their defaults until loadUserStats or other listeners fill
                    // them.
                    profile = new PlayerProfile();
                    profile.setCoins(coins);
                }

                ToastManager.getInstance().clearMessage("coins updated : " + profile.getC());

                AppPreferences.getInstance().setUserStats(profile);

                // Only some screen tags react; see refreshCurrentScreen.
                refreshCurrentScreen();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Attached to S/uid/M. It replaces the M part of the cached profile and leaves the rest
     * untouched; no screen is refreshed.
     */
    private ValueEventListener matchListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot == null || dataSnapshot.b() == null)
                return;

            MatchStats matchStats = dataSnapshot.getValue(MatchStats.class);

            if(matchStats != null){
                PlayerProfile profile = AppPreferences.getInstance().getUserStats();

                if (profile != null){
                    profile.setM(matchStats);
                }
                else{
                    profile = new PlayerProfile();
                    profile.setM(matchStats);
                }

                AppPreferences.getInstance().setUserStats(profile);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Attached to U/uid/iid, only when the auth state is 5. An empty node is filled in from this
     * device. A stored value different from FirebaseInstanceId.a().b() shows the non-cancelable
     * login-blocked dialog, and an equal value closes it.
     */
    private ValueEventListener iidListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot == null || dataSnapshot.b() == null){
                // With no node yet, this device writes its own value. The write fires the listener
                // again with a value that matches, which dismisses any open blocked dialog.
                if(getUid() != null && !getUid().isEmpty()){
                    addPlayerIidIfNeeded();
                }
                return;
            }

            String iid = dataSnapshot.getValue(String.class);


            if(iid != null){
                if(!iid.equals(FirebaseInstanceId.a().b())){
                    //mark user blocked
                    showLoginBlockedDialog();
                }
                else{
                    //unmark user blocked
                    dismissLoginBlockedDialog();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Attached to RS/uid, where response records appear. Each record is shown as a toast and then
     * deleted, so it is handled once.
     */
    private ValueEventListener statsListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot == null || dataSnapshot.b() == null) {
                return;
            }

            ServerResponse response = dataSnapshot.getValue(ServerResponse.class);

            if(response != null){

                // 200 counts as success. Any other code shows getE() as a message.
                if(response.getRc() == 200){
                    ToastManager.getInstance().showToast(response.getCn() + " success");

                    switch (response.getCn()) {
                        case "db":
                            //reward after successfully claimed daily bonus
                            long today = Calendar.getInstance().getTimeInMillis();
                            // Stores today's formatted date under lastDailyCoins, which
                            // checkDailyBonus compares first before reading the server.
                            AppPreferences.getInstance().putString2("lastDailyCoins", AppUtils.formatDate(today));
                            break;
                        default:
                            break;
                    }
                }
                else{
                    ToastManager.getInstance().showToast(response.getCn() + " failure");
                    ToastManager.getInstance().showMessage(response.getE(), false);
                }

                // Deleting the node fires this listener again with an empty snapshot, and the null
                // check at the top ignores it.
                if(getUid() != null){
                    //task done. now remove reward response node
                    getDatabase().a("RS").a(getUid()).b();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Attached to S/uid/f. A missing value is stored as 0. The chat block check runs only when the
     * value cached before this update was below 1, so a change from one block time to another does
     * not repeat the message.
     */
    private ValueEventListener chatBlockListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot == null) {
                return;
            }

            // Ends up holding the previous cached value, not the new one. It stays 0 when there is
            // no cached profile.
            long blockedUntil = 0;

            Long intValue = dataSnapshot.getValue(Long.class);

            if(intValue == null){
                intValue = 0L;
            }

            PlayerProfile stats = AppPreferences.getInstance().getUserStats();

            if(stats != null){

                // Example: cached getF() is 0 and the node now holds a future time. blockedUntil
                // is 0, so checkChatBlock runs and shows the remaining duration. If the cache
                // already held a positive time, the check is skipped.
                blockedUntil = stats.getF();

                stats.setF(intValue);
                AppPreferences.getInstance().setUserStats(stats);
            }

            if(getBaseContext() != null && blockedUntil < 1){
                //trigger check block algorithm only if user is in a valid screen
                FragmentManager fm = getSupportFragmentManager();

                // The block message is skipped when the back stack is empty or the splash screen
                // is on top.
                if(fm.getBackStackEntryCount() > 0 &&
                        !fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1)
                                .getName().equals("splashScreen")){
                    checkChatBlock();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Registered with AuthManager in onCreate. The three overloads carry a room invite, a friend's
     * online status and a block state. Work that touches views is moved to the UI thread with
     * runOnUiThread, because these calls can come from other threads.
     */
    private AnalyticsTracker inviteListener = new AnalyticsTracker() {
        @Override
        public void logEvent(final String key, final String sName, final String sAvatar, final String fee) {

            //invite received
            Log.d("###", "invite received inside activity");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty key or fee drops the invite. The fee text is then parsed as a long.
                    if(getBaseContext() == null || fee == null || fee.isEmpty() ||
                            key == null || key.isEmpty())
                        return;


                    // firstOpen false means a processed invite is added to the challenge list and
                    // does not open the room directly.
                    tryStartRoomInvite(sName, sAvatar,
                            Long.parseLong(fee), key, false);
                }
            });
        }

        @Override
        //friends online status broadcast
        public void logEvent(final String uid, final String name, final String avatar) {
            Log.d("###", "friend's status received inside activity");

            //handle pending ui
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user preference isFriendStatus turns these online banners off entirely.
                    if(getBaseContext() == null || !AppPreferences.getInstance().isFriendStatus())
                        return;

                    handleFriendStatus(name, avatar, uid);
                }
            });

        }

        @Override
        //block state broadcast
        public void logEvent(final String uid, final int blockState, long blockedUntil) {
            if(getBaseContext() == null)
                return;

            // Profile fields are updated only when the broadcast is for the current user, and this
            // happens on the calling thread before the UI hop. The chat block check below runs for
            // any uid.
            if(getUid() != null && getUid().equals(uid)){
                PlayerProfile profile = AppPreferences.getInstance().getUserStats();
                if(profile != null){
                    profile.setF(blockedUntil);
                    profile.setB(blockState);
                    AppPreferences.getInstance().setUserStats(profile);
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(getBaseContext() == null)
                        return;

                    checkChatBlock();
                }
            });
        }

    };

    private boolean isFetchingBonus = false;

    public DialogManager getBonusHelper() {
        return bonusHelper;
    }

    public void setCallback(GameCallback listener) {
        authCallbackHolder = listener;
    }

    public void setDataListener(MarkerInterface listener){
        dataListener = listener;
    }

    /**
     * If fetchRemoteConfig already finished before the splash screen registered, the listener is
     * called at once so it does not wait for a second fetch.
     */
    public void setSplashListener(HomeFragment2.SplashCallback listener) {
        splashListener = listener;
        if(splashReady){
            listener.onConfigReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set; requestWindowFeature after
        // setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);

        super.onCreate(savedInstanceState);
        AssetDataLoader.getInstance().loadData(this);
        FragmentNavigator.getInstance().setTransitionsEnabled(true);

        setContentView(R.layout.activity_main);

        // Set early so invite and status broadcasts that arrive during startup reach
        // inviteListener.
        AuthManager.getInstance().setListener(inviteListener);

        //initialize facebook login manager
        callbackManager = CallbackManager.Factory.a();

        //initialize bonus helper
        bonusHelper = new DialogManager(this);

        // If analytics fails to initialise, the field stays null and logAnalyticsEvent and
        // logScreenView do nothing.
        try{
            analytics = FirebaseAnalytics.getInstance(getBaseContext());
        }
        catch (Exception e){
            e.printStackTrace();
        }

        //realtime database reference
        database = FirebaseDatabase.a().b();
        database.c().c();


        // A second database instance, named by a string resource; its reference is only handed out
        // by getMatchingDatabase.
        matchingDatabase = FirebaseDatabase.getInstance(getString(R.string.realTimeDbMatchingInstance)).b();
        matchingDatabase.c().c();


        //firebase authentication reference
        auth = FirebaseAuth.getInstance();

        //remote config
        remoteConfig = FirebaseRemoteConfig.a();

        // Defaults must be set before the fetch, so every value read in the fetch callback falls
        // back to them when nothing has been published or the fetch fails.
        setRemoteConfigDefaults();

        fetchRemoteConfig();

        animationLayout = (FrameLayout) findViewById(R.id.animationParent);


        final View adLayout = findViewById(R.id.ad_layout);


        // Posted so it runs after the first layout pass, when the view has layout params. The cast
        // assumes the ad layout's parent is a RelativeLayout.
        adLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
                lp.height = (int) computeBannerHeight();
                adLayout.setLayoutParams(lp);
            }
        });


        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.challengeList);
        // The last argument sets reverseLayout, so adapter position 0 is drawn at the bottom of
        // the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(layoutManager);
        challengeAdapter = new InviteAdapter(MainActivity2.this);
        challengeAdapter.setListener(new InviteAdapter.InviteListener() {
            @Override
            public void onInviteAccepted(Session invite) {
                //accept invite here.
                queueInvite(invite.getRoomId(), invite.getEntryFee());
            }
        });
        mRecyclerView.setAdapter(challengeAdapter);

        // No drag directions and only left swipes. A left swipe removes that invite from the
        // adapter, and onMove returns false so items cannot be reordered.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
               if(ItemTouchHelper.LEFT == swipeDir){
                   //remove item from adapter
                   challengeAdapter.removeInvite(viewHolder.getAdapterPosition());
               }

            }

        }).attachToRecyclerView(mRecyclerView);


        // Hides the friend banner and also drops pendingRoomInfo, so a room invite parked with the
        // banner expires together with it.
        hideInviteRunnable = new Runnable() {
            @Override
            public void run() {
                pendingRoomInfo = null;
                if(friendChallengeView != null && getBaseContext() != null){
                    friendChallengeView.setVisibility(View.GONE);
                }
            }
        };

        friendChallengeView = findViewById(R.id.friendChallengeParent);
        friendChallengeView.setVisibility(View.GONE);

        hostAvatarView = (ImageView) findViewById(R.id.hostDp_friendChallenge);
        messageView = (TextView) findViewById(R.id.message_friendChallenge);
        acceptButton = (Button) findViewById(R.id.accept_friendChallenge);

        //init server time sync mechanism
        ServerTimeSync.getInstance().startServerTimeSync(database.c());

        //now initialize ad manager
        AdManager2.getInstance(this);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            }
        });

        // Startup work runs only on a fresh launch. On recreation the back stack and dialogs come
        // from the saved state below instead.
        if(savedInstanceState == null) {

            Intent intent = getIntent();

            if (intent != null) {
                // The true flag marks this as the launching intent, so a room invite in it opens
                // the room instead of being added to the list.
                handleIntent(intent, true);
            }


            if(!AppPreferences.getInstance().isFirstTimeUser(getBaseContext())){
                notificationTask = new PopupTask(MainActivity2.this);
                notificationTask.execute("");

                PlayerProfile profile = AppPreferences.getInstance().getUserStats();

                // A forced save runs only when a uid, a cached profile and its CM part all exist;
                // pushChallengeStatsMap reads CM without checking it.
                if(AppPreferences.getInstance().isDoForceSave() && getUid() != null && profile != null && profile.getCM() != null){
                    pushChallengeStatsMap(profile);
                }
            }
            else {
                loadGameConfig();
            }

            // Example: first launch with 0 sessions keeps the first-time flag and stores 1; the
            // second launch sees 1, clears the flag and stores 2.
            if(AppPreferences.getInstance().getAppSessions(getBaseContext()) > 0) {
                AppPreferences.getInstance().setFirstTimeUser(getBaseContext(), false);
            }

            AppPreferences.getInstance().setAppSessions(getBaseContext(), AppPreferences.getInstance().getAppSessions(getBaseContext()) + 1);

            // Screen index 0 pushed under the splashScreen tag. Many checks in this class compare
            // the top back stack name with this exact string.
            FragmentNavigator.getInstance().showScreen(this, 0, true, "splashScreen", null);

            if(AppPreferences.getInstance().isDisableApp()){
                showUpdateNeededDialog();
            }

            // Returns early unless isRewardedAction is set.
            syncStatsToServer();

        }
        else {
            backStackCount = savedInstanceState.getInt("backStackCount");
            showingBlockDialog = savedInstanceState.getBoolean("isShowingAppBlockDialog", false);
            if (showingBlockDialog) {
                showUpdateNeededDialog();
            }
        }

        // Clearing the registered flag forces the block below to send the token again.
        if(AppPreferences.getInstance().isUpdateFcmServer()){
            AppPreferences.getInstance().setGcmIdRegistered(false);
            AppPreferences.getInstance().setUpdateFcmServer(false);
        }

        if(!AppPreferences.getInstance().isGcmIdRegistered()){

            //fcm id has not been stored in server yet
            String fcmId = AppPreferences.getInstance().getFcmId();

            // With no stored id, the value from FirebaseInstanceId.a().d() is sent. Otherwise the
            // stored id is retried. registerFcmToken clears the flag again and sets it only when
            // the server reports success.
            if(fcmId == null || fcmId.isEmpty()){
                //no locally stored id, register the current token
                registerFcmToken(FirebaseInstanceId.a().d());
            }
            else{
                //try to update server database with this fcm id
                registerFcmToken(fcmId);
            }
        }

        handlePendingStart();

        maybeClaimDailyBonus();

        reportAppVersion();

        initPlaceholder();

    }

    private void initPlaceholder() {

    }

    /**
     * Fetches only when nothing is cached. fetchRemoteConfig clears the cache first when the
     * published version is newer, which forces a reload.
     */
    private void loadGameConfig(){
        if(AppPreferences.getInstance().getConfigData() == null){
            loadRemoteGameConfig(null);
        }
    }

    private void maybeClaimDailyBonus(){

        // Only auth states 4 and 5 check for a daily bonus; other states skip it.
        int state = AuthManager.getInstance().getAuthState(getCurrentUser());

        if(state == 5 || state == 4) {
            //only claim if user is signed in
            checkDailyBonus();
        }
    }

    /**
     * Every key read in fetchRemoteConfig has a default here. Ad unit keys come from
     * AppPreferences and their defaults depend on getBuildType.
     */
    private void setRemoteConfigDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("confVersion", 1L);
        defaults.put("bamp", 90L); //best ai move probability
        defaults.put("kst", 5L); //kick start turn count
        defaults.put("spkstf", 3L); //turn duration before stuck ai engages
        defaults.put("spkstd", 3L); //duration of stuck ai player action
        defaults.put("hif", 2L); //home screen interstitial ads frequency
        defaults.put("eif", 2L); //exit dialog interstitial ads frequency
        defaults.put("goif", 2L); //game over screen interstitial ads frequency
        defaults.put("dsi", "");
        defaults.put("e4P", 0L);
        defaults.put("gmo", "");
        // Comma-separated ids of active bet rooms; abrifp and abrif below follow the same format
        // for their lists.
        defaults.put("abri", "1,2,3,4,5,6,7,8,9");
        defaults.put(AppPreferences.getInstance().getBannerAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_BANNER_AD_UNIT_ID" : "YOUR_BANNER_AD_UNIT_ID");
        defaults.put(AppPreferences.getInstance().getHomeLeftAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_HOME_LEFT_AD_UNIT_ID" : "YOUR_HOME_LEFT_AD_UNIT_ID");
        defaults.put(AppPreferences.getInstance().getHomeRightAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_HOME_RIGHT_AD_UNIT_ID" : "YOUR_HOME_RIGHT_AD_UNIT_ID");
        defaults.put(AppPreferences.getInstance().getRewardedAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_REWARDED_AD_UNIT_ID" : "YOUR_REWARDED_AD_UNIT_ID");
        defaults.put(AppPreferences.getInstance().getHomeInterstitialAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_HOME_INTERSTITIAL_AD_UNIT_ID" : "YOUR_HOME_INTERSTITIAL_AD_UNIT_ID");
        String exitInterstitialKey = AppPreferences.getInstance().getExitInterstitialAdKey();
        if ("lava".equals(AppPreferences.getInstance().getBuildType())) {}
        defaults.put(exitInterstitialKey, "YOUR_EXIT_INTERSTITIAL_AD_UNIT_ID");
        defaults.put(AppPreferences.getInstance().getExitRectangularAdKey(), "lava".equals(AppPreferences.getInstance().getBuildType()) ? "YOUR_LAVA_EXIT_RECTANGULAR_AD_UNIT_ID" : "YOUR_EXIT_RECTANGULAR_AD_UNIT_ID");
        defaults.put("abrifp", "1,2,3,4,5,6,7,8,9");
        defaults.put("abrif", "1,2,3,4,5,6,7,8,9");
        defaults.put("sl", 0);
        defaults.put("min_supported_version", "");
        defaults.put("UnoSe", 0);



        remoteConfig.setDefaults(defaults);
    }

    /**
     * The 1800 argument is the cache expiration in seconds, so within 30 minutes of the last
     * successful fetch the cached values are served again. The callback runs on both success and
     * failure, so the values below are read either way.
     */
    private void fetchRemoteConfig() {

        if(remoteConfig == null)
            return;

        remoteConfig.fetch(1800L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                remoteConfig.b();

                //last published conf version
                configVersion = remoteConfig.a("confVersion");

                //get previously saved conf version and compare
                long previousVersion = AppPreferences.getInstance().getCurrentConfigVersion();

                // Example: the stored version is 3 and confVersion is now 4. The cached config is
                // cleared and reloaded, and loadRemoteGameConfig stores 4 once the Cnf node
                // parses. A fetch still returning 3 leaves the cache alone.
                if(configVersion > previousVersion){
                    //try updating latest regular configuration
                    AppPreferences.getInstance().setConfigData(null);
                    loadRemoteGameConfig(null);
                }

                AppPreferences.getInstance().setBestAiMoveProbability((int) remoteConfig.a("bamp"));

                AppPreferences.getInstance().setInitialKickStartTurnCount((int) remoteConfig.a("kst"));

                AppPreferences.getInstance().setTurnsToStuckPlayerKickStarter((int) remoteConfig.a("spkstf"));

                AppPreferences.getInstance().setStuckPlayerKickStarterDuration((int) remoteConfig.a("spkstd"));

                AppPreferences.getInstance().setHomeScreenAdsFrequency((int) remoteConfig.a("hif"));

                AppPreferences.getInstance().setExitScreenAdsFrequency((int) remoteConfig.a("eif"));

                AppPreferences.getInstance().setGameOverScreenAdsFrequency((int) remoteConfig.a("goif"));

                AppPreferences.getInstance().setAvailableServerIds(remoteConfig.b("dsi"));

                AppPreferences.getInstance().setGameModeOrder(remoteConfig.b("gmo"));

                AppPreferences.getInstance().setActiveBetRoomsId(remoteConfig.b("abri"));

                long enableE4P = remoteConfig.a("e4P");

                // Only the exact value 1 turns the option on; 0 or any other value hides it.
                AppPreferences.getInstance().setShow4POption(enableE4P == 1);

                AppPreferences.getInstance().setBannerAdId(remoteConfig.b(AppPreferences.getInstance().getBannerAdKey()));

                AppPreferences.getInstance().setHomeLeftAdId(remoteConfig.b(AppPreferences.getInstance().getHomeLeftAdKey()));

                AppPreferences.getInstance().setHomeRightAdId(remoteConfig.b(AppPreferences.getInstance().getHomeRightAdKey()));

                AppPreferences.getInstance().setRewardedAdId(remoteConfig.b(AppPreferences.getInstance().getRewardedAdKey()));

                AppPreferences.getInstance().setHomeInterstitialAdId(remoteConfig.b(AppPreferences.getInstance().getHomeInterstitialAdKey()));

                AppPreferences.getInstance().setExitInterstitialAdId(remoteConfig.b(AppPreferences.getInstance().getExitInterstitialAdKey()));


                AppPreferences.getInstance().setExitRectangularAdId(remoteConfig.b(AppPreferences.getInstance().getExitRectangularAdKey()));

                AppPreferences.getInstance().setFourPlayerActiveBetRoomsId(remoteConfig.b("abrifp"));

                AppPreferences.getInstance().setFriendsActiveBetRoomsId(remoteConfig.b("abrif"));

                AppPreferences.getInstance().setUnomerEnabled(remoteConfig.a("UnoSe") == 1);

                boolean sendLogs = remoteConfig.a("sl") == 1;

                AppPreferences.getInstance().setSendLogs(sendLogs);

                String minSupportedVersion = remoteConfig.b("min_supported_version");

                // Format is "minVersionCode" or "minVersionCode,hardStopFlag". Example: "350,1"
                // stores 350 and hard stop true; "350" stores 350 and hard stop false. An empty
                // value leaves both stored prefs as they were.
                if(minSupportedVersion != null && !minSupportedVersion.isEmpty()){

                    String[] split = minSupportedVersion.split(",");

                    if(split.length > 0){

                        //get min version code
                        String minVersionCode = split[0].trim();

                        AppPreferences.getInstance().setMinSupportedAppVersion(minVersionCode);

                        if(split.length > 1){

                            int isHardStop = Integer.parseInt(split[1].trim());

                            AppPreferences.getInstance().setHardAppStop(isHardStop == 1);

                        }
                        else{
                            //no instructions on how to update
                            AppPreferences.getInstance().setHardAppStop(false);
                        }

                    }
                }

                // getUpdateLevel compares the stored minimum with the built-in version code.
                int updateLevel = getUpdateLevel();

                // For levels 0 and 1 the splash screen is released. For level 2 it is not, so only
                // the forced update dialog stays usable.
                if (updateLevel < 2) {
                    if (splashListener != null) {
                        splashListener.onConfigReady();
                    }
                    else {
                        splashReady = true;
                    }

                    if(updateLevel == 1) {
                        showUpdateDialog(1);
                    }
                }
                else {
                    showUpdateDialog(2);
                }
            }
        });
    }

    /**
     * Type 1 shows a close button and a later button; type 2 hides the later button and the close
     * button. Nothing is shown between onStop and onStart, because onStop turns transitions off.
     */
    private void showUpdateDialog(final int type) {
        if(getBaseContext() == null || !FragmentNavigator.getInstance().isTransitionsEnabled())
            return;

        // Any earlier update dialog is closed first, so at most one is held in updateDialog.
        dismissUpdateDialog();

        updateDialog = new ExitDialog2(this, 1);
        updateDialog.setTitle(getString(R.string.upDateAvailable));
        updateDialog.setMessage(getString(R.string.upDateAvailableMessage));
        updateDialog.setYesText(getString(R.string.update));
        updateDialog.setNoText(getString(R.string.later));

        updateDialog.setNoBackground(ContextCompat.getDrawable(this, R.drawable.red_button_bg));
        updateDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        updateDialog.setCancelable(false);
        updateDialog.setCloseVisible(type == 1);

        if(type == 2){
            updateDialog.setNoHidden(true);
        }

        updateDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                if(getBaseContext() != null) {
                    AppUtils.openPlayStore(MainActivity2.this.getBaseContext());
                }
            }

            @Override
            public void onNoClicked() {
                if(getBaseContext() != null) {
                    dismissUpdateDialog();
                }
            }


            @Override
            public void onCloseClicked() {
                if(getBaseContext() != null) {
                    dismissUpdateDialog();
                }
            }
        });

        //show
        try {
            updateDialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field lets later calls create a fresh dialog, and makes repeated dismiss calls
     * harmless.
     */
    private void dismissUpdateDialog() {
        if(updateDialog != null){
            if(updateDialog.isShowing())
                updateDialog.dismiss();

            updateDialog = null;
        }
    }

    /**
     *
     * @return 0 no update, 1 optional update, 2 forced update
     */
    private int getUpdateLevel() {
        String minAppVersion = AppPreferences.getInstance().getMinSupportedAppVersion();

        //current version is 344
        int currentVersion = 344;

        if(minAppVersion != null && !minAppVersion.isEmpty()){
            //is update needed
            long minVersion = Long.parseLong(minAppVersion);

            // Example: a stored minimum of "350" is above 344, so the stored hard stop flag
            // decides between 2 and 1. A minimum of "300" returns 0.
            if(currentVersion < minVersion){
                //show update dialog
                if(AppPreferences.getInstance().isHardAppStop()){
                    //its forced update
                    return 2;
                }
                else{
                    //its optional update
                    return 1;
                }
            }
        }

        return 0; //no update
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only backStackCount and isShowingAppBlockDialog are read back in onCreate.
        outState.putInt("backStackCount", backStackCount);
        outState.putBoolean("isShowingAppBlockDialog", showingBlockDialog);
        outState.putString("blockMessage", blockMessage);
        outState.putLong("configVersion", configVersion);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager2.getInstance(this).onPause();
    }

    /**
     * Reverses onStart. It unregisters the receiver made there and turns off transitions so no
     * update dialog appears while stopped. It also detaches user listeners, marks the user away
     * and pushes pending stats.
     */
    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        FirebaseUserActions.a().b(buildAppIndexAction());
        super.onStop();
        FragmentNavigator.getInstance().setTransitionsEnabled(false);
        stopUserListeners();
        setStatusAway();
        syncStatsToServer();

        if(bonusHelper != null)
            bonusHelper.release();

        // Cancels the popup task started in onCreate and closes its dialog, so the dialog does not
        // outlive the visible activity.
        if (notificationTask != null) {
            notificationTask.cancel(true);
            notificationTask.dismissDialog();
        }

    }

    @Override
    protected void onStart() {
        // A new receiver is registered each start; onStop unregisters it.
        registerNetworkReceiver();
        super.onStart();
        FragmentNavigator.getInstance().setTransitionsEnabled(true);
        // For auth state 2, auth.d() is called and the cached stats and user data are cleared.
        // Otherwise, listeners removed in onStop are attached again for the current uid.
        if(AuthManager.getInstance().getAuthState(getCurrentUser()) == 2) {
            auth.d();
            AppPreferences.getInstance().setUserStats(null);
            AppPreferences.getInstance().setUserData(null);
        }
        else if(getUid() != null && !getUid().isEmpty()){
            startUserListeners(getUid());
        }

        if(!SoundManager.getInstance().isLoaded())
            SoundManager.getInstance().initialize();

        setStatusOnline();

        FirebaseUserActions.a().a(buildAppIndexAction());

        // Gives the helper this activity again after onStop released it.
        if(bonusHelper != null)
            bonusHelper.setActivity(this);
    }

    /**
     * Listens for the CONNECTIVITY_CHANGE broadcast action. The callbacks check getBaseContext so
     * they do nothing once the activity is gone.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        networkReceiver.setListener(new NetworkStateReceiver.NetworkListener() {
            @Override
            public void onConnected() {
                if(getBaseContext() != null) {
                    networkState = 1;
                    notifyNetworkState(networkState);
                }
            }

            @Override
            public void onDisconnected() {
                if(getBaseContext() != null) {
                    networkState = 0;
                    notifyNetworkState(networkState);
                }
            }
        });


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Only the home screen reacts to network changes; any other top tag ignores them.
     */
    private void notifyNetworkState(int networkState) {
        FragmentManager fm = getSupportFragmentManager();
        String tag;
        if(fm.getBackStackEntryCount() > 0){
            tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            switch (tag){
                case "home":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof HomeFragment){
                        ((HomeFragment)fragment).updateAdapterItem(networkState);
                    }
                    break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        PlayerProfile stats = AppPreferences.getInstance().getUserStats();

        // Signed in with no cached stats, for example after sign-in cleared them, so stats are
        // fetched again.
        if(getCurrentUser() != null && stats == null){
            loadUserStats();
        }

        AdManager2.getInstance(this).onResume();

        // Auth state 2 gets the same auth.d() call as in onStart, plus FirebaseInstanceId.a().c(),
        // which may throw IOException.
        if(AuthManager.getInstance().getAuthState(getCurrentUser()) == 2){
            auth.d();
            try {
                FirebaseInstanceId.a().c();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags need API 19. They are set again each time the window gains focus, so the
        // system bars stay hidden after another window had focus.
        if(Build.VERSION.SDK_INT >= 19 && hasFocus){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook CallbackManager needs every activity result to finish its login flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager frag = getSupportFragmentManager();
        // Animation views are cleared first, whatever screen handles the back press.
        clearFrameLayout();
        String tag;
        if(frag.getBackStackEntryCount() > 0){
            tag = frag.getBackStackEntryAt(frag.getBackStackEntryCount() - 1).getName();
            // Each known tag gives the back press to its fragment, which decides what happens
            // next. If the fragment is missing or of another type, the press is dropped. Unknown
            // tags and an empty stack use the default behaviour.
            switch (tag){
                case "splashScreen":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof HomeFragment2){
                        ((HomeFragment2)fragment).handleBackPress();
                    }
                    break;
                case "home":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof HomeFragment){
                        ((HomeFragment)fragment).handleBackPress();
                    }
                    break;
                case "game":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof GameFragment){
                        ((GameFragment)fragment).handleBackPress();
                    }
                    break;
                case "multiPlayerScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof MultiPlayerFragment){
                        ((MultiPlayerFragment)fragment).handleBackPress();
                    }
                    break;
                case "exitScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof ExitFragment){
                        ((ExitFragment)fragment).handleBackPress();
                    }
                    break;
                case "gameOverScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof GameOverFragment){
                        ((GameOverFragment)fragment).handleBackPress();
                    }
                    break;
                case "challengeModeScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof ChallengeFragment){
                        ((ChallengeFragment)fragment).handleBackPress();
                    }
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Singletons are reset after the activity is destroyed, so a new activity instance starts
        // with fresh ad, sound, preference and auth state.
        super.onDestroy();
        ServerTimeSync.getInstance().stopServerTimeSync();
        SoundManager.getInstance().destroy();
        AdManager2.getInstance(this).release();
        AppPreferences.getInstance().clearInstance();
        AuthManager.getInstance().resetInstance();
        TypefaceManager.getInstance().reset();
        AssetDataLoader.getInstance().reset();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // False marks a later intent, so a room invite in it goes to the challenge list instead of
        // opening the room.
        handleIntent(intent, false);
    }

    private void handleIntent(Intent intent, boolean hasSavedBundle) {
        if(intent != null) {
            // A missing type reads as 2, and only type 1 is handled, so other notification types
            // do nothing here. Every intent is then checked for a dynamic link.
            if (intent.hasExtra("type")) {

                //find type of notification
                int notificationType = intent.getIntExtra("type", 2);

                //sName= sender name, sAvatar= sender avatar, entryFee= fee to open room
                String receivedName = intent.getStringExtra("sName");
                String receivedAvatar = intent.getStringExtra("sAvatar");
                long entryFee = intent.getLongExtra("entryFee", 0);
                String roomId = intent.getStringExtra("roomId");

                Log.d("###", "on new intent " + "\nreceived name: " + receivedName + ", avatar: " +
                        receivedAvatar );

                switch (notificationType){
                    case 1:
                        //friend instant invite
                        tryStartRoomInvite(receivedName, receivedAvatar,
                                entryFee, roomId, hasSavedBundle);
                        break;
                }

            }

            resolveInviteLink(intent);

        }

    }

    /**
     * Friend banners are not shown over the multiplayer or splash screens, or while the activity
     * is finishing.
     */
    private void handleFriendStatus(String name, String avatar, String uid) {
        FragmentManager fm = getSupportFragmentManager();

        if(fm.getBackStackEntryCount() > 0){

            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            if (getApplication() != null && getBaseContext() != null && !isFinishing()) {

                if(!tag.equals("multiPlayerScreen") && !tag.equals("splashScreen"))
                    showChallengeBanner(name, avatar, uid);

            }

        }
    }


    private void showChallengeBanner(String name, String avatar, final String uid) {
        // Any pending hide is cancelled, so a new banner gets its full 5000 ms even if an earlier
        // one was still showing.
        friendChallengeView.removeCallbacks(hideInviteRunnable);
        friendChallengeView.setVisibility(View.GONE);
        MediaUtils.loadAvatar(getBaseContext(), hostAvatarView, avatar);
        // The name is put straight into HTML, so any markup in it is rendered by Html.fromHtml.
        messageView.setText(Html.fromHtml("<font color='#f9c61d'>" + name + "</font> is " +
                "now online."));
        acceptButton.setText(R.string.challenge);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getBaseContext() == null)
                    return;

                showFriendChallengeDialog(uid);
            }
        });
        friendChallengeView.setVisibility(View.VISIBLE);
        // After 5000 ms hideInviteRunnable hides the banner and also clears pendingRoomInfo.
        friendChallengeView.postDelayed(hideInviteRunnable, 5000);

        notifyHomeFriendOnline(uid);
    }


    /**
     * Only the top fragment is checked, so a home screen lower in the stack is not told.
     */
    private void notifyHomeFriendOnline(String uid) {
        //find if we are on home screen
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment f = fm.findFragmentByTag(tag);
            if(f instanceof HomeFragment){
                //then notify the friend to home screen
                ((HomeFragment) f).setInviteStatus(uid);
            }
        }
    }


    /**
     * Invites the user cannot afford are dropped. Example: fee 500 with getC() 300 returns at
     * once. With enough coins, the invite is parked during splash or with an empty stack, ignored
     * on the multiplayer screen, and processed at once elsewhere.
     */
    private void tryStartRoomInvite(String hostName, String hostAvatar, long fee, String roomId, boolean firstOpen) {

        FragmentManager fm = getSupportFragmentManager();

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();


        //check if present coin count meets entry requirement
        if (profile == null || profile.getC() < fee) {
            return;
        }

        String tag;
        if (fm.getBackStackEntryCount() > 0) {
            tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            switch (tag) {
                case "splashScreen":

                    //store it for later while the splash screen is shown
                    storePendingRoomInfo(hostName, hostAvatar, fee, roomId, firstOpen);

                    break;

                default:

                    if (getApplication() != null && getBaseContext() != null) {

                        // Inside the switch this break leaves the switch, so an invite that
                        // arrives during a match is dropped without being stored.
                        if (tag.equals("multiPlayerScreen"))
                            break;

                        //upon receiving invitation, first store it, then process it
                        storePendingRoomInfo(hostName, hostAvatar, fee, roomId, firstOpen);

                        processPendingRoomInfo();
                    }

                    break;


            }
        } else {
            // With no screens yet the invite is parked; a later processPendingRoomInfo call picks
            // it up.
            storePendingRoomInfo(hostName, hostAvatar, fee, roomId, firstOpen);
        }
    }

    /**
     * Does nothing unless something is parked. With first_open false the invite is added to the
     * challenge list and the map stays until the banner timeout. With first_open true,
     * handleRoomEntry opens the room and clears the map.
     */
    public void processPendingRoomInfo() {
        if (pendingRoomInfo != null && !pendingRoomInfo.isEmpty()) {

            //prepare ui
            String avatar = (String) pendingRoomInfo.get("sAvatar");
            String name = (String) pendingRoomInfo.get("sName");
            // The casts depend on storePendingRoomInfo storing a Long and a Boolean; any other
            // type here would throw ClassCastException.
            long fee = (long) pendingRoomInfo.get("entryFee");

            boolean firstOpen = (boolean) pendingRoomInfo.get("first_open");

            if (!firstOpen) {

                Session invite = new Session();
                invite.setEntryFee(fee);
                // The invite is stamped with the time it was processed, not the time it was sent.
                invite.setTimestamp(Calendar.getInstance().getTimeInMillis());
                invite.setRoomId((String) pendingRoomInfo.get("roomId"));
                invite.setAvatar(avatar);
                invite.setName(name);

                //add to invite list
                challengeAdapter.addInvite(invite);
            } else {
                handleRoomEntry((long) pendingRoomInfo.get("entryFee"), (String) pendingRoomInfo.get("roomId"));
            }

        }
    }

    /**
     * Coins are checked again because they may have changed while the invite was parked. The
     * parked map is cleared whether or not the room opened, so a failed entry is not retried.
     */
    private void handleRoomEntry(long fee, final String roomId) {
        PlayerProfile stats = AppPreferences.getInstance().getUserStats();

        if (stats != null && fee <= stats.getC()) {
            if (roomId != null && !roomId.isEmpty()) {
                openRoomFromChallenge(roomId);
            }
        }

        if(pendingRoomInfo != null){
            pendingRoomInfo.clear();
            pendingRoomInfo = null;
        }
    }

    private void storePendingRoomInfo(String sName, String sAvatar, long fee, String roomId, boolean firstOpen) {
        // A new map replaces the old one, so only the latest invite is kept.
        pendingRoomInfo = new HashMap<>();
        pendingRoomInfo.put("sName", sName);
        pendingRoomInfo.put("sAvatar", sAvatar);
        pendingRoomInfo.put("entryFee", fee);
        pendingRoomInfo.put("roomId", roomId);
        pendingRoomInfo.put("first_open", firstOpen);

    }

    @Override
    public Uri getReferrer() {
        // On API 22 and above the platform result is used. Older versions read the referrer extras
        // from the launching intent, trying the Uri extra first and then the name string.
        if (Build.VERSION.SDK_INT >= 22) {
            return super.getReferrer();
        }
        Intent intent = getIntent();
        Uri referrer = (Uri) intent.getExtras().get("android.intent.extra.REFERRER");
        if (referrer == null) {
            String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");

            if (referrerName != null) {
                try {
                    referrer = Uri.parse(referrerName);
                } catch (ParseException e) {
                    // failed to parse the referring uri package name
                }
            }
        }
        return referrer;
    }

    /**
     * The same action is started in onStart and ended in onStop and exitApp through
     * FirebaseUserActions.
     */
    public Action buildAppIndexAction() {
        return com.google.firebase.appindexing.a.a.a("LUDO.oo: classic ludo", "http://ludo.example");
    }

    public void logAnalyticsEvent(String eventName, Bundle bundle){
        if (analytics != null)
            analytics.logEvent(eventName, bundle);
    }

    public void logScreenView(String screenName){
        if (analytics != null)
            analytics.setCurrentScreen(this, screenName, null);
    }

    /**
     * Offline, authListener.onFinished runs at once, so callers get their finished callback
     * without a network attempt.
     */
    public void startLogin(){
        if(AppUtils.isNetworkConnected(this)){
            AuthManager.getInstance().signInAnonymously(getBaseContext(), auth, database, authListener);
        }
        else{
            if(authListener != null)
                authListener.onFinished();
        }
    }

    /**
     * On success the login result goes to signInWithFacebook for the credential sign-in. Cancel
     * and error go straight to authCallbackHolder.onFinished without going through authListener.
     */
    public void loginWithFacebook(List<String> permissions){
        AuthManager.getInstance().signInWithFacebook(MainActivity2.this, callbackManager, permissions, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (getBaseContext() != null)
                    signInWithFacebook(loginResult.a());
            }

            @Override
            public void onCancel() {
                //user cancelled login process
                if (authCallbackHolder != null)
                    authCallbackHolder.onFinished();
            }

            @Override
            public void onError(FacebookException e) {
                //facebook login failed
                if(AppPreferences.getInstance().isDebugMode())
                    Log.d("###", "facebook login failed: " + e.getMessage());

                if(getBaseContext() != null){
                    ToastManager.getInstance().showMessage("Facebook Login Failed", false);
                }

                if(authCallbackHolder != null)
                    authCallbackHolder.onFinished();
            }
        });
    }

    /**
     * The caller's callback gets the raw Facebook result; nothing here turns it into a credential
     * sign-in.
     */
    public void loginWithFacebookCallback(List<String> permissions, FacebookCallback callback){
        AuthManager.getInstance().signInWithFacebook(MainActivity2.this, callbackManager, permissions, callback);
    }

    /**
     * Shows a non-cancelable progress dialog, which authListener hides when the sign-in finishes.
     * A null token or no network skips the sign-in and only reports finished.
     */
    public void signInWithFacebook(final AccessToken token) {

        final boolean isNetworkConnected = AppUtils.isNetworkConnected(MainActivity2.this);
        if(token != null && isNetworkConnected) {
            showProgress("Please Wait...", false);
            AuthCredential credential = FacebookAuthProvider.getCredential(token.b());
            AuthManager.getInstance().signInWithCredentialOrLink(getBaseContext(), getAuth(), getDatabase(), credential, authListener);
        }
        else {
            if(authListener != null)
                authListener.onFinished();
        }
    }

    /**
     * Does nothing without a current user. Otherwise AuthManager creates the profile and reports
     * to authListener like any sign-in.
     */
    public void linkFirebaseAccount() {
        if(getCurrentUser() == null){
            return;
        }

        AuthManager.getInstance().createProfile(this, database, getCurrentUser(), authListener);
    }

    public DatabaseReference getDatabase(){
        return database;
    }

    public FirebaseAuth getAuth(){
        return auth;
    }

    /**
     * Null whenever no user is signed in. Most writes below check for this before building
     * database paths.
     */
    public String getUid(){
        return auth.a() != null ? auth.a().f() : null;
    }

    public FirebaseUser getCurrentUser(){
        return auth.a();
    }

    public void showProgress(String message, boolean state) {

        try {
            // Only one progress dialog exists at a time, because any earlier one is closed first.
            // Exceptions while showing are swallowed.
            hideProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(state);
            progressDialog.setMessage(message);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the dialog also drops a pending accept, so loadRemoteGameConfig
                    // will not open the invite after the user backed out.
                    if(waitingForConfig)
                        waitingForConfig = false;
                }
            });

            progressDialog.show();
        }
        catch (Exception ignored){

        }

    }

    public void hideProgress() {

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch (Exception ignored){

        }
    }

    /**
     * Needs a signed-in user with a uid. It also refreshes the room list and reads the Cnf node.
     * With a listener, the parsed config or null is passed to it. Without one, a parked invite
     * waiting for config is accepted.
     */
    public void loadRemoteGameConfig(final GameListener listener) {
        if(auth == null || auth.a() == null || auth.a().f() == null){
            return;
        }

        loadRoomList(null);

        database.a("Cnf").b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot == null || dataSnapshot.b() == null) {
                    if (listener != null)
                        listener.handleEvent(null);
                    return;
                }


                if(AppPreferences.getInstance().isDebugMode())
                    Log.d("###", dataSnapshot.b().toString());

                GameConfig config = dataSnapshot.getValue(GameConfig.class);

                // The version is stored only after a successful parse, so a failed load is retried
                // after the next newer fetch.
                if(config != null){
                    //update latest conf version
                    AppPreferences.getInstance().setCurrentConfigVersion(configVersion);

                    AppPreferences.getInstance().setConfigData(config);
                }

                if (listener != null)
                    listener.handleEvent(config);
                else {
                    // Only the listener-less path can accept a parked invite, and only after a
                    // config parsed.
                    if (config != null && waitingForConfig) {
                        waitingForConfig = false;
                        String roomId = pendingInvite[0];
                        String fees = pendingInvite[1];
                        acceptInvite(roomId, fees);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listener != null)
                    listener.handleEvent(null);
            }
        });
    }

    /**
     * Reads the Rm node, stores it as a JSON string through setBetRooms, and passes an empty map
     * to the callback as a success signal. Cancellation or an empty map gives null. An absent node
     * returns before the callback is called.
     */
    public void loadRoomList(final ResultCallback callback){
        database.a("Rm").b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot == null || dataSnapshot.b() == null){
                    return;
                }

                HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.b();

                if(map != null && !map.isEmpty()){

                    Gson gson = new Gson();

                    String json = gson.toJson(map);



                    AppPreferences.getInstance().setBetRooms(json);

                    if(callback != null)
                        callback.onResult(new HashMap<String, Object>());
                }
                else{
                    if(callback != null)
                        callback.onResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * Decides only whether a claim is pending; the reward is not granted here. The local
     * lastDailyCoins date is checked first. Only when no date is stored locally is B/uid/d/t read
     * from the database. A pending claim is recorded in pendingBonusKey for tryClaimPendingBonus.
     */
    private void checkDailyBonus() {
        long today = Calendar.getInstance().getTimeInMillis();

        ToastManager.getInstance().showToast("now checking for dailyBonus");

        if(today == 0){
            //error message
            if(AppPreferences.getInstance().isDebugMode())
                ToastManager.getInstance().showToast("app time not initialized");
            return;
        }

        // Today as a formatted date string, so the comparisons below are by date, not by exact
        // time.
        final String todayAtZeroHr = AppUtils.formatDate(today);

        String lastDailyCoins = AppPreferences.getInstance().getString2("lastDailyCoins", "");

        if(lastDailyCoins != null && !lastDailyCoins.isEmpty()){
            if(lastDailyCoins.equals(todayAtZeroHr)){
                //user has already claimed today's reward
                ToastManager.getInstance().showToast("claimed");
            }
            else{
                ToastManager.getInstance().showToast("claim available.");
                //user not yet claimed today's reward
                pendingBonusKey = getUid() + "###" + todayAtZeroHr;
            }
        }
        else{

            if(auth == null || auth.a() == null || auth.a().f() == null)
                return;

            isFetchingBonus = true;

            // The same d node that claimDailyBonus writes, so after a claim this read returns that
            // claim time.
            database.a("B").a(auth.a().f()).a("d").a("t").b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot == null || dataSnapshot.b() == null){
                        //daily bonus has never been claimed
                        pendingBonusKey = getUid() + "###" + todayAtZeroHr;
                        return;
                    }

                    Object value = dataSnapshot.getValue(Object.class);

                    if(value == null || value.equals("")){
                        //daily coin claim timestamp does not exist or its empty
                        pendingBonusKey = getUid() + "###" + todayAtZeroHr;
                        return;
                    }

                    // The value is expected to be a number stored as a Long; its formatted date is
                    // saved locally so later checks skip this read.
                    Long timestamp = (Long) value;

                    String lastClaim = AppUtils.formatDate(timestamp);

                    //save last daily coin claim timestamp locally
                    AppPreferences.getInstance().putString2("lastDailyCoins", lastClaim);

                    //if last claim date and today's date differ, today's reward is not claimed yet
                    if(!lastClaim.equals(todayAtZeroHr)){
                        //user not yet claimed today's reward
                        pendingBonusKey = getUid() + "###" + todayAtZeroHr;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ToastManager.getInstance().showToast("fetching last bonus date with error: " + databaseError.b());
                }
            });
        }
    }


    /**
     * Claims only when the stored key belongs to the signed-in user and to today. Example: key uid
     * + "###" + D splits into [uid, D]; with the same uid (case-insensitive) and today formatted
     * as D, the dialog opens. A key from before midnight has an older date and is discarded.
     */
    public void tryClaimPendingBonus() {
        long today = Calendar.getInstance().getTimeInMillis();

        if (today != 0 && pendingBonusKey != null && !pendingBonusKey.isEmpty()) {

            String todayAtZeroHr = AppUtils.formatDate(today);

            String[] parts = pendingBonusKey.split("###");

            if(parts.length == 2 && getUid() != null && getUid().equalsIgnoreCase(parts[0])){
                if (todayAtZeroHr.equals(parts[1])) {
                    claimBonusForDate(todayAtZeroHr);
                }
            }

        }

        // Cleared on every call, so one pending key leads to at most one claim dialog.
        pendingBonusKey = null; //clear claim date
    }

    private void claimBonusForDate(String date){

        // The amount comes from the cached config's getDb(), or 10 when no config is cached.
        int amount = AppPreferences.getInstance().getConfigData() != null ? AppPreferences.getInstance().getConfigData().getDb() : 10;

        bonusHelper.showDailyBonus(amount, date);
    }

    /**
     * Writes t as ServerValue.a under B/uid/d, the same node checkDailyBonus reads its claim time
     * from. The result is only logged in debug mode.
     */
    public void claimDailyBonus(String timestamp){
        if(auth == null || auth.a() == null || auth.a().f() == null)
            return;

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "claimDailyBonus called");

        HashMap<String, Object> update = new HashMap<>();
        update.put("t", ServerValue.a);

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "claimDailyBonus path " + database.a("B").a(auth.a().f()).a("d"));

        database.a("B").a(auth.a().f()).a("d").a(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                if(AppPreferences.getInstance().isDebugMode()){
                    Log.d("###", "claimDailyBonus task " + task.b());
                    Log.d("###", "claimDailyBonus task exception " + task.d());
                }
            }
        });
    }

    /**
     * Raises the cached level to the one computed from getXp() with the config's getlM() table,
     * and never lowers it. Example: the computed level is 7 and getL() is 5, so 7 is stored; a
     * computed 4 leaves 5. Without a config the level is not changed. Only local state changes
     * here.
     */
    public void pushChallengeStats(PlayerProfile stats) {
        if(getUid() == null || getUid().isEmpty())
            return;

        GameConfig config = AppPreferences.getInstance().getConfigData();

        if(config != null){
            //synchronize user's level with server
            int xpLevel = AppUtils.getLevelForXp(stats.getXp(), config.getlM());

            if(xpLevel > stats.getL()){
                stats.setL(xpLevel);
            }
        }

        //save to local storage
        AppPreferences.getInstance().setUserStats(stats);

        //set update notification for scheduler
        AppPreferences.getInstance().setStatsUpdateAvailable(true);
    }

    private void addPlayerIidIfNeeded(){
        if(getUid() != null || !getUid().isEmpty()){
            Map<String, Object> map = new HashMap<>();
            map.put("iid", FirebaseInstanceId.a().b());
            database.a("U").a(getUid()).a(map);
        }
    }

    /**
     * Any earlier coin listener is detached first, so calling this again keeps one registration.
     */
    public void listenToCoins(String uid){
        if(uid == null || uid.isEmpty())
            return;

        detachCoinsListener();

        coinsRef = getDatabase().a("S").a(uid).a("c");

        coinsRef.a(coinsListener);
    }

    public void detachCoinsListener(){
        if(coinsRef != null){
            coinsRef.c(coinsListener);
            coinsRef = null;
        }
    }

    public void listenToMatchState(String uid){
        if(uid == null || uid.isEmpty())
            return;

        detachMatchListener();

        matchRef = getDatabase().a("S").a(uid).a("M");

        matchRef.a(matchListener);
    }

    public void detachMatchListener(){
        if(matchRef != null){
            matchRef.c(matchListener);
            matchRef = null;
        }
    }

    /**
     * The iid listener is attached only for auth state 5, after a full stop of all listeners. The
     * other four detach their own previous registration before attaching.
     */
    public void startUserListeners(String uid){
        if(uid == null || uid.isEmpty())
            return;

        currentUid = uid;

        if(AuthManager.getInstance().getAuthState(getCurrentUser()) == 5){
            stopUserListeners();

            iidRef = getDatabase().a("U").a(uid).a("iid");

            iidRef.a(iidListener);
        }

        listenToCoins(currentUid);

        listenToMatchState(currentUid);

        listenToStats(currentUid);

        listenToChatBlock(currentUid);
    }

    /**
     * Detaches through the stored references, so the exact registrations are removed whatever uid
     * they were made for.
     */
    public void stopUserListeners(){
        if(currentUid == null || currentUid.isEmpty())
            return;

        if(iidRef != null){
            iidRef.c(iidListener);
            iidRef = null;
        }

        detachCoinsListener();

        detachMatchListener();

        detachStatsListener();

        detachChatBlockListener();
    }

    /**
     * Attaches the stats listener to RS/uid; see statsListener.
     */
    public void listenToStats(String uid){
        if(uid == null || uid.isEmpty())
            return;

        detachStatsListener();

        statsRef = getDatabase().a("RS").a(uid);

        statsRef.a(statsListener);
    }

    public void detachStatsListener(){
        if(statsRef != null){
            statsRef.c(statsListener);
            statsRef = null;
        }
    }

    /**
     * Attaches the chat block listener to S/uid/f; see chatBlockListener.
     */
    private void listenToChatBlock(String uid) {
        if(uid == null || uid.isEmpty())
            return;

        detachChatBlockListener();

        chatBlockRef = getDatabase().a("S").a(uid).a("f");

        chatBlockRef.a(chatBlockListener);
    }

    private void detachChatBlockListener() {
        if(chatBlockRef != null){
            chatBlockRef.c(chatBlockListener);
            chatBlockRef = null;
        }
    }

    /**
     * Lets the visible screen pick up new coin values after coinsListener updates the cache. Tags
     * not listed here are ignored.
     */
    private void refreshCurrentScreen(){
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            switch (tag){
                case "game":
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof GameFragment){
                        ((GameFragment)fragment).onHostStopped();
                    }
                    break;
                case "home":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof HomeFragment){
                        ((HomeFragment)fragment).refreshCoins();
                    }
                    break;
                case "exitScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof ExitFragment){
                        ((ExitFragment)fragment).noOp();
                    }
                    break;
                case "gameOverScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof GameOverFragment){
                        ((GameOverFragment)fragment).refreshCoins();
                    }
                    break;
                case "multiPlayerScreen":
                    fragment = getSupportFragmentManager().findFragmentByTag(tag);
                    if(fragment != null && fragment instanceof MultiPlayerFragment){
                        ((MultiPlayerFragment)fragment).onReady();
                    }
                    break;


            }
        }
    }

    /**
     * Non-cancelable, with the no button and close button hidden, so the only action opens the
     * store. showingBlockDialog is set so a recreated activity shows this again.
     */
    private void showUpdateNeededDialog(){

        showingBlockDialog = true;

        blockMessage = "New update of the app available.\nPlease update to continue";

        updateTitle = "Update Needed";

        blockDialog = new ExitDialog2(this, -1);

        blockDialog.setTitle(updateTitle);

        blockDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        blockDialog.setYesText(getString(R.string.update));
        blockDialog.setNoHidden(true);
        blockDialog.setMessage(blockMessage);
        blockDialog.setCloseVisible(false);

        blockDialog.setCancelable(false);

        blockDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                if(isFinishing())
                    return;

                AppUtils.openPlayStore(MainActivity2.this);
            }

            @Override
            public void onNoClicked() {
            }

            @Override
            public void onCloseClicked() {

            }
        });

        blockDialog.show();
    }

    /**
     * Closes the dialog if open and nulls the field, so it is safe to call when nothing is
     * showing.
     */
    private void dismissLoginBlockedDialog(){
        if(loginBlockedDialog != null){
            if(loginBlockedDialog.isShowing()){
                loginBlockedDialog.dismiss();
            }

            loginBlockedDialog = null;
        }
    }

    /**
     * The yes action writes this device's id back to the iid node and reloads stats. It does not
     * close the dialog; iidListener closes it when the new value arrives and matches.
     */
    private void showLoginBlockedDialog(){

        dismissLoginBlockedDialog();

        loginBlockedDialog = new ExitDialog2(this, 1);

        loginBlockedDialog.setCancelable(false);
        loginBlockedDialog.setTitle(getString(R.string.loginBlockedTitle));


        loginBlockedDialog.setMessage(getString(R.string.loggedInFromAnotherDevice));


        loginBlockedDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        loginBlockedDialog.setYesText(getString(R.string.yes));
        loginBlockedDialog.setYesAnimation(AnimationUtils.loadAnimation(this, R.anim.button_emphasis));

        loginBlockedDialog.setNoHidden(true);
        loginBlockedDialog.setCloseVisible(false);

        loginBlockedDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                //set latest iid
                if(getUid() != null && !getUid().isEmpty()){

                    addPlayerIidIfNeeded();

                    loadUserStats();

                    registerFcmToken(FirebaseInstanceId.a().d());
                }
            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onCloseClicked() {
            }
        });

        loginBlockedDialog.show();
    }

    public void showInterstitialAd() {
        AdManager2.getInstance(this).showInterstitial();
    }

    /**
     * Ends listeners, time sync, ads and the app index action before finish. onStop still runs
     * afterwards and unregisters the network receiver.
     */
    public void exitApp() {

        ServerTimeSync.getInstance().stopServerTimeSync();

        AdManager2.getInstance(this).onPause();

        FirebaseUserActions.a().b(buildAppIndexAction());

        stopUserListeners();
        finish();
    }

    /**
     * Sends the name and avatar to U/uid. The local copy and the home screen are updated only
     * after the write succeeds, so a failed write leaves them as before.
     */
    public void updateUserInfo(final UserProfile userData) {

        final String uid = getUid();

        if(uid == null || uid.isEmpty())
            return;

        HashMap<String, Object> map = new HashMap<>();
        map.put("a", userData.getA());
        map.put("n", userData.getN());

        database.a("U").a(uid).a(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.b()){
                    //save to local storage
                    AppPreferences.getInstance().setUserData(userData);

                    //update the home screen if it is shown
                    FragmentManager fm = getSupportFragmentManager();
                    if(fm.getBackStackEntryCount() > 0){
                        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

                        if(tag.equals("home")){
                            Fragment fr = getSupportFragmentManager().findFragmentByTag(tag);
                            if(fr != null && fr instanceof HomeFragment){
                                ((HomeFragment)fr).updateUserInfo(userData);
                            }
                        }
                    }

                }
            }
        });


    }

    /**
     * Only for auth state 5: writes a mapping from the Facebook id to this uid under Mapping,
     * which fetchUidByName reads, then welcomes the user.
     */
    public void onFacebookProfileLoaded(UserProfile userData) {

        int state = AuthManager.getInstance().getAuthState(getCurrentUser());


        if(state == 5){
            String fbId = AccessToken.a().i();

            //map facebook id to firebase uid
            HashMap<String, Object> map = new HashMap<>();
            map.put(fbId, getUid());

            database.a("Mapping").a(map);
            showWelcomeDialog(userData);
        }
    }

    public void showWelcomeDialog(UserProfile data) {
        if(getBaseContext() == null || isFinishing())
            return;

        String name = getString(R.string.welcome);
        // Only the first space-separated word of data.getN() is used; for "Ana Lee" that is "Ana".
        String message = getString(R.string.fbWelcomeMsg, data.getN().split(" ")[0]);

        dismissWelcomeDialog();

        welcomeDialog = new ExitDialog2(this, -1);
        welcomeDialog.setMessage(message);
        welcomeDialog.setTitle(name);
        welcomeDialog.setCloseVisible(true);
        welcomeDialog.setYesText(getString(R.string.ok));
        welcomeDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        welcomeDialog.setNoHidden(true);
        welcomeDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                if(isFinishing())
                    return;
                dismissWelcomeDialog();
            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onCloseClicked() {
                if(isFinishing())
                    return;
                dismissWelcomeDialog();
            }
        });
        welcomeDialog.show();
    }


    /** Try to get multi-player user stats */
    private void loadUserStats() {



        if (getUid() == null && getUid().isEmpty())
            return;

        // One read of the S/uid node. It replaces the whole cached profile, then retries
        // handlePendingStart, which needs cached stats.
        database.a("S").a(getUid()).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot == null || dataSnapshot.b() == null) {
                    return;
                }

                PlayerProfile playerProfile = dataSnapshot.getValue(PlayerProfile.class);

                if (playerProfile != null) {
                    AppPreferences.getInstance().setUserStats(playerProfile);
                    handlePendingStart();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void clearFrameLayout(){
        animationLayout.removeAllViews();
    }

    public FrameLayout getAnimationLayout() {
        return animationLayout;
    }

    /**
     * Writes t as ServerValue.a and the given mode under B/uid/r. The result is only logged in
     * debug mode.
     */
    public void sendRewardedAdSeen(int mode){

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "onRewardedAdSeen called");

        if(getUid() == null || getUid().isEmpty())
            return;

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "onRewardedAdSeen called in");

        HashMap<String, Object> update = new HashMap<>();
        update.put("t", ServerValue.a);
        update.put("m", mode);

        if(AppPreferences.getInstance().isDebugMode()){
            Log.d("###", "onRewardedAdSeen path " + database.a("B").a(getUid()).a("r"));
        }

        database.a("B").a(getUid()).a("r").a(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(AppPreferences.getInstance().isDebugMode()) {
                    Log.d("###", "claimDailyBonus task " + task.b());
                    Log.d("###", "claimDailyBonus task exception " + task.d());
                }
            }
        });
    }


    public void onAdRefresh(GameCallback callback) {

    }

    /**
     * Creates an empty MatchStats when CM is missing, adds one to its P count, saves locally and
     * flags the change.
     */
    public void incrementPlayCount() {
        if(getUid() == null || getUid().isEmpty())
            return;

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();

        if(profile != null){

            if(profile.getCM() == null)
                profile.setCM(new MatchStats());

            HashMap<String, Object> map = new HashMap<>();
            profile.getCM().setP(profile.getCM().getP()+1);
            map.put("p", profile.getCM().getP());

            AppPreferences.getInstance().setUserStats(profile);

            //set flag for scheduler
            AppPreferences.getInstance().setStatsUpdateAvailable(true);
        }
    }

    /**
     * Example: W 10, S 2, Bs 3 becomes W 11, S 3, and Bs stays 3. The next win gives S 4, which is
     * above 3, so Bs becomes 4. The force save flag is cleared because these values are now in the
     * cache.
     */
    public void recordWin() {

        if(getUid() == null || getUid().isEmpty()){
            //not logged in. ignore
            return;
        }

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();

        if(profile != null){

            if(profile.getCM() == null)
                profile.setCM(new MatchStats());

            HashMap<String, Object> map = new HashMap<>();
            profile.getCM().setW(profile.getCM().getW()+1);
            profile.getCM().setS(profile.getCM().getS()+1);
            map.put("w", profile.getCM().getW());
            map.put("s", profile.getCM().getS());

            if(profile.getCM().getBs() < profile.getCM().getS()){
                profile.getCM().setBs(profile.getCM().getS());
                map.put("bs", profile.getCM().getBs());
            }

            AppPreferences.getInstance().setUserStats(profile);

            AppPreferences.getInstance().setStatsUpdateAvailable(true);

            AppPreferences.getInstance().setDoForceSave(false);

        }
    }

    /**
     * Writes w, s and bs to S/uid/CM. The force save flag is cleared right after starting the
     * write, without waiting for it to complete.
     */
    private void pushChallengeStatsMap(PlayerProfile profile) {

        if(getUid() == null || getUid().isEmpty()){
            //null uid. ignore play count
            return;
        }

        if(profile == null)
            return;

        HashMap<String, Object> map = new HashMap<>();
        map.put("w", profile.getCM().getW());
        map.put("s", profile.getCM().getS());
        map.put("bs", profile.getCM().getBs());

        database.a("S").a(getUid()).a("CM").a(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.b()){
                }
            }
        });

        AppPreferences.getInstance().setDoForceSave(false);

    }

    /**
     * Sets only the S count of CM to 0, locally, and flags the change.
     */
    public void resetStreak() {
        if(getUid() == null || getUid().isEmpty())
            return;

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();

        if(profile != null){

            if(profile.getCM() == null)
                profile.setCM(new MatchStats());

            HashMap<String, Object> map = new HashMap<>();
            profile.getCM().setS(0);
            map.put("s", 0);

            AppPreferences.getInstance().setUserStats(profile);

            //set flag for scheduler
            AppPreferences.getInstance().setStatsUpdateAvailable(true);


        }

    }

    /**
     * Builds a long dynamic link whose link parameter carries the encoded params, then shortens
     * it. Example: params {roomId: abc, roomFee: 100} become "roomId=abc&roomFee=100", which is
     * URL-encoded as one string and appended after "?". If encoding fails, the link has no
     * parameters.
     */
    public void createShareLink(String description, String title, String imageUrl, HashMap<String, Object> params, String source, final ResponseListener listener) {
        String packageName = getPackageName();

        String finalParams = "";
        try {
            finalParams = encodeParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = "http://ludo.example?";

        if(!TextUtils.isEmpty(finalParams)){
            url += finalParams;
        }

        Uri longLink = new Uri.Builder()
                .scheme("https")
                .authority("links.example")
                .path("/")
                .appendQueryParameter("link", url)
                .appendQueryParameter("si", imageUrl)
                .appendQueryParameter("sd", description)
                .appendQueryParameter("st", title)
                .appendQueryParameter("apn", packageName)
                .appendQueryParameter("amv", "151")
                .appendQueryParameter("utm_source", "ludo")
                .appendQueryParameter("ibi", "com.example.ludo")
                .appendQueryParameter("ipbi", "com.example.ludo")
                .appendQueryParameter("isi", "YOUR_APP_STORE_ID")
                .appendQueryParameter("utm_medium", source)
                .appendQueryParameter("utm_campaign", "ingameshare")
                .build();

        shortenLink(longLink.toString(), listener);
    }

    private void shortenLink(String dynamicLink, final ResponseListener listener) {
        // Listeners registered with the activity are removed when it stops, so a late result does
        // not reach a stopped screen. The listener gets the short link text or the task's
        // exception.
        FirebaseDynamicLinks.b()
                .a()
                .a(Uri.parse(dynamicLink))
                .a()
                .addOnCompleteListener(MainActivity2.this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.b()) {
                            // Short link created
                            Uri shortLink = task.c().a();
                            if(listener != null)
                                listener.onResponse(shortLink.toString());

                        } else {
                            if(listener != null)
                                listener.onError(task.d());
                        }
                    }
                });
    }

    /**
     * The whole joined string is encoded at once, so "&" and "=" are escaped too;
     * resolveInviteLink decodes the full link first to undo this. An empty map returns an empty
     * string.
     */
    private String encodeParams(Map<String, Object> params) throws UnsupportedEncodingException {

        StringBuilder paramBuilder = new StringBuilder();

        if (!params.isEmpty()) {

            for (Map.Entry<String, Object> entry : params.entrySet()) {

                if (paramBuilder.length() > 0) {
                    paramBuilder.append("&");
                }

                paramBuilder.append(String.format("%1s=%2s", entry.getKey(), entry.getValue().toString()));
            }
        }

        return URLEncoder.encode(paramBuilder.toString(), "UTF-8");
    }

    /**
     * Checks every incoming intent for a dynamic link. The whole link is decoded, its query
     * parsed, and the first roomId and roomFee values are queued. Links missing either key are
     * ignored, and any exception while parsing is dropped.
     */
    private void resolveInviteLink(Intent intent){

        FirebaseDynamicLinks.b().getDynamicLink(intent).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData data) {
                Uri deepLink = null;
                if (data != null) {
                    deepLink = data.a();
                }
                if(AppPreferences.getInstance().isDebugMode())
                    Log.d("###", "getInvitation: deep link found." + deepLink);

                String roomFee = null;
                String roomId = null;


                if(deepLink != null) {
                    try {

                        String decodedUrl = URLDecoder.decode(deepLink.toString(), "UTF-8");

                        URL url = new URL(decodedUrl);

                        Map<String, List<String>> params = parseQueryParams(url);

                        if(AppPreferences.getInstance().isDebugMode())
                            Log.d("###", "received params : " + new Gson().toJson(params));


                        if(params.containsKey("roomFee") && params.containsKey("roomId")){
                            List<String> fees = params.get("roomFee");
                            roomFee = fees.get(0);

                            List<String> ids = params.get("roomId");
                            roomId = ids.get(0);

                            queueInvite(roomId, roomFee);
                        }

                    }
                    catch (Exception ignored){

                    }

                }

            }
        })

                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    /**
     * Routes an invite by the top screen. On splash, or with an empty back stack, it is parked in
     * pendingInvite. On the multiplayer screen it is started only for a room other than the
     * current one. Example: in room "abc", a link for "abc" is ignored. Any other screen parks it
     * and starts it at once.
     */
    private void queueInvite(String roomId, String roomFee) {

        if (roomId == null || roomFee == null)
            return;

        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            switch (tag) {
                case "splashScreen":
                    pendingInvite = new String[]{roomId, roomFee};
                    break;

                default:
                    if (getApplication() != null && getBaseContext() != null) {
                        if (tag.equals("multiPlayerScreen")) {
                            Fragment f = fm.findFragmentByTag("multiPlayerScreen");

                            if(f instanceof MultiPlayerFragment){
                                if(!roomId.equals(((MultiPlayerFragment) f).getCurrentBetRoom())){
                                    pendingInvite = new String[]{roomId, roomFee};
                                    startPendingInvite();
                                }
                            }

                        } else {
                            pendingInvite = new String[]{roomId, roomFee};
                            startPendingInvite();
                        }
                    }

                    break;
            }
        }
        else{
            pendingInvite = new String[]{roomId, roomFee};
        }
    }

    /**
     * Example: "roomId=abc&roomFee=100&x&roomId=def" gives roomId [abc, def], roomFee [100], x
     * [null]. A part without "=" becomes a key with a null value, and repeated keys keep every
     * value in order. Keys and values are URL-decoded.
     */
    public static Map<String, List<String>> parseQueryParams(URL url) throws UnsupportedEncodingException {

        Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();

        String query = url.getQuery();

        // % decode
        String pair[] = query.split("&");

        for (String aPair : pair) {
            int idx = aPair.indexOf("=");
            String key = idx > 0 ? URLDecoder.decode(aPair.substring(0, idx), "UTF-8") : aPair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            String value = idx > 0 && aPair.length() > idx + 1 ? URLDecoder.decode(aPair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    public String[] getPendingInvite() {
        return pendingInvite;
    }

    public void clearPendingInvite() {
        pendingInvite = null;
    }

    /**
     * Signed in with state 4 or 5, the invite is taken out of pendingInvite and shown. Otherwise
     * it stays parked and a sign-in path is chosen by state. authListener replays the parked
     * invite after that sign-in.
     */
    public void startPendingInvite() {

        int state = AuthManager.getInstance().getAuthState(getCurrentUser());

        if(state == 5 || state == 4){
            String roomId = pendingInvite[0];
            String fees = pendingInvite[1];
            clearPendingInvite();
            showInviteDialog(roomId, fees);
        }
        else{
            ToastManager.getInstance().showMessage("You must login to play multiplayer.", false);
            if(state == 3 || state == 6){
                linkFirebaseAccount();
            }
            else if(state == 7){
                signInWithFacebook(AccessToken.a());
            }
            else{
                startLogin();
            }
        }
    }

    private void showInviteDialog(final String roomId, final String fees) {

        if(getApplication() == null || isFinishing())
            return;

        dismissInviteDialog();

        inviteDialog = new ExitDialog2(this, 1);
        // The fee text is inserted into HTML as given, and the dialog title is the room id.
        inviteDialog.setMessage(Html.fromHtml(String.format(Locale.ENGLISH, "Your friend has invited you to a play a match. Entry fee is <font color='#f9c61d'>%1s</font> coins.", fees)));
        inviteDialog.setTitle(roomId);
        inviteDialog.setCloseVisible(true);
        inviteDialog.setNoHidden(true);
        inviteDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        inviteDialog.setYesText(getString(R.string.accept));


        inviteDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                dismissInviteDialog();
                acceptInvite(roomId, fees);
            }

            @Override
            public void onNoClicked() {

            }

            @Override
            public void onCloseClicked() {
                dismissInviteDialog();
            }
        });

        inviteDialog.show();
    }

    /**
     * The fee must parse as a whole number, otherwise the invite is ignored, and is compared with
     * the cached coins.
     */
    private void acceptInvite(String roomId, String fees) {
        // The room opens only when getCoins() is at least the fee; with no cached stats nothing
        // happens.
        hideProgress();

        PlayerProfile stats = AppPreferences.getInstance().getUserStats();
        if(stats != null){
            long fee;
            try {
                fee = Long.parseLong(fees);
            }
            catch (NumberFormatException e) {
                return;
            }
            if(stats.getCoins() >= fee){

                openRoomFromChallenge(roomId);
            }
            else{
                //display toast not enough coins
                ToastManager.getInstance().showMessage("Need more coins.", false);
            }
        }
    }

    private void dismissInviteDialog() {
        if(inviteDialog != null){
            if(inviteDialog.isShowing()){
                inviteDialog.dismiss();
            }

            inviteDialog = null;
        }
    }


    /**
     * Walks down from the top of the back stack and stops at home or splash, so currentScreen ends
     * as the lowest screen above them. Example: [splashScreen, home, betRoomScreen,
     * multiPlayerScreen] gives betRoomScreen. Its fragment is cleaned up, dialogs are closed,
     * everything from it upward is popped, and the multiplayer screen opens with the room id.
     */
    private void openRoomFromChallenge(String roomId){

        if(isFinishing())
            return;

        JSONObject params = new JSONObject();

        try {
            FragmentManager fm = getSupportFragmentManager();
            String currentScreen = null;

            String tag;
            for(int i = fm.getBackStackEntryCount() - 1; i >= 0; i--){
                tag = fm.getBackStackEntryAt(i).getName();
                if(tag.equals("home") || tag.equals("splashScreen"))
                    break;
                currentScreen = tag;
            }

            if(currentScreen != null){
                Fragment f = fm.findFragmentByTag(currentScreen);

                // Only the fragment whose entry the pop starts at gets a cleanup call; fragments
                // above it are popped without one.
                switch (currentScreen){
                    case "home":
                        if(f != null && f instanceof HomeFragment){
                            ((HomeFragment) f).dismissAllDialogs();
                        }
                        break;
                    case "game":
                        if(f != null && f instanceof GameFragment){
                            ((GameFragment) f).dismissAllDialogs();
                        }
                        break;
                    case "multiPlayerScreen":
                        if(f != null && f instanceof MultiPlayerFragment){
                            ((MultiPlayerFragment) f).cleanup();
                        }
                        break;
                    case "gameOverScreen":
                        if(f != null && f instanceof GameOverFragment){
                            ((GameOverFragment) f).releaseDialogs();
                        }
                        break;
                    case "challengeModeScreen":
                        if(f != null && f instanceof ChallengeFragment){
                            ((ChallengeFragment) f).dismissDialogs();
                        }
                        break;
                    case "betRoomScreen":
                        if(f != null && f instanceof BetRoomFragment){
                            ((BetRoomFragment) f).refreshRooms();
                        }
                        break;
                }

                if(getBonusHelper() != null)
                    getBonusHelper().dismissStats();

                clearRemnantDialogs();

                // The inclusive flag also removes the named entry, so home or splash is left on
                // top before the new screen is pushed.
                getSupportFragmentManager().popBackStack(currentScreen, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }



            params.put("roomId", roomId);
            params.put("challenge_mode", true);
            // challenge_action 1 asks the multiplayer screen to join the given room;
            // openBetRoomScreen passes 0 when a new room is wanted.
            params.put("challenge_action", 1);

            FragmentNavigator.getInstance().showScreen(this, 4, true, "multiPlayerScreen", params.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the four dialogs this activity owns that could cover a newly opened room screen.
     */
    public void clearRemnantDialogs() {
        dismissInviteDialog();
        dismissChallengeDialog();
        dismissSavedRoomDialog();
        dismissUpdateDialog();
    }

    private void dismissChallengeDialog() {
        if(challengeDialog != null){
            if(challengeDialog.isShowing()){
                challengeDialog.dismiss();
            }

            challengeDialog = null;
        }
    }

    /**
     * The saved list is comma-separated. Example: " a, ,b" clears the entries for "a" and "b",
     * skips the blank part, and then drops the list itself.
     */
    private void clearPendingRooms() {
        String expiredCodes = AppPreferences.getInstance().getSavedApps();

        if(expiredCodes == null || expiredCodes.isEmpty())
            return;


        String[] split = expiredCodes.split(",");

        if(split.length > 0){

            for(String code : split){
                if(code.trim().isEmpty())
                    continue;

                if(AppPreferences.getInstance().getAppInfo(code.trim()) == null)
                    continue;

                AppPreferences.getInstance().setAppInfo(code.trim(), null);
            }

            AppPreferences.getInstance().setSavedApps(null);
        }
    }

    public int getMode() {
        return mode;
    }

    public int getChatEnabled() {
        return chatEnabled;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void setChatEnabled(int chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setPendingName(String pendingName) {
        this.pendingName = pendingName;
    }

    /**
     * Cached uids from AuthManager skip the database. Otherwise Mapping/fbId is read, the node
     * that onFacebookProfileLoaded writes. The callback gets {uId: uid}, or null on a miss, an
     * empty value or cancellation.
     */
    public void fetchUidByName(String fbId, final ResultCallback callback) {
        String cachedUid = AuthManager.getInstance().getCachedUid(fbId);

        if(cachedUid != null && !cachedUid.isEmpty()){
            if(callback != null){
                Map<String, Object> map = new HashMap<>();
                map.put("uId", cachedUid);
                callback.onResult(map);
            }
            return;
        }

        database.a("Mapping").a(fbId).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.b() != null){
                    String uid = dataSnapshot.getValue(String.class);

                    if(uid != null && !uid.isEmpty()){
                        if(callback != null){
                            Map<String, Object> map = new HashMap<>();
                            map.put("uId", uid);
                            callback.onResult(map);
                        }
                    }
                    else if(callback != null){
                        callback.onResult(null);
                    }
                }
                else if(callback != null){
                    callback.onResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * A cached entry counts only with at least three parts (name, avatar, fetch time); otherwise
     * U/uid is read and the result is cached in that three-part shape.
     */
    public void fetchUserInfo(final String uid, final ResultCallback callback) {
        String[] cachedUser = AuthManager.getInstance().getCachedUser(uid);

        if(cachedUser != null && cachedUser.length >= 3){
            Map<String, Object> map = new HashMap<>();
            map.put("n", cachedUser[0]);
            map.put("a", cachedUser[1]);

            if(callback != null)
                callback.onResult(map);
            return;
        }

        database.a("U").a(uid).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot != null && dataSnapshot.b() != null){
                    UserProfile user = dataSnapshot.getValue(UserProfile.class);

                    if(user != null){
                        Map<String, Object> map = new HashMap<>();
                        map.put("n", user.getN());
                        map.put("a", user.getA());

                        //cache name, avatar and fetch time
                        AuthManager.getInstance().cacheUser(uid,
                                new String[]{user.getN(), user.getA(),
                                        String.valueOf(Calendar.getInstance().getTimeInMillis())});

                        if(callback != null)
                            callback.onResult(map);
                    }
                    else if(callback != null){
                        callback.onResult(null);
                    }
                }
                else if(callback != null){
                    callback.onResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * The stats map uses the key "S" for both cached and fetched results; fetched stats are cached
     * through AuthManager before the callback.
     */
    public void fetchUserStats(final String uid, final ResultCallback callback) {
        PlayerProfile cachedStats = AuthManager.getInstance().getCachedStats(uid);

        if(cachedStats == null){
            database.a("S").a(uid).b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.b() != null){
                        if(AppPreferences.getInstance().isDebugMode())
                            Log.d("###", "user stats : " + dataSnapshot.toString());

                        PlayerProfile stats = dataSnapshot.getValue(PlayerProfile.class);

                        if(stats != null){
                            Map<String, Object> map = new HashMap<>();
                            map.put("S", stats);

                            AuthManager.getInstance().cacheStats(uid, stats);

                            if(callback != null)
                                callback.onResult(map);
                        }
                        else if(callback != null){
                            callback.onResult(null);
                        }
                    }
                    else if(callback != null){
                        callback.onResult(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if(callback != null)
                        callback.onResult(null);
                }
            });
        }
        else{
            Map<String, Object> map = new HashMap<>();
            map.put("S", cachedStats);

            if(callback != null)
                callback.onResult(map);
        }
    }

    private void registerFcmToken(String token) {
        if(token == null || token.isEmpty())
            return;

        // The token is stored and the registered flag cleared before sending, so a failed or
        // unanswered send is retried by onCreate on the next launch. Without a uid, only the local
        // copy changes.
        AppPreferences.getInstance().setGcmIdRegistered(false);
        AppPreferences.getInstance().setFcmId(token);

        if(getUid() == null)
            return;

        JsonObject request = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("call", "1");
        header.addProperty("versionName", "3.44");
        request.add("header", header);

        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        request.add("data", data);

        JsonObject user = new JsonObject();
        user.addProperty("uid", getUid());
        request.add("user", user);

        String json = new Gson().toJson(request);
        // The JSON text is signed with AppUtils.createSignature and sent with it in a Payload, so
        // the body must be built from exactly this json string.
        String signature = AppUtils.createSignature(json);

        Payload payload = new Payload();
        payload.setJson(json);
        payload.setMsd(signature);

        ServerTask task = new ServerTask();
        task.setListener(new ServerCallback() {
            @Override
            public void onSuccess(Object result) {
                if(result == null)
                    return;

                JSONObject response = (JSONObject) result;
                try {
                    // The flag is set only when the response has status true; a missing status key
                    // throws JSONException and leaves it false.
                    if(response.getBoolean("status")){
                        AppPreferences.getInstance().setGcmIdRegistered(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                if(AppPreferences.getInstance().isDebugMode())
                    Log.d("###", "failed to update fc token: " + error);
            }
        });

        task.send("registerFcm", getString(R.string.fcmRegisterService), new Gson().toJson(payload));
    }

    /**
     * Same header, signature and payload shape as registerFcmToken, with call "2" and the friend
     * uids. The server response is read but not acted on.
     */
    private void sendFriendsPresence(String[] friendIds) {
        UserProfile profile = AppPreferences.getInstance().getUserData();

        if(profile == null)
            return;

        JsonObject request = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("call", "2");
        header.addProperty("versionName", "3.44");
        request.add("header", header);

        JsonObject data = new JsonObject();
        JsonArray friends = new JsonArray();
        for(String friendId : friendIds){
            friends.add(friendId);
        }
        data.add("fbFriends", friends);
        data.addProperty("userName", profile.getN());
        data.addProperty("avtar", profile.getA());
        request.add("data", data);

        JsonObject user = new JsonObject();
        user.addProperty("uid", getUid());
        request.add("user", user);

        String json = new Gson().toJson(request);
        String signature = AppUtils.createSignature(json);

        Payload payload = new Payload();
        payload.setJson(json);
        payload.setMsd(signature);

        ServerTask task = new ServerTask();
        task.setListener(new ServerCallback() {
            @Override
            public void onSuccess(Object result) {
                if(result == null)
                    return;

                JSONObject response = (JSONObject) result;
                try {
                    response.getBoolean("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });

        String body = new Gson().toJson(payload);

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "sending presence: " + body);

        task.send("presenceFcm", getString(R.string.fcmPresenceService), body);
    }

    /**
     * Sent to the invite service with call "1", the room id and the fee as text; the response is
     * not acted on.
     */
    public void sendRoomInvite(String[] friendIds, String roomId, long fee) {
        UserProfile profile = AppPreferences.getInstance().getUserData();

        if(profile == null)
            return;

        JsonObject request = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("call", "1");
        header.addProperty("versionName", "3.44");
        request.add("header", header);

        JsonObject data = new JsonObject();
        JsonArray friends = new JsonArray();
        for(String friendId : friendIds){
            friends.add(friendId);
        }
        data.add("fbFriends", friends);
        data.addProperty("matchFee", String.valueOf(fee));
        data.addProperty("userName", profile.getN());
        data.addProperty("avtar", profile.getA());
        data.addProperty("roomId", roomId);
        request.add("data", data);

        JsonObject user = new JsonObject();
        user.addProperty("uid", getUid());
        request.add("user", user);

        String json = new Gson().toJson(request);
        String signature = AppUtils.createSignature(json);

        Payload payload = new Payload();
        payload.setJson(json);
        payload.setMsd(signature);

        ServerTask task = new ServerTask();
        task.setListener(new ServerCallback() {
            @Override
            public void onSuccess(Object result) {
                if(result == null)
                    return;

                JSONObject response = (JSONObject) result;
                try {
                    response.getBoolean("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
            }
        });

        String body = new Gson().toJson(payload);

        if(AppPreferences.getInstance().isDebugMode())
            Log.d("###", "sending room invite: " + body);

        task.send("inviteFcm", getString(R.string.fcmInviteService), body);
    }

    public Map<String, Object> getPendingRoomInfo() {
        return pendingRoomInfo;
    }

    /**
     * Picks a banner height in pixels from the screen height in dp. Example: density 2.0 and 1280
     * px gives 640 dp, so 50 * 2 = 100 px; 1600 px gives 800 dp, so 90 * 2 = 180 px. At 400 dp or
     * less, landscape uses 32 dp.
     */
    private float computeBannerHeight() {
        float height = getResources().getDimension(R.dimen.bannerAdHeight);
        float density = getResources().getDisplayMetrics().density;
        float screenHeightDp = getScreenHeight() / density;

        if(screenHeightDp <= 400){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                height = 50 * density;
                Log.d("called", "called ORIENTATION_PORTRAIT");
            }
            else{
                height = 32 * density;
                Log.d("called", "called ORIENTATION_LANDSCAPE");
            }
        }
        else if(screenHeightDp > 400 && screenHeightDp <= 720){
            height = 50 * density;
        }
        else if(screenHeightDp > 720){
            height = 90 * density;
        }

        Log.d("called", "called getBottomMarginForBannerAd   " + height);

        return height;
    }

    int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * The option argument is ignored. The chosen betRoomId goes on with an empty BetRoom, and the
     * friend's uid becomes the opponent id.
     */
    public void showFriendChallengeDialog(final String uid) {
        dismissChallengeDialog();

        challengeDialog = new PlayerCountDialog(this, 3);
        challengeDialog.setListener(new PlayerCountDialog.SelectionListener() {
            @Override
            public void onSelected(int option, int betRoomId) {
                dismissChallengeDialog();
                tryRestoreSavedRoom(uid, new BetRoom(), betRoomId);
            }
        });
        challengeDialog.show();
    }

    /**
     * Uses the same back stack walk and cleanup as openRoomFromChallenge. It then opens the
     * multiplayer screen in challenge mode with the bet room, opponent id and, when reusing, the
     * saved room id.
     */
    private void openBetRoomScreen(String opponentId, BetRoom betRoom, int betRoomId, String roomId, boolean reuseRoom) {
        if(getBaseContext() == null || isFinishing())
            return;

        FragmentManager fm = getSupportFragmentManager();
        String currentScreen = null;

        String tag;
        for(int i = fm.getBackStackEntryCount() - 1; i >= 0; i--){
            tag = fm.getBackStackEntryAt(i).getName();
            if(tag.equals("home") || tag.equals("splashScreen"))
                break;
            currentScreen = tag;
        }

        if(currentScreen != null){
            Fragment f = fm.findFragmentByTag(currentScreen);

            switch (currentScreen){
                case "home":
                    if(f != null && f instanceof HomeFragment){
                        ((HomeFragment) f).dismissAllDialogs();
                    }
                    break;
                case "gameOverScreen":
                    if(f != null && f instanceof GameOverFragment){
                        ((GameOverFragment) f).releaseDialogs();
                    }
                    break;
                case "game":
                    if(f != null && f instanceof GameFragment){
                        ((GameFragment) f).dismissAllDialogs();
                    }
                    break;
                case "multiPlayerScreen":
                    if(f != null && f instanceof MultiPlayerFragment){
                        ((MultiPlayerFragment) f).cleanup();
                    }
                    break;
                case "challengeModeScreen":
                    if(f != null && f instanceof ChallengeFragment){
                        ((ChallengeFragment) f).dismissDialogs();
                    }
                    break;
                case "betRoomScreen":
                    if(f != null && f instanceof BetRoomFragment){
                        ((BetRoomFragment) f).refreshRooms();
                    }
                    break;
            }

            if(getBonusHelper() != null)
                getBonusHelper().dismissStats();

            clearRemnantDialogs();

            getSupportFragmentManager().popBackStack(currentScreen, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        JSONObject params = new JSONObject();

        try {
            params.put("lobbyName", "lobby4");
            params.put("betRoom", new Gson().toJson(betRoom));
            params.put("betRoomId", betRoomId);
            params.put("challenge_mode", true);

            if(reuseRoom && roomId != null && !roomId.isEmpty()){
                params.put("roomId", roomId);
            }

            // challenge_action is 1 when reuseRoom is true and 0 otherwise, even when no room id
            // was added above.
            params.put("challenge_action", reuseRoom ? 1 : 0);
            params.put("cPId", opponentId);

            FragmentNavigator.getInstance().showScreen(this, 4, true, "multiPlayerScreen", params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only when a uid exists and the cached getO() is 1, which setOnlineStatus(1) sets. The
     * cached profile is read again after the write so changes made during the write are kept.
     * Friend broadcasts go out only for status 1 and only after the cooldown.
     */
    public void setUserStatus(final int status, final boolean sendInvites) {

        PlayerProfile stats = AppPreferences.getInstance().getUserStats();
        if(getUid() == null || stats == null || stats.getO() != 1)
            return;

        Map<String, Object> map = new HashMap<>();
        map.put("s", status);

        database.a("S").a(getUid()).a(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                if(getBaseContext() == null || isFinishing())
                    return;

                if(sendInvites){
                    if(status == 1 && isStatusCooldownOver()){
                        AppPreferences.getInstance().setLastOnlineBroadCast(Calendar.getInstance().getTimeInMillis());
                        sendFriendInvites(status);
                    }
                }

                PlayerProfile stats = AppPreferences.getInstance().getUserStats();

                if(stats != null){
                    stats.setS(status);
                    AppPreferences.getInstance().setUserStats(stats);
                }

            }
        });
    }

    private boolean isStatusCooldownOver() {
        long lastTime = AppPreferences.getInstance().getLastOnlineBroadCast();
        // True when no broadcast was recorded, or more than 36000 ms have passed since the last
        // one.
        boolean stateOnline = lastTime <= 0 || (Calendar.getInstance().getTimeInMillis() - lastTime > 36000L);
        return stateOnline;
    }

    /**
     * Resolves every friend id to a uid and sends one presence request once all lookups have
     * answered. Example: three ids with one failed lookup. The counter reaches 3 on the last
     * callback, and the two uids found are sent. With no friends the loop does not run and nothing
     * is sent.
     */
    private void sendFriendInvites(final int status) {

        AuthManager.getInstance().fetchFriends(new ResultCallback() {
            @Override
            public void onResult(Map<String, Object> result) {
                if(getBaseContext() == null || isFinishing() || result == null)
                    return;

                final String[] fbf = (String[]) result.get("fbf");

                final int[] fbCount = {0};
                final List<String> uidList = new ArrayList<>();


                for (String name : fbf) {

                    fetchUidByName(name, new ResultCallback() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            if(map != null){

                                fbCount[0] = fbCount[0] + 1;

                                String uid = (String) map.get("uId");

                                if(uid != null && !uid.isEmpty())
                                    uidList.add(uid);

                                if(fbCount[0] == fbf.length){
                                    //its last end result callback
                                    if(getBaseContext() != null &&
                                            !isFinishing() && !uidList.isEmpty()){

                                        String[] ids = uidList.toArray(new String[uidList.size()]);

                                        sendFriendsPresence(ids);
                                    }
                                }

                            }
                            else{
                                //failed lookups still count towards the total
                                fbCount[0] = fbCount[0] + 1;

                                if (fbCount[0] == fbf.length) {
                                    //its last api call

                                    if(getBaseContext() != null &&
                                            !isFinishing() && !uidList.isEmpty()){

                                        String[] ids = uidList.toArray(new String[uidList.size()]);

                                        sendFriendsPresence(ids);
                                    }
                                }
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Sets o and the matching s: 0 gives s 3, 1 gives s 1, and any other state writes only o. The
     * cache is updated before the write, so setUserStatus sees the new o at once.
     */
    public void setOnlineStatus(final int state) {

        PlayerProfile stats = AppPreferences.getInstance().getUserStats();

        if(getUid() == null || stats == null)
            return;

        Map<String, Object> map = new HashMap<>();
        map.put("o", state);

        if(state == 0){
            //offline.
            map.put("s", 3);
        }
        else if(state == 1){
            //online
            map.put("s", 1);
        }


        //now cache the values locally
        stats.setO(state);
        AppPreferences.getInstance().setUserStats(stats);

        database.a("S").a(getUid()).a(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    /**
     * On the multiplayer screen that fragment handles the status itself. Elsewhere status 1 is
     * written with friend broadcasts allowed.
     */
    private void setStatusOnline() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            if(tag.equals("multiPlayerScreen")){
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if(fragment != null && fragment instanceof MultiPlayerFragment){
                    ((MultiPlayerFragment) fragment).notifyMatchStart();
                }
            }
            else{
                setUserStatus(1, true);
            }

        }
        else{
            setUserStatus(1, true);
        }
    }


    /**
     * Writes status 3. setUserStatus broadcasts only for status 1, so no friend invites are sent
     * from here.
     */
    private void setStatusAway() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0){
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

            if(tag.equals("multiPlayerScreen")){
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if(fragment != null && fragment instanceof MultiPlayerFragment){
                    ((MultiPlayerFragment) fragment).notifyMatchFinish();
                }
            }
            else{
                setUserStatus(3, true);
            }

        }
        else{
            setUserStatus(3, true);
        }

    }

    public void refreshChallengeList() {
        if(challengeAdapter != null)
            challengeAdapter.clearInvites();
    }

    public void dismissWelcomeDialog() {
        if(welcomeDialog != null){
            if(welcomeDialog.isShowing())
                welcomeDialog.dismiss();

            welcomeDialog = null;
        }
    }

    /**
     * Checks the saved room in a transaction. The room is removed only when its getS() is below 2,
     * this user created it and all four player slots are empty. Afterwards the local saved room is
     * cleared if the node is gone and no other room was saved meanwhile.
     */
    public void loadSavedRoom() {
        if(getDatabase() == null)
            return;

        final String previousRoom = AppPreferences.getInstance().getSavedRoom();
        if(previousRoom == null || previousRoom.isEmpty()){
            return;
        }

        getDatabase().a("R").a(previousRoom).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if(mutableData == null)
                    return Transaction.success(mutableData);


                ChallengeRoom room = mutableData.getValue(ChallengeRoom.class);

                // Example: own room with getS() 1 and no players, so the node is set to null and
                // deleted. With P2 present, or getS() 2, the room is written back unchanged.
                if(room != null && room.getS() < 2){
                    //remove own room when nobody has joined it
                    mutableData.a(isOwnChallenge(room) && room.getP1() == null && room.getP2() == null
                            && room.getP3() == null && room.getP4() == null ? null : room);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                if(getBaseContext() == null)
                    return;

                // Transaction completed
                if(databaseError == null){
                    if(dataSnapshot != null && dataSnapshot.b() == null){
                        //room deleted from firebase. so mark expired
                        if(previousRoom.equals(AppPreferences.getInstance().getSavedRoom())){
                            AppPreferences.getInstance().setSavedRoom(null);
                            AppPreferences.getInstance().setSavedRoomFee(-1);
                        }

                    }
                }
            }
        });
    }

    private boolean isOwnChallenge(ChallengeRoom room) {
        if(room == null)
            return false;

        String uid = getUid();

        // Compares the room's getC() with the current uid.
        return room.getC().equals(uid);
    }


    /**
     * previousRoom receives the friend's uid from showFriendChallengeDialog and is passed on as
     * the opponent id. With no saved room, the bet room opens directly when mmIntent is above -1.
     * Otherwise the user chooses between the saved room and a new one.
     */
    private void tryRestoreSavedRoom(String previousRoom, BetRoom room, int mmIntent){
        String savedRoom = AppPreferences.getInstance().getSavedRoom();
        long fee = AppPreferences.getInstance().getSavedRoomFee();

        if(savedRoom == null || savedRoom.isEmpty()){
            if(mmIntent > -1){
                openBetRoomScreen(previousRoom, room, mmIntent, null, false);
            }
            return;
        }

        offerSavedRoom(previousRoom, savedRoom, fee, mmIntent, room);
    }

    private void offerSavedRoom(final String previousRoom, final String savedRoom,
                                final long fee, final int mmIntent, final BetRoom betRoom) {

        dismissSavedRoomDialog();

        savedRoomDialog = new ExitDialog2(this, 1);
        savedRoomDialog.setTitle(getString(R.string.savedRoomTitle));

        // A fee of 0 or less, such as the -1 stored when the saved room is reset, shows "Entry fee
        // N/A". Larger fees are shortened by AppUtils.formatCompactNumber with spaces removed.
        Spanned message = Html.fromHtml(getString(R.string.savedRoomMsg1) + "" +
                "<br>" + "<font color='#f9c61d'>" + String.format("Room id : %1s", savedRoom) + "<br>" +
                (fee > 0 ? String.format(Locale.ENGLISH, "Entry fee : %1s coins",
                        AppUtils.formatCompactNumber(fee, 10000).replace(" ", "")) : "Entry fee N/A") + "</font>"
                + "<br><br>" + getString(R.string.savedRoomMsg2));

        savedRoomDialog.setMessage(message);
        savedRoomDialog.setYesText(getString(R.string.reuse));
        savedRoomDialog.setYesBackground(ContextCompat.getDrawable(this, R.drawable.green_button_bg));
        savedRoomDialog.setNoText(getString(R.string.createNew));
        savedRoomDialog.setYesAnimation(AnimationUtils.loadAnimation(this, R.anim.button_emphasis));
        savedRoomDialog.setNoBackground(ContextCompat.getDrawable(this, R.drawable.red_button_bg));
        savedRoomDialog.setCloseVisible(true);

        savedRoomDialog.setListener(new ExitDialog2.ExitListener() {
            @Override
            public void onYesClicked() {
                if(getBaseContext() == null)
                    return;

                //reuse the saved room
                dismissSavedRoomDialog();
                openBetRoomScreen(previousRoom, betRoom, mmIntent, savedRoom, true);
            }

            @Override
            public void onNoClicked() {

                if(getBaseContext() == null)
                    return;

                //create a new room
                dismissSavedRoomDialog();
                openBetRoomScreen(previousRoom, betRoom, mmIntent, savedRoom, false);
            }

            @Override
            public void onCloseClicked() {
                if(getBaseContext() == null)
                    return;

                //just dismiss
                dismissSavedRoomDialog();
            }
        });

        savedRoomDialog.show();
    }


    private void dismissSavedRoomDialog() {
        if(savedRoomDialog != null){
            if(savedRoomDialog.isShowing()){
                savedRoomDialog.dismiss();
            }

            savedRoomDialog = null;
        }
    }

    /**
     * Writes the installed version to S/uid as v and also into the cached profile; an empty
     * version skips both.
     */
    private void reportAppVersion() {
        if(getUid() == null || getDatabase() == null)
            return;

        String version = AppUtils.getAppVersion((Context) this);

        if(version == null || version.isEmpty())
            return;

        Map<String, Object> map = new HashMap<>();
        map.put("v", version);

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();

        if(profile != null){
            profile.setV(version);

            AppPreferences.getInstance().setUserStats(profile);
        }

        getDatabase().a("S").a(getUid()).a(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(!task.b()){
                    Log.d("###", "failed to update app version. " + task.d());
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case 3456:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    if(permissionHandler != null)
                        permissionHandler.onError(Manifest.permission.ACCESS_FINE_LOCATION);

                }
                else{
                    if(permissionHandler != null)
                        permissionHandler.onComplete();
                }

                break;

        }

    }

    private V1PermissionHolder permissionHandler;

    /**
     * Updates the cached profile first, then writes the value to S/uid/e; the result is only
     * logged.
     */
    public void saveChatPermission(final int enableChat) {

        if(getUid() == null || getUid().isEmpty())
            return;

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();
        if(profile != null){
            profile.setE(enableChat);
            AppPreferences.getInstance().setUserStats(profile);
        }

        getDatabase().a("S").a(getUid()).a("e").a(Integer.valueOf(enableChat)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d("###", "chatEnabled task: " + new Gson().toJson(task));
            }
        });
    }

    /**
     * markedBlocked is true when the requested mute differs from whether uid is already in the
     * saved list. Example: already listed and mute true gives false, so only the pending change is
     * dropped. Not listed and mute true gives true, so BL/myUid/uid is written. On success the
     * local list and the pending map are updated.
     */
    public void updateBlockedUser(final String uid, final boolean mute) {

        boolean isInList = AppUtils.isInSavedList(uid);

        boolean markedBlocked = isInList ? !mute : mute;

        if(!markedBlocked){
            //nothing to change on server, just drop the pending change
            String previousState = AppPreferences.getInstance().getMuteTobeChanged();
            Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
            Map<String, Boolean> blocked = new HashMap<>();
            if(previousState != null){
                blocked.putAll((Map<String, Boolean>) new Gson().fromJson(previousState, type));
            }

            blocked.remove(uid);

            AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(blocked));
            return;
        }

        DatabaseReference database = getDatabase();
        String myId = getUid();

        if(database == null || myId == null || myId.isEmpty()){
            //prolly user is not logged in. ignore
            return;
        }



        database.a("BL").a(getUid()).a(uid).a(Boolean.valueOf(mute)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.b() && LudoApp.getAppContext() != null){

                    //reset changes in app preferences
                    StringBuilder builder = new StringBuilder();

                    String blocked = AppPreferences.getInstance().getBlackListed();

                    if(blocked != null)
                        builder.append(blocked);


                    if(mute){
                        if(builder.length() == 0){
                            //empty
                            builder.append(uid);
                        }
                        else{
                            builder.append(",").append(uid);
                        }
                    }
                    else{

                        // Rebuilds the list without uid. Example: "a,b,c" without b gives "a,c".
                        // Removing the only entry leaves builder null, and the list is stored as
                        // null.
                        String[] split = builder.toString().split(",");
                        builder = null;
                        for(String bc : split){
                            if(!bc.equals(uid)){
                                if(builder == null){
                                    builder = new StringBuilder(bc);
                                }
                                else {
                                    builder.append(",").append(bc);
                                }
                            }
                        }
                    }

                    if(LudoApp.getAppContext() != null){

                        AppPreferences.getInstance().setBlackListed(builder != null && builder.length() > 0 ? builder.toString() : null);

                        String previousState = AppPreferences.getInstance().getMuteTobeChanged();
                        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
                        Map<String, Boolean> blockedMap = new HashMap<>();
                        if(previousState != null){
                            blockedMap.putAll((Map<String, Boolean>) new Gson().fromJson(previousState, type));
                        }

                        blockedMap.remove(uid);

                        AppPreferences.getInstance().setMuteTobeChanged(new Gson().toJson(blockedMap));
                    }
                }
            }
        });
    }

    private void loadBlockedUsers() {
        if (getUid() == null && getUid().isEmpty())
            return;

        // Keeps only entries whose value is true. Example: {a: true, b: false, c: true} stores
        // "a,c", in the map's iteration order. An absent node leaves the local list as it is.
        getDatabase().a("BL").a(getUid()).b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot == null || dataSnapshot.b() == null) {
                    //means no one is blocked
                    return;
                }

                HashMap<String, Object> playerProfile = (HashMap<String, Object>) dataSnapshot.b();

                if (playerProfile != null && !playerProfile.isEmpty()){

                    Set<String> keys = playerProfile.keySet();

                    StringBuilder builder = new StringBuilder();

                    for(String pk: keys){
                        if(((Boolean)playerProfile.get(pk))){
                            if(builder.length() == 0){
                                //empty
                                builder.append(pk);
                            }
                            else{
                                builder.append(",").append(pk);
                            }
                        }
                    }

                    if(LudoApp.getAppContext() == null)
                        return;

                    AppPreferences.getInstance().setBlackListed(builder.length() > 0 ? builder.toString() : null);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * getF() is compared with the time from ServerTimeSync. A future value shows the remaining
     * block duration. A past positive value clears the block. 0 does nothing.
     */
    public void checkChatBlock() {

        long localTime = ServerTimeSync.getInstance().getLocalTime(System.currentTimeMillis());

        PlayerProfile stats = AppPreferences.getInstance().getUserStats();

        if(stats == null)
            return;

        if(localTime < stats.getF()){
            ToastManager.getInstance().showMessage(
                    getString(R.string.chatBlockedMessage,
                            AppUtils.formatDuration(localTime, stats.getF())),
                    false);
        }
        else if(stats.getF() > 0){
            //just unblock now
            unblockChat();
        }
    }

    /**
     * Sends f and g as null for S/uid. The cached value is zeroed only when the write reports no
     * error, and chatBlockListener also sees the change.
     */
    public void unblockChat() {
        String uid = getUid();
        if(getDatabase() == null || uid == null || uid.isEmpty())
            return;

        Map<String, Object> map = new HashMap<>();
        map.put("f", null);
        map.put("g", null);

        getDatabase().a("S").a(uid).a(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {

                Log.d("###", "now unblocking to chat: " + error);

                if(error == null && LudoApp.getAppContext() != null){

                    PlayerProfile stats = AppPreferences.getInstance().getUserStats();

                    if(stats != null){
                        stats.setF(0L);
                        AppPreferences.getInstance().setUserStats(stats);
                    }

                }

            }
        });


    }

    /**
     * Runs only when isRewardedAction is set. It writes l, xp and the whole CM part to S/uid and
     * clears the update flag only after the write succeeds.
     */
    private void syncStatsToServer() {

        if(!AppPreferences.getInstance().isRewardedAction())
            return;

        PlayerProfile profile = AppPreferences.getInstance().getUserStats();

        if(profile == null || getUid() == null || getDatabase() == null)
            return;

        Map<String, Object> data = new HashMap<>();
        data.put("l", profile.getL());
        data.put("xp", profile.getXp());
        data.put("CM", profile.getCM());


        getDatabase().a("S").a(getUid()).a(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task.b()){
                    //success
                    if(LudoApp.getAppContext() != null){
                        AppPreferences.getInstance().setStatsUpdateAvailable(false);
                    }
                }

            }
        });
    }


    /**
     * Replays every pending mute change. The keys come from a local copy, so updateBlockedUser can
     * rewrite the stored pending map during the loop without disturbing it.
     */
    public void restoreBlockedUsers() {
        String previousState = AppPreferences.getInstance().getMuteTobeChanged();
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        Map<String, Boolean> blocked = new HashMap<>();
        if(previousState != null){
            blocked.putAll((Map<String, Boolean>) new Gson().fromJson(previousState, type));
        }

        Set<String> keys = blocked.keySet();

        for(String uid : keys){
            updateBlockedUser(uid, blocked.get(uid));
        }
    }

    public void showTermsDialog() {

        // Shown only while isUserLearnedNewFeatures is false and the activity still has a context.
        if(AppPreferences.getInstance().isUserLearnedNewFeatures() || getBaseContext() == null)
            return;

        termsDialog = new WhatsNewDialog(this, 1);
        termsDialog.setListener(new WhatsNewDialog.WhatsNewListener() {
            @Override
            public void onTermsClicked() {
                if(getBaseContext() == null)
                    return;

                openTermsOfService();
            }

            @Override
            public void onConfirmClicked() {
                if(getBaseContext() == null)
                    return;

                //mark that user has agreed to terms and conditions.
                if(AppPreferences.getInstance().isTermsAndConditions()){
                    AppPreferences.getInstance().setTermsAndConditions(true);
                    dismissTermsDialog();
                }
                else{
                    ToastManager.getInstance().showMessage(getString(R.string.tNcNonAgreementMsg), false);
                }

            }
        });

        termsDialog.show();
    }

    private void dismissTermsDialog() {
        if(termsDialog != null){
            if(termsDialog.isShowing()){
                termsDialog.dismiss();
            }

            termsDialog = null;
        }
    }

    public void openTermsOfService() {
        AppUtils.openUrl(this, "http://ludo.example/termsofservice.html");
    }

    public int getNetworkState() {
        return networkState;
    }

    public boolean isAppBlocked() {
        return appBlocked;
    }

    public void setAppBlocked(boolean appBlocked) {
        this.appBlocked = appBlocked;
    }

    public DatabaseReference getMatchingDatabase(){
        return matchingDatabase;
    }
}
