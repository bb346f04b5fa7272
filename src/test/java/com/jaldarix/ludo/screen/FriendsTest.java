/*
 * Starts the main activity under Robolectric from a launcher intent and drives the home screen's
 * friend list dialog, friend requests, room invites, league dialog and leaderboard screen. Helpers
 * write players into the default database (profiles under U, stats under S) and friendships and
 * requests into the buddy database (B and N) before launch, then bring up home for a
 * Facebook-linked or an anonymous player. serve() starts a loopback HTTP server that logs every
 * request into received and answers from served by path, so a test fills served before calling it.
 * Network answers come back on other threads, so tests poll with waitFor, which also drains the
 * main looper, and stopServer frees the port after each test.
 */
package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.TabsPagerAdapter;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.FriendListDialog;
import com.jaldarix.ludo.dialog.LeagueDialog;
import com.jaldarix.ludo.dialog.LeagueInfoDialog;
import com.jaldarix.ludo.service.LudoFirebaseMessagingService;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.FriendManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Friends (job 12) and leagues (job 13) from the program's start: home of a returning player, its friends
 * button (friend list dialog) and league button. The game's servers (league, push relay) are a loopback
 * server at the port the settings name; players' data sits in the database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Stays null until serve() runs; a test that stops the server itself also nulls it, so
     * stopServer skips it.
     */
    private HttpServer server;
    /**
     * Response bodies keyed by exact request path, such as "/league/ldb"; any path without an
     * entry is answered with "{}".
     */
    private final Map<String, String> served = new HashMap<>();
    /**
     * Each entry is "path body". The server's handler threads add to it while the test thread
     * reads it, so iteration must hold the list's lock, as inviteSent does.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopServer() {
        // A zero delay closes the listener at once, so the next test's serve() can bind the same
        // port.
        if (server != null) server.stop(0);
    }

    /** The game's own servers (league, FCM relay), on this machine at the port the settings name. */
    private void serve() throws Exception {
        // Only the port of the league service URL is used; the league and push relay paths share
        // that host and port, so one handler serves both.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.ldbLeagueService));
        // Binds on loopback only; this throws if a server from an earlier test still holds the
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        // The root context matches every path, so unknown paths still get logged and answered.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Gzip bodies are inflated first so received holds readable JSON; bodies with any
            // other encoding are read as sent.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies the body until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) req.write(buf, 0, n);
            // The request is logged before the answer is written, so a polling test sees it even
            // if the app then fails to handle the reply.
            received.add(exchange.getRequestURI().getPath() + " " + req.toString("UTF-8"));
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] out = (body == null ? "{}" : body).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Fixed-length response: the length sent must equal the bytes written below, or the
            // client waits for more.
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            // Closing the body stream completes the exchange.
            os.close();
        });
        server.start();
    }

    /** Volley answers on its own threads and delivers on the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // At most 100 rounds of 50 ms, about 5 s of real time. On timeout it returns quietly and
        // leaves the failure to the assertion that follows. The sleep gives Volley's threads real
        // time to work, and idle() then runs the callbacks they posted to the main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle() {
        // Advances Robolectric's clock by 500 ms and runs every task due by then, so delayed posts
        // such as splash timers fire without waiting in real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static MainActivity launchHome() {
        // Registers the SDK's init provider under the app's authority before the activity starts,
        // as an installed app would have it.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        // The launcher intent matches what the system sends on a cold start; setup() takes the
        // activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.jaldarix.ludo", MainActivity.class.getName()))
                .setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Steps the looper, 500 ms each time and up to 100 times, until home exists, is resumed
        // and the splash fragment is gone.
        for (int i = 0; i < 100 && (fm.findFragmentByTag("home") == null || !fm.findFragmentByTag("home").isResumed()
                || fm.findFragmentByTag("splashScreen") != null); i++) {
            idle();
        }
        // Fails with a clear message here rather than a NullPointerException later in the test.
        assertNotNull("home did not come up", fm.findFragmentByTag("home"));
        return activity;
    }

    /** A player who signed in with Facebook earlier (Firebase user linked to facebook.com, SDK token kept). */
    private static MainActivity launchHomeWithFacebook(String uid, String name) {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        // Marks the app as launched before, so the start treats this player as returning.
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.getApplication(), true);
        // Signs uid in as a user whose provider is facebook.com; the friend tests need this link.
        FirebaseAuth.setCurrentUserForTest(uid, "facebook.com");
        // The token string and user id are built from uid, so each player gets a distinct token.
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + uid, "facebook-app", "fb" + uid,
                Collections.singletonList("public_profile"), null, null, null, null, null));
        AppPreferences.getInstance().setUserData(new PlayerProfile(name, "IN"));
        // Clears the process-wide FriendManager, so nothing held for an earlier player carries
        // over and the friend data is read again for this uid.
        FriendManager.getInstance().clearInstance();
        return launchHome();
    }

    /** A player's profile and stats where the game keeps them (default database). */
    private static void player(String uid, String name, int status) {
        // Profiles and stats sit in the default instance; friends and requests sit in the separate
        // instance that buddies() opens.
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> profile = new HashMap<>();
        profile.put("n", name);
        profile.put("a", "1");
        db.child("U").child(uid).setValue(profile);
        Map<String, Object> stats = new HashMap<>();
        // Coins are 1000 plus the status, and the status goes under "s"; the friend list test
        // gives Cid 0 and Bob 1 and expects Cid listed first.
        stats.put("c", 1000 + status);
        stats.put("s", status);
        stats.put("v", "9.20_a");
        db.child("S").child(uid).setValue(stats);
    }

    private static DatabaseReference buddies() {
        // The instance is named by the realTimeDbBuddyInstance string; friendships go under
        // B/{uid}/{friend} and requests under N/{uid}/{sender}.
        return FirebaseDatabase.getInstance(RuntimeEnvironment.getApplication()
                .getString(R.string.realTimeDbBuddyInstance)).getReference();
    }

    /** The rows a list shows, as "name|request buttons shown". */
    private static List<String> rows(RecyclerView list) {
        // RecyclerView creates view holders only during layout. A fixed 1000×4000 px area holds
        // every row the tests add, so findViewHolderForAdapterPosition below returns a holder for
        // each position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String text = "";
            // Joins the text of whichever of the two views is visible; a friend row in the list
            // test reads "Bob", not the stored "Bob Stone".
            for (int id : new int[]{R.id.name_friendItem, R.id.notifDesc_friendItem}) {
                TextView view = (TextView) row.findViewById(id);
                if (view.getVisibility() == View.VISIBLE) text += view.getText();
            }
            // The flag is true while the accept button shows, that is, for a pending request; once
            // accepted, Ann's row reads "Ann|false".
            rows.add(text + "|" + (row.findViewById(R.id.accept_friendsItem).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    private static MainActivity launchHomeAnonymous() {
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.getApplication(), true);
        // Anonymous sign-in gives a Firebase user with no Facebook link, so the friends dialog
        // offers its login panel.
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        return launchHome();
    }

    /** Home's friends button opens the friend list dialog; its page for a position. */
    private static Fragment friendsPage(MainActivity activity, int page) {
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        // The toggle opens the friend list dialog as a child of home, tagged "homeInviteDialog".
        home.getView().findViewById(R.id.friendListToggle_home).performClick();
        idle();
        FriendListDialog dialog = (FriendListDialog) home.getChildFragmentManager().findFragmentByTag("homeInviteDialog");
        assertNotNull(dialog);
        // The pager adapter tags its pages "android:switcher:<pager id>:<position>"; the tests use
        // page 0 for the login panel and page 1 for the friend list.
        Fragment f = dialog.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager_friendList + ":" + page);
        assertNotNull(f);
        return f;
    }

    private static LeagueDialog shownLeagueDialog() {
        // getShownDialogs also keeps dialogs already dismissed, so isShowing picks the open one;
        // after a dismiss and reopen, the new dialog is the one returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LeagueDialog && d.isShowing()) return (LeagueDialog) d;
        }
        return null;
    }

    private String inviteSent() {
        synchronized (received) {
            // The prefix "/fcm/invite " is 12 characters long, so substring(12) leaves exactly the
            // request body.
            for (String r : received) if (r.startsWith("/fcm/invite ")) return r.substring(12);
        }
        return null;
    }

    private static Object value(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The snapshot is delivered through the main looper, so idle() runs it. If nothing arrives
        // in that window, or the path is empty, the result is null.
        idle();
        return value[0];
    }

    @Test
    public void facebookLoginFromTheFriendListStartsTheSdkAndACancelKeepsTheLoginPanel() {
        MainActivity activity = launchHomeAnonymous();
        Fragment page = friendsPage(activity, 0);
        View login = page.getView().findViewById(R.id.logInParent_friendList);
        assertEquals(View.VISIBLE, login.getVisibility());
        page.getView().findViewById(R.id.fbLogIn_friendList).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode);
        // Facebook's screen can't reach its servers here; the user backs out of it. The cancel goes through
        // the activity's CallbackManager to the list, which draws itself again: still no token, login offered.
        login.setVisibility(View.GONE);
        // Feeds a cancelled result for the started intent back through onActivityResult, the path
        // a back press out of the SDK screen would take.
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(4, AuthManager.getInstance().getAuthState(activity.getCurrentUser()));
    }

    @Test
    public void theFriendListShowsTheFriendsStoredForThePlayer() {
        player("bob", "Bob Stone", 1);
        player("cid", "Cid", 0);
        buddies().child("B").child("me").child("bob").setValue(true);
        buddies().child("B").child("me").child("cid").setValue(true);
        MainActivity activity = launchHomeWithFacebook("me", "Me");
        Fragment page = friendsPage(activity, 1);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.friendListView);
        // Both friends' profiles load asynchronously; the row count reaching 2 means both are in.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // first names, offline before online
        assertEquals(Arrays.asList("Cid|false", "Bob|false"), rows(list));
    }

    @Test
    public void aFriendWithoutAProfileStillEndsTheLoading() {
        // the only friend's account is gone: no profile or stats in the database
        buddies().child("B").child("me").child("dan").setValue(true);
        MainActivity activity = launchHomeWithFacebook("me", "Me");
        Fragment page = friendsPage(activity, 1);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.friendListView);
        // The missing friend still adds a row; the check below is that its failed lookup does not
        // leave the spinner running.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, page.getView().findViewById(R.id.loading_friendsList).getVisibility());
    }

    @Test
    public void friendRequestsShowWithAcceptAndRejectAndAnAcceptedOneBecomesAFriend() {
        player("ann", "Ann", 1);
        player("cid", "Cid", 0);
        // what the request function writes for the receiver when Ann and Cid ask "me" to be friends
        for (String[] sender : new String[][]{{"ann", "Ann"}, {"cid", "Cid"}}) {
            Map<String, Object> request = new HashMap<>();
            request.put("n", sender[1]);
            request.put("a", "1");
            request.put("s", "0");
            request.put("t", "1");
            buddies().child("N").child("me").child(sender[0]).setValue(request);
        }
        MainActivity activity = launchHomeWithFacebook("me", "Me");
        Fragment page = friendsPage(activity, 1);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.friendListView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        List<String> requests = rows(list);
        assertEquals(2, requests.size());
        // Any request row shows the buttons; the order of the two is not fixed, so Ann's position
        // is found by name.
        assertTrue(requests.get(0).endsWith("|true"));
        int ann = requests.get(0).contains("Ann") ? 0 : 1;

        // the cloud function behind the answer fails (stand-in); the app keeps the answer itself
        list.findViewHolderForAdapterPosition(ann).itemView.findViewById(R.id.accept_friendsItem).performClick();
        // Waits until the accept has been recorded in FriendManager, even though the backend call
        // fails.
        waitFor(() -> FriendManager.getInstance().isFriend("ann"));
        assertTrue(FriendManager.getInstance().isFriend("ann"));
        waitFor(() -> rows(list).contains("Ann|false"));
        assertEquals(2, rows(list).size());
        // After the accept, Ann's row reads "Ann|false", and Cid's pending row is whichever
        // position is left.
        int cid = rows(list).indexOf("Ann|false") == 0 ? 1 : 0;
        list.findViewHolderForAdapterPosition(cid).itemView.findViewById(R.id.reject_friendsItem).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Ann|false"), rows(list));
        // A rejected request only removes the row; Cid is never added as a friend.
        assertFalse(FriendManager.getInstance().isFriend("cid"));
    }

    @Test
    public void aRoomInviteToAFriendReachesThemAndJoinsTheRoom() throws Exception {
        serve();
        player("bob", "Bob", 1);
        buddies().child("B").child("me").child("bob").setValue(true);
        MainActivity a = launchHomeWithFacebook("me", "Me");
        Account stats = new Account();
        // 100000 coins cover any fee the player count selector offers, so the room opens instead
        // of a coin prompt.
        stats.setCoins(100000);
        AppPreferences.getInstance().setUserStats(stats);
        // Me invites Bob from the friend list: the friends' room (player count and fee chosen) opens and
        // the invite goes to the game's push relay
        Fragment page = friendsPage(a, 1);
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.friendListView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Called only for its measure and layout, so the first row's view holder exists before its
        // invite button is tapped.
        rows(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.invite_friendsItem).performClick();
        idle();
        // The newest dialog is the player count selector that opened from the invite; its play
        // button opens the friends' room.
        ShadowDialog.getLatestDialog().findViewById(R.id.play_playerCountSelector).performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));
        waitFor(() -> inviteSent() != null);
        // The relay body is JSON whose "json" field is itself a JSON string, so it is parsed twice
        // before "data" is read.
        JSONObject invite = new JSONObject(new JSONObject(inviteSent()).getString("json")).getJSONObject("data");
        assertEquals("bob", invite.getJSONArray("fbFriends").getString(0));
        String roomId = invite.getString("roomId");
        // The room lives under R/{roomId} in the matching instance; the inviting player is written
        // to p1.
        DatabaseReference room = FirebaseDatabase.getInstance(a.getString(R.string.realTimeDbMatchingInstance))
                .getReference().child("R").child(roomId);
        assertEquals("me", value(room.child("p1")));

        // Bob's phone (a second activity with its own signed-in user): the relay's push carries the invite
        // into the invite list, and accepting it joins Me's room
        AppPreferences.getInstance().setUserData(new PlayerProfile("Bob", "IN"));
        // A second FirebaseApp named "bob" comes with its own FirebaseAuth, so Bob signs in with a
        // uid that differs from "me".
        FirebaseAuth authB = FirebaseAuth.getInstance(FirebaseApp.initializeApp(a.getApplication(),
                new FirebaseOptions.Builder().setApplicationId("bob").build(), "bob"));
        authB.signInAnonymously();
        MainActivity b = launchHome();
        // The activity keeps its FirebaseAuth in the private field auth of BaseLudoActivity;
        // setting it by reflection makes activity b act for Bob.
        Field auth = BaseLudoActivity.class.getDeclaredField("auth");
        auth.setAccessible(true);
        auth.set(b, authB);
        // The message carries the room id, name and fee taken from the invite the relay received,
        // so accepting it points at Me's room.
        Robolectric.setupService(LudoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("bob")
                .addData("type", "1").addData("roomId", roomId).addData("sName", invite.getString("userName"))
                .addData("sAvatar", "1").addData("entryFee", invite.getString("matchFee")).build());
        idle();
        RecyclerView invites = (RecyclerView) b.findViewById(R.id.challengeList);
        assertEquals(1, invites.getAdapter().getItemCount());
        // measure(0, 0) passes UNSPECIFIED specs, and the layout then gives the list 1000×1000 px
        // so the first row gets a holder.
        invites.measure(0, 0);
        invites.layout(0, 0, 1000, 1000);
        invites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accept_friendChallenge).performClick();
        idle();
        // Joining is complete once Bob's uid shows up in seat p2 of the same room.
        waitFor(() -> authB.getUid().equals(value(room.child("p2"))));
        assertEquals(authB.getUid(), value(room.child("p2")));
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));
    }

    @Test
    public void leagueButtonShowsTheServedLeaderboardAndInfoPagesAndTheLeaderboardScreenListsIt() throws Exception {
        // 48 × 3600 × 1000 = 172,800,000 ms, so the league ends two days from now and still counts
        // as running.
        long endAt = System.currentTimeMillis() + 48L * 3600 * 1000;
        // Three entries: Ann 500, Bob 900 and Cid 0. The dialog is expected to drop Cid and rank
        // Bob above Ann.
        served.put("/league/ldb", "{\"status\":true,\"code\":200,\"currentAt\":" + System.currentTimeMillis()
                + ",\"endAt\":" + endAt + ",\"list\":[{\"uid\":\"a\",\"name\":\"Ann\",\"coins\":500},"
                + "{\"uid\":\"b\",\"name\":\"Bob\",\"coins\":900},{\"uid\":\"c\",\"name\":\"Cid\",\"coins\":0}]}");
        serve();
        AppPreferences.getInstance().setLeagueStatus(1);
        // Cached league data in the shape the league service returns, with the same endAt as the
        // served board.
        AppPreferences.getInstance().setLeagueData("{\"code\":200,\"weekId\":\"12\",\"tierId\":2,\"cohortId\":5,\"endAt\":" + endAt + "}");
        MainActivity activity = launchHomeAnonymous();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        // On home, the view with id rateUsParent is the one that opens the league dialog.
        home.getView().findViewById(R.id.rateUsParent).performClick();
        idle();
        LeagueDialog league = shownLeagueDialog();
        assertNotNull(league);
        RecyclerView rows = (RecyclerView) league.findViewById(R.id.league_leaderboard);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        // players without coins are left out, the rest ranked by coins
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals("Bob", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name_ldbItem)).getText().toString());

        league.findViewById(R.id.leagueInfo).performClick();
        idle();
        LeagueInfoDialog info = (LeagueInfoDialog) home.getChildFragmentManager().findFragmentByTag("leagueInfoDialog");
        assertNotNull(info);
        ViewPager pager = (ViewPager) info.getView().findViewById(R.id.leagueInfoPager);
        assertEquals(TabsPagerAdapter.class, pager.getAdapter().getClass());
        assertEquals(LeagueInfoFragment.class, info.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.leagueInfoPager + ":0").getClass());
        // Two taps on nextInfo move the pager from page 0 to page 2, the rewards page.
        info.getView().findViewById(R.id.nextInfo).performClick();
        info.getView().findViewById(R.id.nextInfo).performClick();
        idle();
        Fragment rewards = info.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.leagueInfoPager + ":2");
        assertEquals(LeagueRewardFragment.class, rewards.getClass());
        assertTrue(((RecyclerView) rewards.getView().findViewById(R.id.scroller)).getAdapter().getItemCount() > 0);
        info.dismiss();
        league.dismiss();

        // Opens the leaderboard screen with the tag "leaderBoard"; it loads the same served board
        // on its own.
        FragmentNavigator.getInstance().showScreen(activity, 15, true, "leaderBoard", null);
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment board = activity.getSupportFragmentManager().findFragmentByTag("leaderBoard");
        assertNotNull(board);
        RecyclerView list = (RecyclerView) board.getView().findViewById(R.id.leaderBoardList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The leaderboard screen keeps all three entries, Cid's included, unlike the dialog's two.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyLeaderboardAndNoServerShowTheirMessagesInTheLeagueDialog() throws Exception {
        // A successful answer with an empty list brings up the noScoresSubmitted text, not an
        // error.
        served.put("/league/ldb", "{\"status\":true,\"code\":200,\"list\":[]}");
        serve();
        AppPreferences.getInstance().setLeagueStatus(1);
        AppPreferences.getInstance().setLeagueData("{\"code\":200,\"weekId\":\"12\",\"tierId\":2,\"cohortId\":5,\"endAt\":"
                + (System.currentTimeMillis() + 3600000L) + "}");
        MainActivity activity = launchHomeAnonymous();
        View leagueButton = activity.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.rateUsParent);
        leagueButton.performClick();
        idle();
        TextView empty = (TextView) shownLeagueDialog().findViewById(R.id.leagueLocked);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.noScoresSubmitted), empty.getText().toString());
        shownLeagueDialog().dismiss();

        // With nothing listening, the next league request fails to connect and the dialog shows
        // loadingFailed. Nulling the field keeps stopServer from stopping it again.
        server.stop(0);
        server = null;
        leagueButton.performClick();
        idle();
        TextView failed = (TextView) shownLeagueDialog().findViewById(R.id.leagueLocked);
        waitFor(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.loadingFailed), failed.getText().toString());
        shownLeagueDialog().dismiss();

        // the leaderboard screen, left before its failed request comes back
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentNavigator.getInstance().showScreen(activity, 15, true, "leaderBoard", null);
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentByTag("leaderBoard"));
        // Leaves the screen before its request fails. The loop then gives the failure about 500 ms
        // of real time and runs the looper each round, so the late callback reaches a fragment
        // that is gone; the test passes if home survives it.
        fm.popBackStackImmediate();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(fm.findFragmentByTag("home"));
    }
}
