package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import android.app.Dialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.dialog.HostDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.board.PlayerTurn;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import com.google.firebase.database.ServerValue;

/**
 * Online play from the program's start: two MainActivity instances in one process are two players
 * sharing the database stand-in. Player A creates a private room on the challenge screen, player B
 * joins it by the room id A was shown, A starts the room, and (the server's part played by the test)
 * the game both boards then get carries A's dice roll to B.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        // Not the first launch (that one opens the tutorial game), started from the launcher's "play offline"
        // shortcut (offLineAction), whose colour selector is left for the challenge screen as Home would.
        AppPreferences.getInstance().setLaunchedBefore(RuntimeEnvironment.application, true);
        AppPreferences.getInstance().setGreedyAds("0"); // remote-config value ColorSelectorFragment reads
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName())
                .putExtra("offLineAction", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server's part: the started room becomes game g1, p1 = A to move first, each player told its seat. */
    private static void serverStartsGame(String uidA, String uidB) {
        Map<String, Object> seat = new HashMap<>();
        seat.put("s", 1);
        Map<String, Object> seats = new HashMap<>();
        seats.put("p1", seat);
        seats.put("p2", new HashMap<>(seat));
        Map<String, Object> overview = new HashMap<>();
        overview.put("P", seats);
        overview.put("u1", uidA);
        overview.put("u2", uidB);
        overview.put("c", 0);
        Map<String, Object> stats = new HashMap<>();
        stats.put("b", 1);
        stats.put("n1", "Alice");
        stats.put("n2", "Bob");
        overview.put("u", stats);
        Map<String, Object> move = new HashMap<>();
        move.put("c", 1);
        move.put("u", "p1");
        move.put("t", ServerValue.TIMESTAMP);
        String[] tokens = {"e", "f", "g", "h", "i", "j", "k", "l"};
        for (int i = 0; i < tokens.length; i++) {
            move.put(tokens[i], i < 4 ? 77 + i : 85 + i - 4);
        }
        Map<String, Object> game = new HashMap<>();
        game.put("O", overview);
        game.put("M", move);
        game.put("s", 2);
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").setValue(game);
        idle();
        DatabaseReference matching = FirebaseDatabase.getInstance(
                RuntimeEnvironment.application.getString(R.string.realTimeDbMatchingInstance)).getReference();
        for (String[] player : new String[][]{{uidA, "p1"}, {uidB, "p2"}}) {
            Map<String, Object> status = new HashMap<>();
            status.put("id", "g1");
            status.put("s", 1);
            status.put("w", player[1]);
            status.put("g", 1);
            status.put("p", 2);
            matching.child("ps").child(player[0]).setValue(status);
            idle();
        }
    }

    private static void setAuth(MainActivity activity, FirebaseAuth auth) {
        try {
            java.lang.reflect.Field field = BaseLudoActivity.class.getDeclaredField("auth");
            field.setAccessible(true);
            field.set(activity, auth);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void signIn(String name, String uid) {
        // The Facebook SDK initializes itself through its content provider in the app; Robolectric doesn't run providers.
        com.facebook.FacebookSdk.sdkInitialize(org.robolectric.RuntimeEnvironment.application);
        FirebaseAuth.setCurrentUserForTest(uid);
        profile(name);
    }

    private static void profile(String name) {
        AppPreferences.getInstance().setUserData(new PlayerProfile(name, "IN"));
        Account stats = new Account();
        stats.setCoins(100000);
        AppPreferences.getInstance().setUserStats(stats);
    }

    private static Fragment openChallenge(MainActivity activity) {
        // Home's "play with friends" (HomeFragment.openLobby with challengeRoom) opens screen 13 with this data.
        FragmentNavigator.getInstance().showScreen(activity, 13, true, "challengeModeScreen",
                "{\"lobbyName\":\"lobby4\",\"challenge_mode\":true,\"audio_state\":0,\"gold_Room\":false}");
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment challenge = activity.getSupportFragmentManager().findFragmentByTag("challengeModeScreen");
        assertNotNull(challenge);
        return challenge;
    }

    private static List<DataSnapshot> rooms(MainActivity activity) {
        final List<DataSnapshot> found = new ArrayList<>();
        DatabaseReference r = FirebaseDatabase.getInstance(activity.getString(R.string.realTimeDbMatchingInstance))
                .getReference().child("R");
        r.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    found.add(child);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return found;
    }

    @Test
    public void privateRoomCreatedByOneIsJoinedByIdByTheOtherAndRollsReachIt() {
        signIn("Alice", "playerAliceUid000000000000001");
        String uidA = FirebaseAuth.getInstance().getCurrentUser().getUid();
        MainActivity a = launch();
        Fragment challengeA = openChallenge(a);
        challengeA.getView().findViewById(R.id.createRoom_challengeFragment).performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));

        List<DataSnapshot> created = rooms(a);
        assertEquals(1, created.size());
        String roomId = created.get(0).getKey();
        Details room = created.get(0).getValue(Details.class);
        assertEquals(uidA, room.getP1());
        assertEquals(uidA, room.getC());
        assertEquals(0, room.getS());

        // Player B: the second activity of the process, another signed-in user (its own FirebaseAuth, given
        // to the activity the way BaseLudoActivity.onCreate gives it the default one).
        profile("Bob");
        FirebaseApp second = FirebaseApp.initializeApp(RuntimeEnvironment.application,
                new FirebaseOptions.Builder().setApplicationId("player2").build(), "player2");
        FirebaseAuth authB = FirebaseAuth.getInstance(second);
        authB.signInAnonymously();
        idle();
        String uidB = authB.getCurrentUser().getUid();
        assertTrue(!uidA.equals(uidB));
        MainActivity b = launch();
        setAuth(b, authB);
        Fragment challengeB = openChallenge(b);
        ((EditText) challengeB.getView().findViewById(R.id.enterRoomId_challengeFragment)).setText(roomId);
        challengeB.getView().findViewById(R.id.joinRoom_challengeFragment).performClick();
        idle();

        List<DataSnapshot> after = rooms(b);
        assertEquals(1, after.size());
        Details joined = after.get(0).getValue(Details.class);
        assertEquals(uidA, joined.getP1());
        assertEquals(uidB, joined.getP2());
        assertEquals("Bob", joined.getP2n());
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));

        // The host starts the room from its host dialog; the room goes to state 2 for the matchmaking server.
        HostDialog host = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof HostDialog && dialog.isShowing()) {
                host = (HostDialog) dialog;
            }
        }
        assertNotNull(host);
        host.findViewById(R.id.startGame_hostDialog).performClick();
        idle();
        assertEquals(2, rooms(a).get(0).getValue(Details.class).getS());

        // Both players' boards are up in their multiplayer screens, waiting for the matchmaking server
        // (not part of the app; played here as in board/OnlineMatchControllerTest) to start the game.
        Fragment boardA = a.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        Fragment boardB = b.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(boardA instanceof GameFragment2);
        assertTrue(boardB instanceof GameFragment2);
        serverStartsGame(uidA, uidB);
        // Both boards got the first state; A (p1, bottom left on its own board) rolls from its dice.
        assertNotNull(field(boardA, "gameEngine"));
        assertNotNull(field(boardB, "gameEngine"));
        // Connected (the database's .info/connected), so the board takes dice taps and token touches.
        assertEquals(true, field(boardA, "isActive"));
        boardA.getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
        idle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        DatabaseReference g1 = FirebaseDatabase.getInstance().getReference().child("G").child("g1");
        final List<Object> dice = new ArrayList<>();
        g1.child("D").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                dice.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // A's roll is written as "roll~turn count" and B's board shows the same roll.
        assertEquals(1, dice.size());
        String[] roll = String.valueOf(dice.get(0)).split("~");
        assertEquals("1", roll[1]);
        assertEquals(Integer.parseInt(roll[0]), ((PlayerTurn) field(boardB, "gameEngine")).getCurrentRoll());
    }
}
