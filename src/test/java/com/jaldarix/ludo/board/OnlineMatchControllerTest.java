/*
 * Creates two anonymously signed-in Firebase app instances and two OnlineMatchController objects
 * on separate blank activities. Both controllers use the same main and matching database
 * references. Every BoardView callback either controller makes is recorded as a string in one
 * shared list. Tests drive the controllers, flush the main looper with idle() so that database
 * listeners fire, and then check stored nodes through read() and the recorded calls through
 * called(). createAndJoin and serverStartsGame must run in that order after setUp, because the
 * game node refers to both players' uids.
 */
package com.jaldarix.ludo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.game.Details;
import com.jaldarix.ludo.game.PlayerSet;
import com.jaldarix.ludo.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Two players of one private room, each with its own controller, sharing the database stand-in:
 * room creation and join by id, then the match the server starts (played here by the test, as the
 * matchmaking server is not part of the app): rolls and moves reach the other player, the turn
 * passes, chat / animoji / gifts arrive, a turn that times out is skipped, a player who leaves is
 * seen by the other.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchControllerTest {

    /**
     * Holds entries such as "B:onDiceReceived 6~1" from both recorders. Tests clear it between
     * phases, so called() only sees calls made after that point.
     */
    private final List<String> calls = new ArrayList<>();
    private DatabaseReference main;
    private DatabaseReference matching;
    private FirebaseAuth authA;
    private FirebaseAuth authB;
    private OnlineMatchController a;
    private OnlineMatchController b;

    /**
     * Runs every task queued on the main looper; the listener callbacks these tests wait for are
     * delivered through it.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A dynamic proxy implements BoardView. Each call is recorded as "who:method" followed by its
     * arguments, and a BoardRecord argument is shortened to u, c and e. For example, A's
     * onBoardUpdate with u=p1, c=1, e=77 is recorded as "A:onBoardUpdate u=p1,c=1,e=77".
     */
    private BoardView recorder(final String who) {
        return (BoardView) Proxy.newProxyInstance(BoardView.class.getClassLoader(), new Class[]{BoardView.class},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(who).append(':').append(method.getName());
                    if (args != null) {
                        for (Object arg : args) {
                            call.append(' ').append(arg instanceof BoardRecord ? "u=" + ((BoardRecord) arg).getU()
                                    + ",c=" + ((BoardRecord) arg).getC() + ",e=" + ((BoardRecord) arg).getE() : arg);
                        }
                    }
                    calls.add(call.toString());
                    // A primitive return type needs a non-null value, because a null returned from
                    // the proxy would fail on unboxing. So int returns 0, boolean returns false,
                    // and every other type returns null.
                    return method.getReturnType() == int.class ? (Object) 0
                            : method.getReturnType() == boolean.class ? (Object) false : null;
                });
    }

    /**
     * Matches by prefix, so "B:onBoardUpdate u=p1,c=1" is found whatever the e field and any later
     * arguments are.
     */
    private boolean called(String prefix) {
        for (String call : calls) {
            if (call.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Registers a one-shot listener and flushes the looper so it fires, then returns the first
     * value. If the read is cancelled, the list stays empty and get(0) throws, which fails the
     * test.
     */
    private <T> T read(DatabaseReference ref, final Class<T> type) {
        final List<T> value = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.add(snapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get(0);
    }

    /**
     * AppPreferences holds a single current profile, so this must be called right before each
     * player's own action. The profile gets 100000 coins.
     */
    private static void profile(String name) {
        AppPreferences.getInstance().setUserData(new PlayerProfile(name, "IN"));
        Account account = new Account();
        account.setCoins(100000);
        AppPreferences.getInstance().setUserStats(account);
    }

    @Before
    public void twoPlayers() {
        com.facebook.FacebookSdk.sdkInitialize(RuntimeEnvironment.application);
        authA = FirebaseAuth.getInstance();
        authA.signInAnonymously();
        // A second, named FirebaseApp gives a separate FirebaseAuth, so the two anonymous sign-ins
        // produce two different uids.
        FirebaseApp second = FirebaseApp.initializeApp(RuntimeEnvironment.application,
                new FirebaseOptions.Builder().setApplicationId("player2").build(), "player2");
        authB = FirebaseAuth.getInstance(second);
        authB.signInAnonymously();
        // Lets both sign-ins complete, so getCurrentUser() is non-null when the tests later read
        // the uids.
        idle();
        main = FirebaseDatabase.getInstance().getReference();
        matching = FirebaseDatabase.getInstance(RuntimeEnvironment.application.getString(R.string.realTimeDbMatchingInstance)).getReference();
        Activity screenA = Robolectric.buildActivity(Activity.class).setup().get();
        Activity screenB = Robolectric.buildActivity(Activity.class).setup().get();
        // Each controller gets its own activity and auth but shares main and matching, which is
        // how A's writes reach B's listeners.
        a = new OnlineMatchController(screenA, main, authA, matching, null);
        a.setCallback(recorder("A"));
        b = new OnlineMatchController(screenB, main, authB, matching, null);
        b.setCallback(recorder("B"));
    }

    /** A creates a private room, B joins it by the id A was given; returns that id. */
    private String createAndJoin() {
        profile("Alice");
        a.createPrivateRoom(1);
        idle();
        // The room key is assigned during createPrivateRoom, and the recorded onRoomCreated call
        // must carry that same key.
        String roomId = a.getRoomKey();
        assertTrue(called("A:onRoomCreated " + roomId));
        profile("Bob");
        // B is given A's key before it joins, and joinPrivateRoom receives the same id.
        b.setRoomKey(roomId);
        b.joinPrivateRoom(roomId);
        idle();
        return roomId;
    }

    /** The server's part: the started room becomes game g1, p1 = A to move first, each player told its seat. */
    private void serverStartsGame() {
        Map<String, Object> seat = new HashMap<>();
        seat.put("s", 1);
        Map<String, Object> seats = new HashMap<>();
        seats.put("p1", seat);
        // p2 gets a copy of the seat map, so the two seats are separate map objects with the same
        // contents.
        seats.put("p2", new HashMap<>(seat));
        Map<String, Object> overview = new HashMap<>();
        overview.put("P", seats);
        overview.put("u1", authA.getCurrentUser().getUid());
        overview.put("u2", authB.getCurrentUser().getUid());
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
            // Tokens e..h get 77 + i, which is 77..80, and tokens i..l get 85 + i - 4, which is
            // 85..88. For example, index 4 (token i) gives 85 and index 7 (token l) gives 88.
            move.put(tokens[i], i < 4 ? 77 + i : 85 + i - 4);
        }
        Map<String, Object> game = new HashMap<>();
        game.put("O", overview);
        game.put("M", move);
        game.put("s", 2);
        // The whole game tree is written under G/g1 before any player's status points at g1.
        main.child("G").child("g1").setValue(game);
        idle();
        // Writes a status for each player under ps/<uid>, naming g1 and the player's seat key in
        // "w". The looper is flushed after each write, so A's status is handled before B's.
        for (String[] player : new String[][]{{authA.getCurrentUser().getUid(), "p1"}, {authB.getCurrentUser().getUid(), "p2"}}) {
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

    @Test
    public void privateRoomIsJoinedByIdAndRollsAndMovesReachTheOtherPlayer() {
        String roomId = createAndJoin();
        // The room is read back from R/<roomId> to confirm that both uids and B's name were stored
        // by the create and join.
        Details room = read(matching.child("R").child(roomId), Details.class);
        assertEquals(authA.getCurrentUser().getUid(), room.getP1());
        assertEquals(authB.getCurrentUser().getUid(), room.getP2());
        assertEquals("Bob", room.getP2n());
        assertTrue(called("B:onRoomJoined " + roomId));
        assertTrue(called("A:onRoomUpdated"));

        a.startPrivateRoom();
        idle();
        // After startPrivateRoom the room's s field reads 2.
        assertEquals(2, read(matching.child("R").child(roomId), Details.class).getS());
        serverStartsGame();
        // Both controllers report the first board, with p1 to move and counter 1.
        assertTrue(called("A:onBoardUpdate u=p1,c=1"));
        assertTrue(called("B:onBoardUpdate u=p1,c=1"));

        calls.clear();
        b.sendDice(3, 1); // not B's turn: nothing is sent
        a.sendDice(6, 1);
        idle();
        // The dice node stores both sendDice arguments joined by "~"; B's rejected call left
        // nothing behind.
        assertEquals("6~1", read(main.child("G").child("g1").child("D"), String.class));
        assertTrue(called("B:onDiceReceived 6~1"));

        BoardRecord moved = new BoardRecord();
        moved.setC(1);
        moved.setU("p1");
        moved.setM("1,77,1,1,0");
        // Token e moves from base field 77 to field 1, and every other token stays where
        // serverStartsGame placed it.
        int[] fields = {1, 78, 79, 80, 85, 86, 87, 88};
        moved.setE(fields[0]); moved.setF(fields[1]); moved.setG(fields[2]); moved.setH(fields[3]);
        moved.setI(fields[4]); moved.setJ(fields[5]); moved.setK(fields[6]); moved.setL(fields[7]);
        calls.clear();
        a.sendMove(moved, false, false, 6, "p1");
        idle();
        BoardRecord now = read(main.child("G").child("g1").child("M"), BoardRecord.class);
        // After p1's move the stored record names p2 and the counter has gone from 1 to 2, which
        // is how B sees that the turn has passed.
        assertEquals("p2", now.getU());
        assertEquals(2, now.getC());
        assertEquals(Integer.valueOf(1), now.getE());
        assertTrue(called("B:onBoardUpdate u=p2,c=2,e=1"));

        calls.clear();
        a.sendChat("hello");
        a.sendAnimoji("laugh");
        a.sendGift("rose~p2");
        a.sendBdChat("dialogue1");
        idle();
        // in-game chat, animoji, gifts and dialogues of p1 (slot m1 / p1) reach the other player
        assertTrue(called("B:onChatReceived hello m1"));
        assertTrue(called("B:onAnimojiReceived laugh m1"));
        // Unlike the other three messages, the gift is reported with the sender's seat key p1.
        assertTrue(called("B:onGiftReceived rose~p2 p1"));
        assertTrue(called("B:onBdChatReceived dialogue1 m1"));

        // once B's game listeners are removed, gifts no longer reach it
        calls.clear();
        b.removeGameListeners();
        a.sendGift("ring~p2");
        idle();
        assertFalse(called("B:onGiftReceived"));
    }

    @Test
    public void aTurnThatTimesOutIsSkippedAndALeavingPlayerIsSeen() {
        createAndJoin();
        a.startPrivateRoom();
        idle();
        serverStartsGame();
        calls.clear();

        // p1 lets the 15 s turn window pass without rolling.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
        BoardRecord skipped = read(main.child("G").child("g1").child("M"), BoardRecord.class);
        // The stored move after the timeout has c = -2 and tc = 1, and both controllers report
        // onTurnSkipped with these two values.
        assertEquals(-2, skipped.getC());
        assertEquals(1, skipped.getTc());
        assertTrue(called("A:onTurnSkipped -2 1"));
        assertTrue(called("B:onTurnSkipped -2 1"));

        calls.clear();
        b.exitMatch(main);
        idle();
        PlayerSet players = read(main.child("G").child("g1").child("O").child("P"), PlayerSet.class);
        // After B exits, B's seat entry under O/P has s = 3, and A's listener reports
        // onPlayersChanged.
        assertEquals(3, players.getP2().getS());
        assertTrue(called("A:onPlayersChanged"));
    }

    @Test
    public void teamUpRoomIsCreatedAndJoinedById() {
        profile("Alice");
        a.createTournamentRoom(1);
        idle();
        String roomId = a.getRoomKey();
        assertTrue(called("A:onTournamentRoomCreated " + roomId));
        // Tournament rooms are stored under T rather than R, and the new room's n field reads 4.
        Details room = read(matching.child("T").child(roomId), Details.class);
        assertEquals(authA.getCurrentUser().getUid(), room.getP1());
        assertEquals(4, room.getN());

        profile("Bob");
        b.setRoomKey(roomId);
        b.joinTournamentRoom(roomId);
        idle();
        assertTrue(called("B:onTournamentRoomJoined " + roomId));
        room = read(matching.child("T").child(roomId), Details.class);
        // The join stores B's uid and name as the room's second player.
        assertEquals(authB.getCurrentUser().getUid(), room.getP2());
        assertEquals("Bob", room.getP2n());
    }
}
