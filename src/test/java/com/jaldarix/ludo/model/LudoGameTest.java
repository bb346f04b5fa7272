/*
 * Robolectric tests that drive LudoGame's offline rules. Each test builds a game, forces die
 * values and token positions, then checks the move type getMovesFor reports or which colour holds
 * the turn next. game() adds the players, installs a listener that records moves into sentHome,
 * and starts turn 0. roll() and history() write private fields by reflection, and place(), start()
 * and ahead() move tokens by walking cells with getStartIndex. Rule switches live in the
 * AppPreferences singleton, which setUp rebuilds before every test; switching one mid-test changes
 * moves asked for afterwards, even on the same game.
 */
package com.jaldarix.ludo.model;

import android.content.Context;

import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The offline rules as model/LudoGame defines them. */
@RunWith(RobolectricTestRunner.class)
public class LudoGameTest {
    /**
     * Filled by the listener's onMoveMade; after a kill it holds exactly the captured token's
     * move. The field outlives any one game, so the capture test clears it before building its
     * second game.
     */
    private final List<Move> sentHome = new ArrayList<>();
    private AppPreferences prefs;
    private Context ctx;

    @Before
    public void setUp() {
        // Dropping the old instance first means rule switches set by an earlier test can't leak
        // into this one.
        AppPreferences.getInstance().clearInstance();
        prefs = AppPreferences.getInstance();
        ctx = LudoApp.getAppContext();
    }

    @Test
    public void leavingBase() throws Exception {
        LudoGame g = game(true, 0, Player.Color.RED, Player.Color.GREEN, Player.Color.YELLOW, Player.Color.BLUE);
        Set<Integer> starts = new HashSet<>();
        for (Player p : g.getPlayers()) {
            // For every colour a 5 leaves token 0 in base and a 6 spawns it; once applied, the
            // token stands on a SAFE_ZONE cell with isReleased false, and that cell index goes
            // into starts.
            roll(g, 5);
            assertEquals(Move.MoveType.UNMOVABLE, moveOf(g, p.getPieces()[0]).getType());
            roll(g, 6);
            Move m = moveOf(g, p.getPieces()[0]);
            assertEquals(Move.MoveType.SPAWN, m.getType());
            assertTrue(g.applyMove(m, p));
            Token t = p.getPieces()[0];
            assertFalse(t.isReleased());
            assertEquals(Cell.ZoneType.SAFE_ZONE, g.getCell(t.getDistance()).getZone());
            starts.add(t.getDistance());
        }
        assertEquals("each colour leaves its base onto its own start cell", 4, starts.size());

        // local game: the spawn face comes from the rules, the second spawn face is optional
        prefs.setSpawnValue(ctx, 1);
        g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        Token red = g.getPlayer(0).getPieces()[0];
        roll(g, 6);
        assertEquals(Move.MoveType.UNMOVABLE, moveOf(g, red).getType());
        roll(g, 1);
        assertEquals(Move.MoveType.SPAWN, moveOf(g, red).getType());
        // With the option on, 6 spawns alongside the configured face 1, on the same game and
        // without a new roll of the list, so the move list reads the preference when asked.
        prefs.setUseSecondSpawnParent(ctx, true);
        roll(g, 6);
        assertEquals(Move.MoveType.SPAWN, moveOf(g, red).getType());
    }

