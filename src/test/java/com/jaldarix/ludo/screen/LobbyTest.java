package com.jaldarix.ludo.screen;

import static com.jaldarix.ludo.screen.OnlineGameTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.board.OnlineMatchController;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.dialog.DialogsTest;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.dialog.PlayerCountSelector;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.LudoUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The online lobby from the program's start: home's online, gold-room and team-up modes. No server
 * pairs players (the Cloud Functions stand-in fails every call), so a random or gold match ends in the
 * screen's own failure path; for team-up the test plays the matchmaking server's database writes.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
    }

    private static void step(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MainActivity launch() {
        // Android hands a newly registered connectivity receiver the system's sticky broadcast.
        RuntimeEnvironment.application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        step(100);
        return activity;
    }

    /** A later launch of a signed-in player with coins: home, once the splash hands on. */
    private static MainActivity launchHome(long coins) {
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        Account stats = new Account();
        stats.setCoins(coins);
        AppPreferences.getInstance().setUserStats(stats);
        return launchHome();
    }

    private static MainActivity launchHome() {
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.application, true);
        MainActivity activity = launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < 300 && (fm.findFragmentByTag("splashScreen") != null || fm.findFragmentByTag("home") == null); i++) {
            step(100);
        }
        return activity;
    }

    private static Fragment waitFor(FragmentManager fm, String tag) {
        for (int i = 0; i < 100 && (fm.findFragmentByTag(tag) == null || !fm.findFragmentByTag(tag).isResumed()); i++) {
            step(100);
        }
        Fragment f = fm.findFragmentByTag(tag);
        assertNotNull("screen " + tag + " did not come up", f);
        return f;
    }

    /** Taps home's mode card named as LudoUtils names the mode. */
    private static void tapMode(MainActivity activity, int mode) {
        OfflineGameTest.clickHomeMode(activity, mode);
        step(100);
    }

    /** The value at a path of the database stand-in, read as the app reads it. */
    private static Object read(DatabaseReference ref) {
        return read(ref, Object.class);
    }

    private static <T> T read(DatabaseReference ref, final Class<T> type) {
        final List<T> value = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.add(type == Object.class ? type.cast(snapshot.getValue()) : snapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        step(10);
        return value.get(0);
    }

    private static DatabaseReference matching() {
        return FirebaseDatabase.getInstance(RuntimeEnvironment.application.getString(R.string.realTimeDbMatchingInstance)).getReference();
    }

    /** The player's presence node S/{uid} that the screens keep up to date ("s": 2 in a match screen). */
    private static Object presence() {
        return read(FirebaseDatabase.getInstance().getReference().child("S")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("s"));
    }

    @Test
    public void randomMatchInABetRoomFailsWithoutAServerAndOkReturnsHome() {
        MainActivity activity = launchHome(100000);
        FragmentManager fm = activity.getSupportFragmentManager();
        tapMode(activity, 2);
        // home's online mode asks for the player count and bet room; 2 players, the first room
        PlayerCountSelector selector = DialogsTest.shown(PlayerCountSelector.class);
        assertNotNull(selector);
        selector.findViewById(R.id.selector_2p).performClick();
        selector.findViewById(R.id.play_playerCountSelector).performClick();
        Fragment lobby = waitFor(fm, "multiPlayerScreen");
        assertEquals(1, AppPreferences.getInstance().getLastUsedBetId(2));
        // the lobby shows the board in its search state and marks the player as in a match screen
        assertTrue(lobby.getChildFragmentManager().findFragmentById(R.id.gameViewHolder) instanceof GameFragment2);
        assertEquals(2L, ((Number) presence()).longValue());
        // MatchRequested failed (no functions server): the search ends in the retry dialog
        ExitDialog timeout = DialogsTest.shown(ExitDialog.class);
        assertNotNull(timeout);
        assertEquals(activity.getString(R.string.quickMatchRetry), ((TextView) timeout.findViewById(R.id.message)).getText().toString());
        assertNull(read(matching().child("ps")));
        timeout.findViewById(R.id.yes_exitDialog).performClick();
        step(500);
        assertNull(fm.findFragmentByTag("multiPlayerScreen"));
        assertTrue(fm.findFragmentByTag("home").isResumed());
        assertEquals(1L, ((Number) presence()).longValue());
    }

    @Test
    public void aSignedOutPlayerTappingOnlineIsSignedInAndThenAskedForThePlayerCount() {
        MainActivity activity = launchHome(100000);
        FirebaseAuth.getInstance().signOut();
        tapMode(activity, 2);
        step(500);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(DialogsTest.shown(PlayerCountSelector.class));
    }

    /** The text of the latest toast (ToastManager shows its own view). */
    private static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : textIn(toast.getView());
    }

    private static String textIn(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = textIn(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    /** The game's time server (a setting pointing at this machine): the gold room's clock. */
    private static HttpServer serveTime() throws Exception {
        URL url = new URL(RuntimeEnvironment.application.getString(R.string.core_serverTimeService));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] out = ("{\"status\":true,\"c_time\":" + System.currentTimeMillis() + "}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        return server;
    }

    /** Gold mode as the remote config's goldCnf sets it: open all day, level 1, bet room 4. */
    private static void goldConfig() {
        AppPreferences.getInstance().setGoldModeLimitedStartTime("00:00:00");
        AppPreferences.getInstance().setGoldModeLimitedEndTime("23:59:59");
        AppPreferences.getInstance().setGoldUnlockLevel(1);
        AppPreferences.getInstance().setGoldRoomBetId(4);
        AppPreferences.getInstance().setGoldRoomLobbyType(2);
        AppPreferences.getInstance().setGoldActive(true);
    }

    private static MainActivity launchGoldHome(long coins) {
        goldConfig();
        MainActivity activity = launchHome(coins);
        Account stats = AppPreferences.getInstance().getUserStats();
        stats.setL(3);
        AppPreferences.getInstance().setUserStats(stats);
        for (int i = 0; i < 100 && !GoldCountdown.getInstance().isGoldActive(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step(50);
        }
        return activity;
    }

    @Test
    public void goldRoomRefusesTooFewCoinsAndRequestsAGoldMatchWithEnough() throws Exception {
        HttpServer server = serveTime();
        try {
            MainActivity activity = launchGoldHome(LudoUtils.getGoldRoomEntryFee() - 1);
            FragmentManager fm = activity.getSupportFragmentManager();
            assertTrue(GoldCountdown.getInstance().isGoldActive());
            // too few coins for the entry fee: no match; the player is sent to earn coins
            tapMode(activity, 4);
            step(500);
            assertNull(fm.findFragmentByTag("multiPlayerScreen"));
            assertEquals(activity.getString(R.string.coinSourceMsg), lastToast());
            assertEquals("rTimeline", fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            activity.onBackPressed();
            step(500);
            // with the fee in hand the gold match is requested in the gold bet room
            Account stats = AppPreferences.getInstance().getUserStats();
            // (the stats home synced meanwhile carry no level: the player's level is given again)
            stats.setCoins(LudoUtils.getGoldRoomEntryFee());
            stats.setL(3);
            AppPreferences.getInstance().setUserStats(stats);
            tapMode(activity, 4);
            Fragment lobby = waitFor(fm, "multiPlayerScreen");
            JSONObject data = new JSONObject(lobby.getArguments().getString("data"));
            assertTrue(data.getBoolean("gold_Room"));
            assertEquals(4, data.getInt("betRoomId"));
            ExitDialog timeout = DialogsTest.shown(ExitDialog.class);
            assertNotNull(timeout);
            assertEquals(activity.getString(R.string.quickMatchRetry), ((TextView) timeout.findViewById(R.id.message)).getText().toString());
            timeout.findViewById(R.id.yes_exitDialog).performClick();
            step(500);
            assertNull(fm.findFragmentByTag("multiPlayerScreen"));
            assertTrue(fm.findFragmentByTag("home").isResumed());
        } finally {
            server.stop(0);
        }
    }

    /** Signs the given player in (one user per uid in the process) with a profile and coins. */
    private static void as(String uid, String name) {
        FirebaseAuth.setCurrentUserForTest(uid);
        AppPreferences.getInstance().setUserData(new PlayerProfile(name, "IN"));
        Account stats = new Account();
        stats.setCoins(100000);
        AppPreferences.getInstance().setUserStats(stats);
    }

    /** Home → team-up mode → the team-up room screen. */
    private static Fragment openTeamUp(MainActivity activity) {
        tapMode(activity, 5);
        return waitFor(activity.getSupportFragmentManager(), "teamupModeScreen");
    }

    /** Home → team-up → create: the room id the lobby's invite screen shows. */
    private static String createTeam(MainActivity activity) {
        Fragment room = openTeamUp(activity);
        room.getView().findViewById(R.id.createRoom_challengeFragment).performClick();
        Fragment lobby = waitFor(activity.getSupportFragmentManager(), "multiPlayerScreen");
        step(200);
        Fragment invite = lobby.getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(invite instanceof InviteFriendsFragment);
        return ((TextView) invite.getView().findViewById(R.id.teamId)).getText().toString();
    }

    @Test
    public void teamUpCreateNewClearsTheSavedRoomAndTooFewCoinsCreateNoRoom() {
        AppPreferences.getInstance().setGameModeOrder("0,1,2,3,4,5");
        as("teamSaverA000000000000000000001", "Alice");
        // an empty room the player created earlier and left: saved, still on the server
        AppPreferences.getInstance().setSavedRoom("11223344");
        AppPreferences.getInstance().setSavedRoomFee(100L);
        Map<String, Object> saved = new HashMap<>();
        saved.put("c", "teamSaverA000000000000000000001");
        saved.put("s", 0);
        matching().child("R").child("11223344").setValue(saved);
        MainActivity activity = launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // create offers the saved room; "create new" deletes it and forgets it, and a new room opens
        openTeamUp(activity).getView().findViewById(R.id.createRoom_challengeFragment).performClick();
        ExitDialog offer = DialogsTest.shown(ExitDialog.class);
        assertNotNull(offer);
        offer.findViewById(R.id.no_exitDialog).performClick();
        waitFor(fm, "multiPlayerScreen");
        assertNull(read(matching().child("R").child("11223344")));
        assertNull(AppPreferences.getInstance().getSavedRoom());
        // a player with fewer coins than the cheapest bet (100): no room is created
        as("teamPoorB0000000000000000000002", "Bob");
        Account poor = AppPreferences.getInstance().getUserStats();
        poor.setCoins(50);
        AppPreferences.getInstance().setUserStats(poor);
        activity = launchHome();
        fm = activity.getSupportFragmentManager();
        openTeamUp(activity).getView().findViewById(R.id.createRoom_challengeFragment).performClick();
        step(300);
        assertNull(fm.findFragmentByTag("multiPlayerScreen"));
    }

    /** Home → team-up → join → the room id typed in → join. */
    private static void joinTeam(MainActivity activity, String roomId) {
        Fragment room = openTeamUp(activity);
        room.getView().findViewById(R.id.joinMenu_challengeFragment).performClick();
        ((EditText) room.getView().findViewById(R.id.enterRoomId_challengeFragment)).setText(roomId);
        room.getView().findViewById(R.id.joinRoom_challengeFragment).performClick();
        step(300);
    }

    private static Fragment board(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
    }

    /**
     * The matchmaking server's part (not in the app): the two full teams become game g1, team A+B on seats
     * p1/p3 and team C+D on p2/p4, both rooms marked started, and each player told its seat.
     */
    private static void serverStartsTeamGame(String[] uids, String[] names, String[] rooms) {
        Map<String, Object> seats = new HashMap<>();
        Map<String, Object> overview = new HashMap<>();
        Map<String, Object> stats = new HashMap<>();
        stats.put("b", 1);
        for (int i = 0; i < 4; i++) {
            Map<String, Object> seat = new HashMap<>();
            seat.put("s", 1);
            seats.put("p" + (i + 1), seat);
            overview.put("u" + (i + 1), uids[i]);
            stats.put("n" + (i + 1), names[i]);
        }
        overview.put("P", seats);
        overview.put("c", 0);
        overview.put("u", stats);
        Map<String, Object> move = new HashMap<>();
        move.put("c", 1);
        move.put("u", "p1");
        move.put("t", ServerValue.TIMESTAMP);
        String[] tokens = {"e", "f", "g", "h", "i", "j", "k", "l", "n", "o", "p", "q", "r", "s", "v", "w"};
        for (int i = 0; i < tokens.length; i++) {
            move.put(tokens[i], 77 + i);
        }
        Map<String, Object> game = new HashMap<>();
        game.put("O", overview);
        game.put("M", move);
        game.put("s", 1);
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").setValue(game);
        step(10);
        for (String room : rooms) {
            matching().child("T").child(room).child("s").setValue(1);
            step(10);
        }
        for (int i = 0; i < 4; i++) {
            FirebaseAuth.setCurrentUserForTest(uids[i]);
            Map<String, Object> status = new HashMap<>();
            status.put("id", "g1");
            status.put("s", 1);
            status.put("w", "p" + (i + 1));
            status.put("g", 3);
            status.put("p", 4);
            matching().child("ps").child(uids[i]).setValue(status);
            step(100);
        }
    }

    @Test
    public void teamUpRoomsAreJoinedByIdAndTwoTeamsMeetOnAFourPlayerBoard() {
        // the remote config's mode order ("gmo_n") with team-up on home
        AppPreferences.getInstance().setGameModeOrder("0,1,2,3,4,5");
        // seats as the server gives them: team Alice+Bob on p1/p3, team Carol+Dave on p2/p4
        String[] uids = {"teamPlayerA0000000000000000001", "teamPlayerC0000000000000000003",
                "teamPlayerB0000000000000000002", "teamPlayerD0000000000000000004"};
        String[] names = {"Alice", "Carol", "Bob", "Dave"};
        String[] rooms = new String[2];
        MainActivity[] players = new MainActivity[4];
        // a creator who leaves before anyone joins: back deletes the room; the lobby pops back past the
        // team-up screen (inclusive) to home
        as(uids[0], names[0]);
        players[0] = launchHome();
        String left = createTeam(players[0]);
        players[0].onBackPressed();
        step(300);
        assertNull(read(matching().child("T").child(left)));
        assertNull(players[0].getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));
        assertNull(players[0].getSupportFragmentManager().findFragmentByTag("teamupModeScreen"));
        assertTrue(players[0].getSupportFragmentManager().findFragmentByTag("home").isResumed());
        for (int team = 0; team < 2; team++) {
            // the creator's invite screen shows the room id; the partner joins by typing it
            as(uids[team], names[team]);
            if (players[team] == null) players[team] = launchHome();
            rooms[team] = createTeam(players[team]);
            assertTrue(rooms[team].matches("[0-9]{8}"));
            Details room = read(matching().child("T").child(rooms[team]), Details.class);
            assertEquals(uids[team], room.getP1());
            assertEquals(4, room.getN());
            assertNull(room.getP2());
            as(uids[team + 2], names[team + 2]);
            players[team + 2] = launchHome();
            joinTeam(players[team + 2], rooms[team]);
            room = read(matching().child("T").child(rooms[team]), Details.class);
            assertEquals(uids[team + 2], room.getP2());
            assertEquals(names[team + 2], room.getP2n());
            assertTrue(board(players[team + 2]) instanceof GameFragment2);
            if (team == 0) {
                // a third player is refused by the full room and is back on the team-up screen
                as(uids[1], names[1]);
                players[1] = launchHome();
                joinTeam(players[1], rooms[0]);
                assertEquals("Room full", lastToast());
                assertEquals(uids[2], read(matching().child("T").child(rooms[0]), Details.class).getP2());
                FragmentManager fm = players[1].getSupportFragmentManager();
                assertNull(fm.findFragmentByTag("multiPlayerScreen"));
                assertTrue(fm.findFragmentByTag("teamupModeScreen").isResumed());
                players[1].onBackPressed();
                step(300);
            }
        }
        serverStartsTeamGame(uids, names, rooms);
        // game g1 waits for its players (status 1): every lobby shows the four-player search screen
        for (MainActivity player : players) {
            Fragment waiting = board(player);
            assertTrue(waiting instanceof QuickMatchFragment);
            assertEquals(View.VISIBLE, waiting.getView().findViewById(R.id.opponent_3_parent).getVisibility());
        }
        // the game runs (status 2)
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").child("s").setValue(2);
        step(300);
        // all four boards hold the same four seats, each player on its own seat beside its partner
        for (int i = 0; i < 4; i++) {
            OnlineMatchController controller = (OnlineMatchController) field(
                    players[i].getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"), "gameController");
            for (int seat = 0; seat < 4; seat++) {
                assertEquals(uids[seat], controller.getPlayerName("p" + (seat + 1)));
            }
            Fragment b = board(players[i]);
            assertTrue(b instanceof GameFragment2);
            PlayerTurn engine = (PlayerTurn) field(b, "gameEngine");
            assertEquals(4, engine.getPlayerCount());
            assertEquals("p" + (i + 1), engine.getPlayerKey());
            assertEquals("p" + ((i + 2) % 4 + 1), engine.getPartnerKey());
        }
        // p1 rolls on its board; the three other boards show the same roll
        board(players[0]).getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
        step(3000);
        String[] roll = read(FirebaseDatabase.getInstance().getReference().child("G").child("g1").child("D"), String.class).split("~");
        for (int i = 1; i < 4; i++) {
            assertEquals(Integer.parseInt(roll[0]), ((PlayerTurn) field(board(players[i]), "gameEngine")).getCurrentRoll());
        }
    }
}
