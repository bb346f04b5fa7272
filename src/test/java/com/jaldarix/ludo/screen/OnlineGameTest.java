package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import com.google.firebase.database.ServerValue;

/**
 * Online play from the program's start: two MainActivity instances in one process are two players
 * sharing the database stand-in. Player A creates a private room on the challenge screen, player B
 * joins it by the room id A was shown, A starts the room, and the matchmaking server's part (not in the
 * app) is played by the test through the database. Then: rolls and a token move of A reach B's board and
 * the game ends with the winner on both game-over screens; chat, emoji, animoji and gifts reach the
 * other screen; a turn left to time out passes on and a player who leaves is shown as left; voice-chat
 * signalling connects both players through the WebRTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    private static boolean voiceRoom; // the server's voice-chat flag of the room (O/c)
    private static OnlineGameTest twoProcesses; // set by the voice test: runs each task as its player's process

    private static void idle() {
        if (twoProcesses != null) {
            twoProcesses.runAsTwoProcesses(0);
        } else {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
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

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server's part: the started room becomes game g1, p1 = A to move first, each player told its seat. */
    private static void serverStartsGame(String uidA, String uidB, int... fields) {
        Map<String, Object> seat = new HashMap<>();
        seat.put("s", 1);
        Map<String, Object> seats = new HashMap<>();
        seats.put("p1", seat);
        seats.put("p2", new HashMap<>(seat));
        Map<String, Object> overview = new HashMap<>();
        overview.put("P", seats);
        overview.put("u1", uidA);
        overview.put("u2", uidB);
        overview.put("c", voiceRoom ? 1 : 0);
        Map<String, Object> stats = new HashMap<>();
        stats.put("b", 1);
        stats.put("c", 2);
        stats.put("cl1", 0); // seat colours: p1 and p2 face each other
        stats.put("cl2", 2);
        stats.put("n1", "Alice");
        stats.put("n2", "Bob");
        overview.put("u", stats);
        Map<String, Object> move = new HashMap<>();
        move.put("c", 1);
        move.put("u", "p1");
        move.put("t", ServerValue.TIMESTAMP);
        String[] tokens = {"e", "f", "g", "h", "i", "j", "k", "l"};
        for (int i = 0; i < tokens.length; i++) {
            move.put(tokens[i], fields.length > 0 ? fields[i] : i < 4 ? 77 + i : 85 + i - 4);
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
            status.put("n1", "Alice");
            status.put("n2", "Bob");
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

    private MainActivity a;
    private MainActivity b;
    private Fragment boardA;
    private Fragment boardB;
    private String uidA;
    private String uidB;

    /** A creates a private room, B joins it by id, A starts it from its host dialog; the server starts the game. */
    private void startPrivateGame(int... fields) {
        signIn("Alice", "playerAliceUid000000000000001");
        uidA = FirebaseAuth.getInstance().getCurrentUser().getUid();
        a = launch();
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
        uidB = authB.getCurrentUser().getUid();
        assertTrue(!uidA.equals(uidB));
        b = launch();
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
        HostDialog host = com.jaldarix.ludo.dialog.DialogsTest.shown(HostDialog.class);
        assertNotNull(host);
        host.findViewById(R.id.startGame_hostDialog).performClick();
        idle();
        assertEquals(2, rooms(a).get(0).getValue(Details.class).getS());

        // Both players' boards are up in their multiplayer screens, waiting for the matchmaking server
        // (not part of the app; played here as in board/OnlineMatchControllerTest) to start the game.
        boardA = a.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        boardB = b.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        assertTrue(boardA instanceof GameFragment2);
        assertTrue(boardB instanceof GameFragment2);
        serverStartsGame(uidA, uidB, fields);
        // Both boards got the first state; A (p1, bottom left on its own board) rolls from its dice.
        assertNotNull(field(boardA, "gameEngine"));
        assertNotNull(field(boardB, "gameEngine"));
        // Connected (the database's .info/connected), so the board takes dice taps and token touches.
        assertEquals(true, field(boardA, "isActive"));
    }

    private static Object read(String path) {
        final List<Object> value = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get(0);
    }

    private static java.lang.reflect.Field gameIdField() throws ReflectiveOperationException {
        java.lang.reflect.Field f = com.jaldarix.ludo.board.OnlineMatchController.class.getDeclaredField("gameId");
        f.setAccessible(true);
        return f;
    }

    private static Object staticGameId() {
        try { return gameIdField().get(null); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static void setStaticGameId(String id) {
        try { gameIdField().set(null, id); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup && v.getVisibility() == android.view.View.VISIBLE) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void idleSeconds(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    private void rollA() {
        boardA.getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
        idleSeconds(3);
    }

    /** Touches p1's token (1..4) where A's board draws it. */
    private void touchTokenA(int token) {
        PlayerTurn engine = (PlayerTurn) field(boardA, "gameEngine");
        for (com.jaldarix.ludo.board.BoardState t : engine.getTokens()) {
            if (t.getWidth() == token && t.getHeight() == engine.getStartField()) {
                android.view.View board = (android.view.View) field(boardA, "boardView2");
                board.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                        t.getBounds().exactCenterX(), t.getBounds().exactCenterY(), 0));
            }
        }
        idleSeconds(3);
    }

    /** On a phone screen every token view shows whole and on the board picture, and the column of seats and panels covers no part of the board. */
    private static void assertTokensShowOnTheBoard(Fragment board) {
        android.graphics.Rect picture = new android.graphics.Rect(), area = new android.graphics.Rect(), column = new android.graphics.Rect(), token = new android.graphics.Rect();
        board.getView().findViewById(R.id.gameBoardImageView_game).getGlobalVisibleRect(picture);
        board.getView().findViewById(R.id.gameBoard).getGlobalVisibleRect(area);
        ((android.view.View) board.getView().findViewById(R.id.topRightInfoParent_game).getParent()).getGlobalVisibleRect(column);
        assertTrue(area + " covered by " + column, !android.graphics.Rect.intersects(area, column));
        android.view.ViewGroup tokens = board.getView().findViewById(R.id.drawingArea_token);
        assertEquals(8, tokens.getChildCount());
        for (int i = 0; i < tokens.getChildCount(); i++) {
            android.view.View t = tokens.getChildAt(i);
            boolean whole = t.getGlobalVisibleRect(token) && token.width() == t.getWidth() && token.height() == t.getHeight();
            assertTrue("token " + i + " " + token + " on " + picture, whole && picture.contains(token.centerX(), token.centerY()));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone screen
    public void privateRoomRollsAndMovesReachTheOtherBoardAndTheGameEndsWithTheWinnerOnBoth() {
        AppPreferences.getInstance().setTestDice(true); // the app's own test dice: every roll is a six
        // Near the end (as the server would have it after many turns): p1 (A) has tokens on 45 and 51 and
        // two home (57); p2 (B) is still in base.
        startPrivateGame(45, 51, 57, 57, 85, 86, 87, 88);
        PlayerTurn seenByB = (PlayerTurn) field(boardB, "gameEngine");
        rollA();
        assertEquals("6~1", read("G/g1/D")); // roll ~ turn
        assertEquals(6, seenByB.getCurrentRoll());
        // Two tokens can move: A taps the one on 51, which goes home (57); B's board shows it there.
        touchTokenA(2);
        assertEquals(Integer.valueOf(57), seenByB.getCurrentState().getF());
        assertEquals("p1", seenByB.getCurrentState().getU()); // home gives another roll
        assertTokensShowOnTheBoard(boardA);
        assertTokensShowOnTheBoard(boardB);
        // The last token (45) needs two sixes: each is the only move, made by A's board itself.
        rollA();
        assertEquals(Integer.valueOf(51), seenByB.getCurrentState().getE());
        rollA();
        // A's board found all four tokens home: the turn ends for good and p1 is marked finished (4).
        assertEquals("", read("G/g1/M/u"));
        assertEquals(4L, read("G/g1/O/P/p1/s"));
        assertEquals(1L, read("G/g1/O/P/p2/s"));

        // The server's part: ranks the seats the app marked finished and closes the game (s = 4).
        Map<String, Object> result = new HashMap<>();
        result.put("O/W/w1", "p1");
        result.put("O/W/w2", "p2");
        result.put("O/W/c1", 2);
        result.put("s", 4);
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").updateChildren(result);
        // OnlineMatchController keeps the running game's id in a static field (one game per app process);
        // the two players share this process here, so the id the first finished screen releases is given
        // back for the other one, as its own process would still hold it.
        org.robolectric.shadows.ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (staticGameId() == null) {
                setStaticGameId("g1");
            }
        }
        idleSeconds(3);
        Fragment overA = a.getSupportFragmentManager().findFragmentByTag("gameOverScreen");
        Fragment overB = b.getSupportFragmentManager().findFragmentByTag("gameOverScreen");
        assertNotNull(overA);
        assertNotNull(overB);
        assertEquals(true, field(overA, "isCurrentPlayerWinner"));
        assertEquals(false, field(overB, "isCurrentPlayerWinner"));
        assertEquals(a.getString(R.string.you), ((android.widget.TextView) field(overA, "winnerNameText")).getText().toString());
        assertEquals("Alice", ((android.widget.TextView) field(overB, "winnerNameText")).getText().toString());

        // On the result screen A sends a quick message from its chat menu; B's screen shows it in A's callout.
        overA.getView().findViewById(R.id.sendEmojiBg).performClick();
        idle();
        Dialog menu = com.jaldarix.ludo.dialog.DialogsTest.shown(com.jaldarix.ludo.dialog.ChatMenuDialog.class);
        assertNotNull(menu);
        android.view.ViewGroup grid = menu.findViewById(R.id.messageGrid_gameOver);
        int size = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY);
        grid.measure(size, size);
        grid.layout(0, 0, 1000, 1000);
        String message = texts(grid.getChildAt(0)).replace("|", "");
        grid.getChildAt(0).performClick();
        idle();
        Dialog callout = (Dialog) field(overB, "p1CalloutDialog");
        assertTrue(callout.isShowing());
        assertEquals(message, ((android.widget.TextView) callout.findViewById(R.id.textMessage)).getText().toString());
    }

    /** The child at position of one of the board's grids (chat menu, emoji, animoji, gifts), laid out. */
    private static android.view.View item(Fragment board, int gridId, int position) {
        android.view.View grid = board.getView().findViewById(gridId);
        int size = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY);
        grid.measure(size, size);
        grid.layout(0, 0, 1000, 1000);
        return ((android.view.ViewGroup) grid).getChildAt(position);
    }

    private static android.view.View viewOf(Fragment board, int id) {
        return board.getView().findViewById(id);
    }

    @Test
    public void chatEmojiAnimojiAndGiftsReachTheOtherScreen() {
        // The gifts on offer and their prices come with the server's game constants (stored as the app does).
        AppPreferences.getInstance().setGiftData("[{\"id\":\"c6\",\"cost\":10}]");
        startPrivateGame();
        // On B's board (turned for p2) A (p1) sits top right; A's chat bubble there shows what A sends.
        android.widget.TextView bubbleText = (android.widget.TextView) viewOf(boardB, R.id.textMessage_topRight);

        // A quick chat message from A's chat menu.
        viewOf(boardA, R.id.chatMenuIcon_game).performClick();
        idle();
        android.view.View hello = item(boardA, R.id.messageGrid_game, 0);
        String message = texts(hello).replace("|", "");
        hello.performClick();
        idleSeconds(1);
        assertEquals(message, bubbleText.getText().toString());
        assertEquals(android.view.View.VISIBLE, bubbleText.getVisibility());

        // A typed message in the private chat panel.
        viewOf(boardA, R.id.privateChatMenuIcon_game).performClick();
        idle();
        ((EditText) viewOf(boardA, R.id.messageField_game)).setText("see you at home");
        viewOf(boardA, R.id.pmSend_game).performClick();
        idle();
        assertTrue(texts(item(boardB, R.id.privateMessageList_game, 0)).contains("see you at home"));

        // An emoji: B shows the emoji image in A's bubble instead of text.
        viewOf(boardA, R.id.chatMenuIcon_game).performClick();
        idle();
        item(boardA, R.id.emojiGrid_game, 0).performClick();
        idleSeconds(1);
        assertEquals(android.view.View.VISIBLE, viewOf(boardB, R.id.emojiMessage_topRight).getVisibility());
        assertEquals(android.view.View.GONE, bubbleText.getVisibility());

        // An animoji (the second, tears): A's picture on B's board shakes while the tears play over it.
        android.view.View pictureOfA = viewOf(boardB, R.id.playerDpParent_topRight);
        assertTrue(Shadows.shadowOf(pictureOfA).getAnimations().isEmpty());
        viewOf(boardA, R.id.chatMenuIcon_game).performClick();
        idle();
        item(boardA, R.id.animojiGrid_game, 1).performClick();
        idle();
        assertTrue(Shadows.shadowOf(pictureOfA).getAnimations().get(0) instanceof android.view.animation.ScaleAnimation);
        assertEquals(android.view.View.VISIBLE, viewOf(boardB, R.id.dpAnimationView_topRight).getVisibility());

        // A gift from A to B: A taps B's gift icon (top right on A's board), then a gift; B's board shows it
        // on B's own seat.
        android.view.View giftOnB = viewOf(boardB, R.id.giftView_bottomLeft);
        assertEquals("p2", giftOnB.getTag());
        assertNull(giftOnB.getBackground());
        viewOf(boardA, R.id.gift_topRight).performClick();
        idle();
        item(boardA, R.id.giftsGrid, 0).performClick();
        idle();
        assertNotNull(giftOnB.getBackground());
        assertNull(viewOf(boardB, R.id.giftView_topRight).getBackground());
    }

    private static boolean showsText(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        if (v instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aTurnLeftToTimeOutPassesOnAndALeavingPlayerIsShownAsLeft() {
        startPrivateGame();
        PlayerTurn seenByA = (PlayerTurn) field(boardA, "gameEngine");
        // A lets its turn run out: the app marks turn 1 of p1 as skipped (c = -2) and both boards take it.
        idleSeconds(40);
        assertEquals(-2L, read("G/g1/M/c"));
        assertEquals(1L, read("G/g1/M/tc"));
        assertEquals("p1", read("G/g1/M/a"));
        assertEquals(1, field(boardA, "currentPlayer2")); // both boards hold the skipped turn
        assertEquals(1, field(boardB, "currentPlayer2"));
        // The server's part: the turn goes to the next seat (p2, turn 2); B can roll now and A sees the roll.
        Map<String, Object> next = new HashMap<>();
        next.put("c", 2);
        next.put("u", "p2");
        next.put("t", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").child("M").updateChildren(next);
        idle();
        boardB.getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
        idleSeconds(2);
        String[] roll = String.valueOf(read("G/g1/D")).split("~");
        assertEquals("2", roll[1]);
        assertEquals(Integer.parseInt(roll[0]), seenByA.getCurrentRoll());

        // B leaves with the back key and confirms: its seat is marked left (3), B is off the game, and
        // A's board labels B's seat as left.
        assertTrue(!showsText(boardA.getView(), a.getString(R.string.left)));
        b.onBackPressed();
        idle();
        Dialog exit = com.jaldarix.ludo.dialog.DialogsTest.shown(com.jaldarix.ludo.dialog.GameExitDialog.class);
        assertNotNull(exit);
        exit.findViewById(R.id.yes_exitDialog).performClick();
        idleSeconds(2);
        assertEquals(3L, read("G/g1/O/P/p2/s"));
        assertEquals(1L, read("G/g1/O/P/p1/s"));
        assertNull(b.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"));
        assertTrue(showsText(boardA.getView(), a.getString(R.string.left)));
    }

    // ---- Voice chat: two app processes in one ----
    // signalling/SignallingClient is one object per app process (a static instance), as the board's game
    // id is; with both players in this process, each main-looper task is run with the SignallingClient of
    // the player whose objects the task belongs to (found by following the task's fields).

    private final Object[] signalling = new Object[2];
    private int runningAs = -1;

    private static java.lang.reflect.Field signallingInstance() throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName("com.jaldarix.ludo.signalling.SignallingClient").getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    private Object controllerOf(MainActivity activity) {
        Fragment host = activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen");
        return host == null ? null : field(host, "gameController");
    }

    /** The player (0 = A, 1 = B) the object belongs to, or -1. */
    private int playerOf(Object o) {
        for (int p = 0; p < 2; p++) {
            MainActivity activity = p == 0 ? a : b;
            Object controller = controllerOf(activity);
            if (o == signalling[p] || (controller != null && (o == controller || o == field(controller, "callClient")))
                    || (activity != null && o == activity.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen"))) {
                return p;
            }
        }
        return -1;
    }

    private int ownerOf(Object o, int depth) throws IllegalAccessException {
        if (o == null || depth > 4) {
            return -1;
        }
        int p = playerOf(o);
        if (p >= 0) {
            return p;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                Object v = f.get(o);
                String n = v == null ? "" : v.getClass().getName();
                if (n.startsWith("com.jaldarix.") || n.startsWith("org.webrtc.") || n.endsWith("Repo$Registration")) {
                    p = ownerOf(v, depth + 1);
                    if (p >= 0) {
                        return p;
                    }
                }
            }
        }
        return -1;
    }

    private void switchTo(int owner) {
        try {
            if (runningAs >= 0) {
                signalling[runningAs] = signallingInstance().get(null);
            }
            signallingInstance().set(null, signalling[owner]);
            runningAs = owner;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper's tasks due within seconds from now, each as its player's process. */
    private void runAsTwoProcesses(int seconds) {
        try {
            org.robolectric.shadows.ShadowPausedLooper looper = (org.robolectric.shadows.ShadowPausedLooper) Shadows.shadowOf(Looper.getMainLooper());
            java.lang.reflect.Field head = android.os.MessageQueue.class.getDeclaredField("mMessages");
            head.setAccessible(true);
            long end = android.os.SystemClock.uptimeMillis() + seconds * 1000L;
            while (true) {
                android.os.Message next = (android.os.Message) head.get(Looper.getMainLooper().getQueue());
                // Each drawing frame moves the clock on, so while an animation repeats without end (the mic
                // pulses) frames are always due; they are run only up to a second past end.
                boolean frame = next != null && next.getTarget() != null
                        && next.getTarget().getClass().getName().equals("android.view.Choreographer$FrameHandler");
                if (next == null || next.getWhen() > (frame ? end + 1000 : Math.max(end, android.os.SystemClock.uptimeMillis()))) {
                    break;
                }
                int owner = next.getCallback() == null ? -1 : ownerOf(next.getCallback(), 0);
                if (owner >= 0 && owner != runningAs) {
                    switchTo(owner);
                }
                looper.runOneTask();
                if (runningAs >= 0) {
                    signalling[runningAs] = signallingInstance().get(null);
                }
            }
            if (end > android.os.SystemClock.uptimeMillis()) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(end - android.os.SystemClock.uptimeMillis()));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone screen
    public void matchDetailScreenGrowsItsBoardToTheShorterScreenSide() {
        signIn("Alice", "playerAliceUid000000000000001");
        MainActivity activity = launch();
        FragmentNavigator.getInstance().showScreen(activity, 2, true, "matchDetail", null);
        idleSeconds(1); // the posted sizing and the board's 300 ms growth
        android.view.View board = activity.getSupportFragmentManager().findFragmentByTag("matchDetail").getView()
                .findViewById(R.id.board_matchDetail);
        assertEquals(720, board.getLayoutParams().width);
    }

    @Test
    public void voiceChatSignallingConnectsBothPlayers() {
        // Voice chat needs the microphone permission and the TURN/STUN list the server hands out (stored as
        // the app does); the room's voice flag (O/c = 1) is the server's.
        Shadows.shadowOf(RuntimeEnvironment.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        com.jaldarix.ludo.signalling.VoiceChatPrefs.setTurnData("[{\"url\":\"stun:127.0.0.1:3478\"}]");
        voiceRoom = true;
        twoProcesses = this;
        try {
            startPrivateGame();
            runAsTwoProcesses(5);
            // Connected: A's mic pulses. A taps its voice icon: A's state goes to 4 (muted), the pulse stops.
            assertEquals(android.view.View.VISIBLE, viewOf(boardA, R.id.playerDp_bottom_left_w1).getVisibility());
            switchTo(0);
            viewOf(boardA, R.id.myVoiceChatParent).performClick();
            runAsTwoProcesses(1);
            assertEquals(android.view.View.GONE, viewOf(boardA, R.id.playerDp_bottom_left_w1).getVisibility());
        } finally {
            twoProcesses = null;
            voiceRoom = false;
        }
        DatabaseReference call = FirebaseDatabase.getInstance(a.getString(R.string.realTimeDbInstance_voice)).getReference().child("J").child("g1");
        final List<Object> node = new ArrayList<>();
        call.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                node.add(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        runAsTwoProcesses(0); // not the looper's idle(): B's mic still pulses
        // Both players reached state 2 (their peer connections' ICE state is CONNECTED) after A (p1, the
        // caller) sent its offer and B its answer, with their candidates, through J/g1/m; A then muted
        // itself (4, which the app allows only from a connected 2).
        Map<?, ?> j = (Map<?, ?>) node.get(0);
        assertEquals(4L, ((Map<?, ?>) j.get("s")).get("p1"));
        assertEquals(2L, ((Map<?, ?>) j.get("s")).get("p2"));
        assertEquals(java.util.Arrays.asList("c", "o"), signalTypes(((Map<?, ?>) j.get("m")).get("p1")));
        assertEquals(java.util.Arrays.asList("a", "c"), signalTypes(((Map<?, ?>) j.get("m")).get("p2")));
    }

    private static List<String> signalTypes(Object messages) {
        List<String> types = new ArrayList<>();
        for (Object message : ((Map<?, ?>) messages).values()) {
            types.add(String.valueOf(((Map<?, ?>) message).get("t")));
        }
        java.util.Collections.sort(types);
        return types;
    }
}