    @Test
    public void captureSendsTokenHomeButNotOnSafeCells() throws Exception {
        LudoGame g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        Player red = g.getPlayer(0);
        Token r = red.getPieces()[0];
        Token gr = g.getPlayer(1).getPieces()[0];
        // from is 2 steps past red's start and target 3 further, so a roll of 3 lands exactly on
        // green's token.
        int from = ahead(g, start(g, Player.Color.RED), Player.Color.RED, 2);
        int target = ahead(g, from, Player.Color.RED, 3);
        assertEquals(Cell.ZoneType.NORMAL, g.getCell(target).getZone());
        place(g, r, from);
        place(g, gr, target);
        roll(g, 3);
        Move kill = moveOf(g, r);
        assertEquals(Move.MoveType.KILL, kill.getType());
        assertTrue(g.applyMove(kill, red));
        assertEquals(target, r.getDistance());
        assertTrue("a capture earns a bonus", red.isRolled());
        assertEquals(1, sentHome.size());
        assertSame(gr, sentHome.get(0).getPiece());
        // The captured token only returns to base once its reported move goes through placePiece;
        // then it sits on a BASE cell with isReleased true again.
        assertTrue(g.placePiece(sentHome.get(0)));
        assertTrue(gr.isReleased());
        assertEquals(Cell.ZoneType.BASE, g.getCell(gr.getDistance()).getZone());

        // a token on a safe cell shares it
        sentHome.clear();
        g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        r = g.getPlayer(0).getPieces()[0];
        gr = g.getPlayer(1).getPieces()[0];
        int safe = start(g, Player.Color.RED);
        // Counts the steps from red's start to the first safe cell after it; red is then put steps
        // - 3 past its start, so a roll of 3 ends on the safe cell where green waits.
        int steps = 0;
        do {
            safe = ahead(g, safe, Player.Color.RED, 1);
            steps++;
        } while (g.getCell(safe).getZone() != Cell.ZoneType.SAFE_ZONE);
        place(g, r, ahead(g, start(g, Player.Color.RED), Player.Color.RED, steps - 3));
        place(g, gr, safe);
        roll(g, 3);
        Move m = moveOf(g, r);
        assertNotEquals(Move.MoveType.KILL, m.getType());
        assertTrue(g.applyMove(m, g.getPlayer(0)));
        assertTrue(sentHome.isEmpty());
        // No capture happens: both tokens share the safe cell and green stays out with isReleased
        // false.
        assertEquals(2, g.getCell(safe).getPieceCount());
        assertFalse(gr.isReleased());
    }

    @Test
    public void homeColumnNeedsTheExactRoll() throws Exception {
        LudoGame g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        Player red = g.getPlayer(0);
        Token r = red.getPieces()[0];
        List<Integer> path = new ArrayList<>();
        int c = start(g, Player.Color.RED);
        while (g.getCell(c).getZone() != Cell.ZoneType.HOME) {
            c = ahead(g, c, Player.Color.RED, 1);
            path.add(c);
        }
        // The last path entry is the HOME cell, so index size - 4 is 3 steps short of it: a 4
        // overshoots and only an exact 3 is accepted.
        place(g, r, path.get(path.size() - 4));
        roll(g, 4);
        assertEquals("overshooting home is not allowed", Move.MoveType.UNMOVABLE, moveOf(g, r).getType());
        roll(g, 3);
        Move home = moveOf(g, r);
        assertEquals(Move.MoveType.HOME, home.getType());
        assertTrue(g.applyMove(home, red));
        assertTrue(r.isAtHome());
        assertTrue(red.isFinished());
        assertEquals(1, red.getFinishedPieces().length);
        // More than 50 cells between start and HOME shows the walk went round the shared track
        // before entering red's column.
        assertTrue("the lane is red's own", path.size() > 50);
    }

