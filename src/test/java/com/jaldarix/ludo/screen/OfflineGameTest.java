package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.customView.BoardView;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.model.LudoGame;
import com.jaldarix.ludo.model.Move;
import com.jaldarix.ludo.model.Player;
import com.jaldarix.ludo.model.Token;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Play against the computer from the program's start: MainActivity → home's computer mode → colour
 * selector → game → game over → home. The human taps the dice and a token; the computer's
 * moves and the winner come from the game's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

    @Before
    public void startProviders() {
        // Android starts the manifest's content providers with the app; Robolectric starts them on use.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
    }

    private static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        step(100);
        return controller;
    }

    /** The first launch is the tutorial game; a signed-in player's later launch shows home. */
    private static MainActivity launchHome() {
        launch().pause().stop().destroy();
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        MainActivity activity = launch().get();
        waitFor(activity.getSupportFragmentManager(), "home");
        // the splash covers home until remote config completes
        for (int i = 0; i < 300 && activity.getSupportFragmentManager().findFragmentByTag("splashScreen") != null; i++) {
            step(100);
        }
        return activity;
    }

    private static void step(long millis) {
        try {
            Thread.sleep(5); // the game's turn timer is a java.util.Timer thread
        } catch (InterruptedException ignored) {
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Fragment waitFor(FragmentManager fm, String tag) {
        for (int i = 0; i < 300 && (fm.findFragmentByTag(tag) == null || !fm.findFragmentByTag(tag).isResumed()); i++) {
            step(100);
        }
        Fragment f = fm.findFragmentByTag(tag);
        assertNotNull("screen " + tag + " did not come up", f);
        return f;
    }

    @Test
    public void computerGameFromStartToGameOverAndHome() throws Exception {
        MainActivity activity = launchHome();
        // local rule "tokens to win" = 1 keeps the game short; the game screen reads it
        AppPreferences.getInstance().setTokenCount(activity, 1);
        FragmentManager fm = activity.getSupportFragmentManager();
        // home's "computer" mode card opens the colour selector
        RecyclerView modes = waitFor(fm, "home").getView().findViewById(R.id.homeMenuList);
        for (int i = 0; i < modes.getAdapter().getItemCount(); i++) {
            modes.scrollToPosition(i);
            modes.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            modes.layout(0, 0, 800, 600);
            View item = modes.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(R.id.mode_name);
            if (item.findViewById(R.id.mode).getVisibility() == View.VISIBLE
                    && name.getText().toString().equals(LudoUtils.getGameModeName(activity, 0))) {
                item.findViewById(R.id.mode).performClick();
                break;
            }
        }
        Fragment selector = waitFor(fm, "colorSelectorScreen");
        assertEquals(Player.PlayerType.AI.ordinal(), new JSONObject(selector.getArguments().getString("data")).getInt("opponentType"));
        selector.getView().findViewById(R.id.play_colorSelector).performClick();

        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        LudoGame game = (LudoGame) field(gameScreen, "game");
        BoardView board = findBoard(gameScreen.getView());
        assertNotNull(board);
        Player human = null;
        Player computer = null;
        for (Player p : game.getPlayers()) {
            if (p.getType() == Player.PlayerType.NORMAL) human = p;
            else computer = p;
        }
        assertNotNull(human);
        assertNotNull(computer);

        int computerMoves = 0;
        int lastAiPosition = -1;
        for (int i = 0; i < 20000 && fm.findFragmentByTag("gameOverScreen") == null; i++) {
            step(50);
            Player current = game.getCurrentPlayer();
            if (current == computer) {
                int progress = progress(computer);
                if (progress != lastAiPosition) {
                    computerMoves++;
                    lastAiPosition = progress;
                }
            } else if (current == human) {
                if (game.canRoll()) {
                    gameScreen.getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
                } else {
                    tapMovableToken(game, human, board);
                }
            }
        }
        assertNotNull("the game never ended", fm.findFragmentByTag("gameOverScreen"));
        assertTrue("the computer never moved", computerMoves > 1);
        boolean someoneWon = human.getState() == Player.PlayerState.COMPLETED
                || computer.getState() == Player.PlayerState.COMPLETED;
        assertTrue("no player finished", someoneWon);
        Player winner = human.getState() == Player.PlayerState.COMPLETED ? human : computer;
        assertEquals(1, winner.getFinishedPieces().length);

        Fragment over = waitFor(fm, "gameOverScreen");
        over.getView().findViewById(R.id.home_gameOver).performClick();
        waitFor(fm, "home");
        assertEquals(null, fm.findFragmentByTag("game"));
    }

    @Test
    public void localRulesScreenChangesTheGame() throws Exception {
        MainActivity activity = launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // the local-rules screen, as HomeFragment.openLocalRules opens it
        FragmentNavigator.getInstance().showScreen(activity, 10, true, "localRuleScreen", null);
        View rules = waitFor(fm, "localRuleScreen").getView();
        rules.findViewById(R.id.spawnRule_indicator1).performClick();
        rules.findViewById(R.id.tokenCountRule_indicator2).performClick();
        rules.findViewById(R.id.save_localRules).performClick();
        step(100);
        assertEquals(1, AppPreferences.getInstance().getSpawnValue(activity));
        assertEquals(2, AppPreferences.getInstance().getTokenCount(activity));

        // a local game built now lets a token out of its base on a 1, not on a 6
        LudoGame game = new LudoGame(false, 10, 0);
        game.addPlayer(Player.create(AppPreferences.getInstance().getTokenCount(activity), Player.PlayerType.NORMAL, Player.Color.RED, "a", "a"));
        game.addPlayer(Player.create(2, Player.PlayerType.NORMAL, Player.Color.BLUE, "b", "a"));
        game.startTurn(0);
        Player red = game.getCurrentPlayer();
        assertEquals(2, red.getPieces().length);
        Field roll = LudoGame.class.getDeclaredField("roll");
        roll.setAccessible(true);
        roll.setInt(game, 6);
        assertEquals(Move.MoveType.UNMOVABLE, game.getMovesFor(red).get(0).getType());
        roll.setInt(game, 1);
        assertEquals(Move.MoveType.SPAWN, game.getMovesFor(red).get(0).getType());
    }

    /** Sum of the player's token positions: grows whenever one of its tokens moves on. */
    private static int progress(Player player) {
        int sum = 0;
        for (Token t : player.getPieces()) sum += t.getPosition() + (t.isReleased() ? 0 : 1000) + (t.isAtHome() ? 100000 : 0);
        return sum;
    }

    private static void tapMovableToken(LudoGame game, Player human, BoardView board) {
        for (Move m : game.getMovesFor(human)) {
            if (m.getType() != Move.MoveType.UNMOVABLE) {
                Rect r = m.getPiece().getBounds();
                if (r == null) return;
                long t = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
                board.dispatchTouchEvent(down);
                down.recycle();
                return;
            }
        }
    }

    private static BoardView findBoard(View v) {
        if (v instanceof BoardView) return (BoardView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                BoardView b = findBoard(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
