/*
 * Exercises PlayerTurn directly with hand-built BoardRecords. board() fills the eight two-player
 * token fields, p1Turn loads a board as p1's turn with a given roll, and moveOf picks from
 * evaluateTokenMoves the MoveScore whose baseScore matches a token number from 1 to 4. Tests
 * assert each candidate's priority and captureScore, which these cases compare with the landing
 * field. Some tests then apply an outcome and read back the board, or query the extra-turn, seat
 * and team helpers.
 */
package com.jaldarix.ludo.board;

import com.jaldarix.ludo.game.BoardRecord;
import com.jaldarix.ludo.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Turn rules of the online engine: spawning, moving, captures, safe squares, home and extra turns.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTurnTest {

    /** Two-player board: p1 owns tokens e..h (base 77..80), p2 owns i..l (base 85..88). */
    private static BoardRecord board(int e, int f, int g, int h, int i, int j, int k, int l) {
        BoardRecord s = new BoardRecord();
        // Counter 1 and u = p1 make every board built here a board where p1 is to move.
        s.setC(1);
        s.setU("p1");
        s.setE(e); s.setF(f); s.setG(g); s.setH(h);
        s.setI(i); s.setJ(j); s.setK(k); s.setL(l);
        return s;
    }

    private static PlayerTurn p1Turn(BoardRecord s, int roll) {
        // The 2 matches the two sets of tokens that board() fills; the four-player test passes 4
        // instead.
        PlayerTurn turn = new PlayerTurn(0, Player.Color.RED, "p1", 2, 10, 1);
        turn.updateState(s, true, false);
        // The roll is set after the state is loaded, and it is the value evaluateTokenMoves moves
        // by.
        turn.setCurrentCode(roll);
        return turn;
    }

    /**
     * Returns the candidate for the given token, where 1 is e and 4 is h. It throws AssertionError
     * when that token has no candidate, so a missing move fails with the token number in the
     * message.
     */
    private static MoveScore moveOf(PlayerTurn turn, int token) {
        List<MoveScore> moves = turn.evaluateTokenMoves(turn.getTokenPositions(), "", "", "", 1, false, "p1");
        for (MoveScore m : moves) {
            if (m.baseScore == token) return m;
        }
        throw new AssertionError("no move for token " + token);
    }

    @Test
    public void tokensLeaveTheBaseOnlyOnASix() {
        BoardRecord s = board(77, 78, 79, 80, 85, 86, 87, 88);
        PlayerTurn five = p1Turn(s, 5);
        for (int token = 1; token <= 4; token++) {
            assertEquals(MoveScore.Priority.UNMOVABLE, moveOf(five, token).priority);
        }
        // With a 6, token 1 leaves base field 77 and lands on field 1.
        MoveScore spawn = moveOf(p1Turn(board(77, 78, 79, 80, 85, 86, 87, 88), 6), 1);
        assertEquals(MoveScore.Priority.SPAWN, spawn.priority);
        assertEquals(1, spawn.captureScore);
    }

    @Test
    public void capturesHappenOnlyOutsideSafeSquares() {
        // p1 token on 3 with a 5 lands on 8, where a p2 token stands: a capture.
        PlayerTurn turn = p1Turn(board(3, 78, 79, 80, 8, 86, 87, 88), 5);
        MoveScore kill = moveOf(turn, 1);
        assertEquals(MoveScore.Priority.KILL, kill.priority);
        // Token 1 goes from 3 plus the roll of 5 to field 8.
        assertEquals(8, kill.captureScore);
        turn.applyOutcome(kill);
        BoardRecord after = turn.getCurrentState();
        assertEquals(Integer.valueOf(8), after.getE());
        // The captured p2 token goes back to a field in its base range, 85..88.
        assertTrue("captured token goes back to p2's base", after.getI() >= 85 && after.getI() <= 88);

        // With a 6 the same token lands on safe square 9: no capture there.
        MoveScore safe = moveOf(p1Turn(board(3, 78, 79, 80, 9, 86, 87, 88), 6), 1);
        assertEquals(9, safe.captureScore);
        assertFalse(MoveScore.Priority.KILL.equals(safe.priority));
    }

    @Test
    public void onlineCaptureSendsEachTokenToItsOwnBaseField() {
        // Four players online: p2's tokens 5..8 live on base fields 81..84.
        BoardRecord s = board(3, 78, 79, 80, 81, 8, 83, 84);
        // Fields n..q and r..w hold the base fields of the third and fourth players' tokens.
        s.setN(85); s.setO(86); s.setP(87); s.setQ(88);
        s.setR(89); s.setS(90); s.setV(91); s.setW(92);
        PlayerTurn turn = new PlayerTurn(0, Player.Color.RED, "p1", 4, 10, 1);
        turn.updateState(s, true, false);
        turn.setCurrentCode(5);
        MoveScore kill = moveOf(turn, 1);
        assertEquals(MoveScore.Priority.KILL, kill.priority);
        turn.applyOutcome(kill);
        assertEquals("token 6 goes back to 82, not onto token 5's 81", Integer.valueOf(82), turn.getCurrentState().getJ());
    }

    @Test
    public void onlyAThreatenedTokenEscapes() {
        // p2's token on 28 stands two squares behind p1's token on 30; nothing is behind the one on 3.
        PlayerTurn turn = p1Turn(board(3, 30, 79, 80, 28, 86, 87, 88), 2);
        // Index 0 of the result is token 1 on field 3 and index 1 is token 2 on field 30; only
        // token 2, with a p2 token two squares behind it, is marked ESCAPE.
        List<MoveScore> moves = turn.evaluateTokenMoves(turn.getTokenPositions(), "", "", "", 1, true, "p1");
        assertEquals(MoveScore.Priority.NORMAL, moves.get(0).priority);
        assertEquals(MoveScore.Priority.ESCAPE, moves.get(1).priority);
    }

    @Test
    public void homeNeedsTheExactRollAndGivesAnotherRoll() {
        // p1's home column is 52..57; a token on 55 needs exactly 2.
        assertEquals(MoveScore.Priority.UNMOVABLE, moveOf(p1Turn(board(55, 78, 79, 80, 85, 86, 87, 88), 3), 1).priority);
        PlayerTurn turn = p1Turn(board(55, 78, 79, 80, 85, 86, 87, 88), 2);
        MoveScore home = moveOf(turn, 1);
        assertEquals(MoveScore.Priority.HOME, home.priority);
        assertEquals(57, home.captureScore);
        turn.applyOutcome(home);
        assertTrue("reaching home grants another roll", turn.applyExtraTurn());
        assertFalse("the grant is used up", turn.applyExtraTurn());
    }

    @Test
    public void sixGivesAnotherRollUnlessTheTurnIsSkipped() {
        // A 6 grants another roll and a 4 does not; setting the skip flag removes the grant even
        // after a 6.
        assertTrue(p1Turn(board(10, 78, 79, 80, 85, 86, 87, 88), 6).applyExtraTurn());
        assertFalse(p1Turn(board(10, 78, 79, 80, 85, 86, 87, 88), 4).applyExtraTurn());
        PlayerTurn skipped = p1Turn(board(10, 78, 79, 80, 85, 86, 87, 88), 6);
        skipped.setSkipTurn(true);
        assertFalse(skipped.applyExtraTurn());
    }

    @Test
    public void seatsAndTeams() {
        PlayerTurn two = new PlayerTurn(0, Player.Color.RED, "p1", 2, 10, 1);
        assertEquals(0, two.getPlayerIndex("p1"));
        // In a two-player game p2 sits at index 2, opposite p1 at index 0.
        assertEquals(2, two.getPlayerIndex("p2"));
        PlayerTurn four = new PlayerTurn(0, Player.Color.RED, "p2", 4, 10, 1);
        // With four players p2 sits at index 1. Partners pair p2 with p4 and p1 with p3.
        assertEquals(1, four.getPlayerIndex("p2"));
        assertEquals("p4", four.getPartnerKey());
        assertEquals("p3", four.getPartnerKeyOf("p1"));
        // Two seat steps from RED give YELLOW.
        assertEquals(Player.Color.YELLOW, two.getColorAfterSteps(2));
    }
}