    @Test
    public void localRulesDecideExtraTurns() throws Exception {
        // six gives another roll; the second spawn face only with its rule
        LudoGame g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        roll(g, 6);
        g.moveCurrentPiece();
        assertEquals(Player.Color.RED, g.getCurrentPlayer().getColor());
        roll(g, 1);
        g.moveCurrentPiece();
        assertEquals(Player.Color.GREEN, g.getCurrentPlayer().getColor());
        // Green is current now, and with this option its roll of 1 keeps the turn, where red's 1
        // passed it just before.
        prefs.setUseSecondSpawnParentForTurn(ctx, true);
        roll(g, 1);
        g.moveCurrentPiece();
        assertEquals(Player.Color.GREEN, g.getCurrentPlayer().getColor());

        // three sixes in a row cut the turn only with that rule
        g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        history(g, 6, 6, 6);
        roll(g, 6);
        g.moveCurrentPiece();
        assertEquals(Player.Color.RED, g.getCurrentPlayer().getColor());
        prefs.setConsecutiveMainSpawnParentRollCutsCoin(ctx, true);
        // History is rewritten so the recorded rolls are again exactly 6, 6, 6; with the rule, a
        // fourth six passes the turn to green instead of keeping it.
        history(g, 6, 6, 6);
        roll(g, 6);
        g.moveCurrentPiece();
        assertEquals(Player.Color.GREEN, g.getCurrentPlayer().getColor());

        // three sixes release a token when the spawn face is 1, with that rule
        prefs.setSpawnValue(ctx, 1);
        g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        history(g, 6, 6, 6);
        roll(g, 4);
        assertEquals(Move.MoveType.UNMOVABLE, moveOf(g, g.getPlayer(0).getPieces()[0]).getType());
        prefs.setConsecutiveSecondSpawnParentSpawnsToken(ctx, true);
        // Same game, same roll of 4: switching the rule on alone turns the unmovable base token
        // into a SPAWN.
        assertEquals(Move.MoveType.SPAWN, moveOf(g, g.getPlayer(0).getPieces()[0]).getType());
        // Restores 6 as the spawn face for the rest of this test; setUp resets preferences only
        // between tests.
        prefs.setSpawnValue(ctx, 6);

        // extra turn on a capture / on reaching home follows the rules
        for (boolean on : new boolean[]{false, true}) {
            prefs.setTurnOnKill(ctx, on);
            prefs.setTurnOnHome(ctx, on);
            g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
            // setRolled(true) is the flag a capture sets above, so the 3 moved next counts as
            // following a kill; the turn stays red only with the rule on.
            g.getPlayer(0).setRolled(true);
            roll(g, 3);
            g.moveCurrentPiece();
            assertEquals(on ? Player.Color.RED : Player.Color.GREEN, g.getCurrentPlayer().getColor());
            g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
            // setFinished(true) stands in the same way for a token reaching home, tested against
            // turnOnHome.
            g.getPlayer(0).setFinished(true);
            roll(g, 3);
            g.moveCurrentPiece();
            assertEquals(on ? Player.Color.RED : Player.Color.GREEN, g.getCurrentPlayer().getColor());
        }

        // must kill: without a capture a token passes its home column by
        for (boolean on : new boolean[]{false, true}) {
            prefs.setMustKill(ctx, on);
            g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
            Token r = g.getPlayer(0).getPieces()[0];
            List<Integer> path = new ArrayList<>();
            int c = start(g, Player.Color.RED);
            // Indices below 52, and 58, count as shared track here, matching the inLane test
            // below; the walk stops before red's first lane cell, so path ends at the last shared
            // cell.
            while (c < 52 || c == 58) {
                path.add(c);
                c = ahead(g, c, Player.Color.RED, 1);
            }
            // From the second-to-last shared cell a 4 reaches into the lane unless mustKill holds
            // the token on the shared track.
            place(g, r, path.get(path.size() - 2));
            roll(g, 4);
            int target = moveOf(g, r).getTarget();
            boolean inLane = target >= 52 && target != 58;
            assertEquals(!on, inLane);
            // Granting the extra turn acts as the capture credit, after which the same 4 enters
            // the lane even with mustKill on.
            g.getPlayer(0).setExtraTurn(true);
            target = moveOf(g, r).getTarget();
            assertTrue("after a capture the token may go home", target >= 52 && target != 58);
        }
        prefs.setMustKill(ctx, false);

        // tokens to win: no more rolls are counted once that many are home
        prefs.setTokenCount(ctx, 1);
        g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        g.getPlayer(0).getPieces()[0].setAtHome(true);
        // With one token needed and one home, advancePiece leaves red's getPosition at 0; raising
        // the count to 4 makes the same call move it to 1.
        g.advancePiece();
        assertEquals(0, g.getPlayer(0).getPosition());
        prefs.setTokenCount(ctx, 4);
        g.advancePiece();
        assertEquals(1, g.getPlayer(0).getPosition());
    }

    @Test
    public void variantTwoBlocksCaptureOnStackedCells() throws Exception {
        // Two green tokens share the target cell: mode 2 reports a plain move onto it, mode 0 a
        // kill.
        for (int mode : new int[]{0, 2}) {
            LudoGame g = game(false, mode, Player.Color.RED, Player.Color.GREEN);
            Token r = g.getPlayer(0).getPieces()[0];
            int from = ahead(g, start(g, Player.Color.RED), Player.Color.RED, 2);
            int target = ahead(g, from, Player.Color.RED, 2);
            place(g, r, from);
            place(g, g.getPlayer(1).getPieces()[0], target);
            place(g, g.getPlayer(1).getPieces()[1], target);
            roll(g, 2);
            assertEquals(mode == 2 ? Move.MoveType.NORMAL : Move.MoveType.KILL, moveOf(g, r).getType());
        }
    }

    @Test
    public void rollDieDoesNotRepeatWithinOneMillisecond() throws Exception {
        LudoGame g = game(false, 0, Player.Color.RED, Player.Color.GREEN);
        Method rollDie = LudoGame.class.getDeclaredMethod("rollDie", boolean.class, Player.class);
        rollDie.setAccessible(true);
        Map<Long, Set<Integer>> byMilli = new HashMap<>();
        Map<Long, Integer> counts = new HashMap<>();
        // Calls that straddle a millisecond boundary are skipped, so each bucket holds only rolls
        // made within one clock value; the test passes if some bucket with at least 10 rolls has
        // more than one distinct value.
        for (int i = 0; i < 3000; i++) {
            long t = System.currentTimeMillis();
            int value = (Integer) rollDie.invoke(g, false, g.getPlayer(0));
            if (System.currentTimeMillis() != t) continue;
            if (!byMilli.containsKey(t)) byMilli.put(t, new HashSet<Integer>());
            byMilli.get(t).add(value);
            counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
        }
        boolean varied = false;
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            if (e.getValue() >= 10 && byMilli.get(e.getKey()).size() > 1) varied = true;
        }
        assertTrue("rolls made in the same millisecond all came out equal", varied);
    }

    private LudoGame game(boolean computer, int mode, Player.Color... colors) {
        // Players are added in the given colour order, so index 0 is the first colour, and
        // startTurn(0) makes it current, which every turn check relies on.
        LudoGame g = new LudoGame(computer, 10, mode);
        for (Player.Color c : colors) {
            g.addPlayer(Player.create(4, Player.PlayerType.NORMAL, c, c.name(), "a"));
        }
        g.setListener(new LudoGame.GameListener() {
            @Override
            public void onTurnChanged(Player currentPlayer, boolean isAnimated) {
            }

            @Override
            public void onMoveMade(Move move) {
                sentHome.add(move);
            }
        });
        g.startTurn(0);
        return g;
    }

    /**
     * Writes the private roll field directly, so getMovesFor and moveCurrentPiece use this value
     * without a real die roll.
     */
    private static void roll(LudoGame g, int value) throws Exception {
        Field f = LudoGame.class.getDeclaredField("roll");
        f.setAccessible(true);
        f.setInt(g, value);
    }

    @SuppressWarnings("unchecked")
    private static void history(LudoGame g, Integer... rolls) throws Exception {
        // Clears and refills the game's own history list in place rather than swapping in a new
        // one.
        Field f = LudoGame.class.getDeclaredField("rollHistory");
        f.setAccessible(true);
        List<Integer> h = (List<Integer>) f.get(g);
        h.clear();
        for (Integer r : rolls) h.add(r);
    }

    /**
     * Matches by identity among all moves for the token's owner and returns null when the token
     * has none.
     */
    private static Move moveOf(LudoGame g, Token t) {
        for (Move m : g.getMovesFor(g.findPlayer(t.getColor()))) {
            if (m.getPiece() == t) return m;
        }
        return null;
    }

    /**
     * Reads the start cell off the cell holding token 0, so it holds only while that token is
     * still in base; every caller asks before calling place.
     */
    private static int start(LudoGame g, Player.Color color) {
        Token t = g.findPlayer(color).getPieces()[0];
        return g.getCell(t.getDistance()).getStartIndex(color);
    }

    private static int ahead(LudoGame g, int cell, Player.Color color, int steps) {
        // On board cells getStartIndex(color) yields the next cell along that colour's route; zero
        // steps returns the cell unchanged.
        for (int i = 0; i < steps; i++) cell = g.getCell(cell).getStartIndex(color);
        return cell;
    }

    /**
     * Moves the token between cells and updates its distance, then clears isReleased as a spawned
     * token has and sets the captured flag.
     */
    private static void place(LudoGame g, Token t, int cell) {
        g.getCell(t.getDistance()).removePiece(t);
        g.getCell(cell).addPiece(t);
        t.setDistance(cell);
        t.setReleased(false);
        t.setCaptured(true);
    }
}
