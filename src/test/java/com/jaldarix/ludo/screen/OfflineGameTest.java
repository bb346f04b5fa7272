/*
 * Robolectric tests that start the real app from its launcher intent and walk its screens by
 * tapping views, reading each screen as a fragment found by its tag. `launch` builds
 * `MainActivity`, and `launchHome` first spends one throwaway launch, then signs in, stores a
 * profile and launches again. Every wait goes through `step`, which advances the main looper in
 * simulated time, and through `waitFor`, which polls in `step`s until a tagged fragment is
 * resumed. Game state (`LudoGame`, roll history, tutorial counter) is read from private fields by
 * reflection. Turns are played with `tapShownDice` and `tapMovableToken`, and `progress` detects
 * when a player's tokens have moved.
 */
package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Play against the computer from the program's start: MainActivity → home's computer mode → colour
 * selector → game → game over → home. The human taps the dice and a token; the computer's
 * moves and the winner come from the game's own code. Also from the start: a local game of three humans,
 * the local rules, how to play and About, the first launch's tutorial game, and leaving a running game.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

    /**
     * Runs before every test, so the provider is registered under that authority before any test
     * builds MainActivity.
     */
    @Before
    public void startProviders() {
        // Android starts the manifest's content providers with the app; Robolectric starts them on use.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the launcher action
     * and category make it start the way a home-screen tap would.
     */
    private static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // One 100 ms step lets work posted during startup run before the caller looks at
        // fragments.
        step(100);
        return controller;
    }

    /** The first launch is the tutorial game; a signed-in player's later launch shows home. */
    private static MainActivity launchHome() {
        // The throwaway launch is the first launch, so the real launch below is a later one; it is
        // torn down in lifecycle order before the sign-in.
        launch().pause().stop().destroy();
        // The anonymous sign-in and the stored profile make the next launch that of a signed-in
        // player, which the class comment says shows home.
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        MainActivity activity = launch().get();
        // Home can already be resumed while the splash still sits over it, so the loop below waits
        // up to 300 × 100 ms = 30 s of simulated time for the splash to go.
        waitFor(activity.getSupportFragmentManager(), "home");
        // the splash covers home until remote config completes
        for (int i = 0; i < 300 && activity.getSupportFragmentManager().findFragmentByTag("splashScreen") != null; i++) {
            step(100);
        }
        return activity;
    }

    private static void step(long millis) {
        // The Timer thread runs outside the main looper, so idling the looper alone does not run
        // it; this short real sleep gives it time to post its work.
        try {
            Thread.sleep(5); // the game's turn timer is a java.util.Timer thread
        } catch (InterruptedException ignored) {
        }
        // idleFor moves Robolectric's clock forward and runs every main-looper task due within the
        // span; for example, step(50) runs anything posted with a delay of up to 50 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the fragment with the tag, waiting up to 300 steps of 100 ms (30 s of simulated
     * time) until it exists and is resumed.
     */
    private static Fragment waitFor(FragmentManager fm, String tag) {
        for (int i = 0; i < 300 && (fm.findFragmentByTag(tag) == null || !fm.findFragmentByTag(tag).isResumed()); i++) {
            step(100);
        }
        Fragment f = fm.findFragmentByTag(tag);
        // After the loop only the fragment's presence is asserted, not that it is resumed.
        assertNotNull("screen " + tag + " did not come up", f);
        return f;
    }

    @Test
    public void computerGameFromStartToGameOverAndHome() throws Exception {
        MainActivity activity = launchHome();
        // local rule "tokens to win" = 2 keeps the game short (and long enough for the computer to roll a six);
        // the game screen reads it
        AppPreferences.getInstance().setTokenCount(activity, 2);
        FragmentManager fm = activity.getSupportFragmentManager();
        // home's "computer" mode card opens the colour selector
        clickHomeMode(activity, 0);
        // The selector's arguments carry a JSON string under "data"; an opponentType equal to AI's
        // ordinal confirms that the computer card was tapped.
        Fragment selector = waitFor(fm, "colorSelectorScreen");
        assertEquals(Player.PlayerType.AI.ordinal(), new JSONObject(selector.getArguments().getString("data")).getInt("opponentType"));
        selector.getView().findViewById(R.id.play_colorSelector).performClick();

        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        // This is the live game object the screen updates, so each read in the loop below sees the
        // current turn and tokens.
        LudoGame game = (LudoGame) field(gameScreen, "game");
        BoardView board = findBoard(gameScreen.getView());
        assertNotNull(board);
        Player human = null;
        Player computer = null;
        for (Player p : game.getPlayers()) {
            // Any player whose type is not NORMAL is taken as the computer; if there are several,
            // the last one wins.
            if (p.getType() == Player.PlayerType.NORMAL) human = p;
            else computer = p;
        }
        assertNotNull(human);
        assertNotNull(computer);

        int computerMoves = 0;
        int lastAiPosition = -1;
        // Plays up to 20000 steps of 50 ms (1000 s of simulated time) and stops as soon as the
        // game-over screen appears.
        for (int i = 0; i < 20000 && fm.findFragmentByTag("gameOverScreen") == null; i++) {
            step(50);
            Player current = game.getCurrentPlayer();
            if (current == computer) {
                int progress = progress(computer);
                // lastAiPosition starts at -1, so the first sighting of the computer's turn counts
                // once without a move; that is why the check below needs more than 1, meaning its
                // progress changed at least once.
                if (progress != lastAiPosition) {
                    computerMoves++;
                    lastAiPosition = progress;
                }
            } else if (current == human) {
                // Only one action is taken per step: a roll when the game allows one, otherwise a
                // touch on the first movable token.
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
        // The winner's finished pieces must equal the two tokens set as the local rule at the
        // start.
        assertEquals(2, winner.getFinishedPieces().length);

        Fragment over = waitFor(fm, "gameOverScreen");
        for (int i = 0; i < 20; i++) step(100); // the name and the buttons are revealed one after another
        // the winner's name, Replay and Home are on screen apart, not piled up on one another
        View[] shown = {over.getView().findViewById(R.id.winnerName_4pGameOver),
                over.getView().findViewById(R.id.replay_gameOver), over.getView().findViewById(R.id.home_gameOver)};
        // getGlobalVisibleRect fills each rect with the view's visible window bounds and returns
        // false if nothing of it is visible; the three pairs are then tested for overlap.
        Rect[] at = {new Rect(), new Rect(), new Rect()};
        for (int i = 0; i < 3; i++) assertTrue("not on screen", shown[i].isShown() && shown[i].getGlobalVisibleRect(at[i]));
        assertTrue("the winner's name and the buttons overlap",
                !Rect.intersects(at[0], at[1]) && !Rect.intersects(at[0], at[2]) && !Rect.intersects(at[1], at[2]));
        over.getView().findViewById(R.id.home_gameOver).performClick();
        waitFor(fm, "home");
        // After Home, the game fragment must be removed, not just hidden under home.
        assertEquals(null, fm.findFragmentByTag("game"));
    }

    @Test
    public void localRulesScreenChangesTheGame() throws Exception {
        MainActivity activity = launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // the local-rules screen, as HomeFragment.openLocalRules opens it
        FragmentNavigator.getInstance().showScreen(activity, 10, true, "localRuleScreen", null);
        View rules = waitFor(fm, "localRuleScreen").getView();
        // Indicator 1 of the spawn rule and indicator 2 of the token count are chosen; after save
        // the preferences must read 1 and 2.
        rules.findViewById(R.id.spawnRule_indicator1).performClick();
        rules.findViewById(R.id.tokenCountRule_indicator2).performClick();
        rules.findViewById(R.id.save_localRules).performClick();
        step(100);
        assertEquals(1, AppPreferences.getInstance().getSpawnValue(activity));
        assertEquals(2, AppPreferences.getInstance().getTokenCount(activity));

        // a local game built now lets a token out of its base on a 1, not on a 6
        LudoGame game = new LudoGame(false, 10, 0);
        // Red is given the saved token count, so the two-pieces check below ties back to what the
        // rules screen stored.
        game.addPlayer(Player.create(AppPreferences.getInstance().getTokenCount(activity), Player.PlayerType.NORMAL, Player.Color.RED, "a", "a"));
        game.addPlayer(Player.create(2, Player.PlayerType.NORMAL, Player.Color.BLUE, "b", "a"));
        game.startTurn(0);
        Player red = game.getCurrentPlayer();
        assertEquals(2, red.getPieces().length);
        // The private roll field is set directly to force a dice value without a roll; getMovesFor
        // then computes moves from it.
        Field roll = LudoGame.class.getDeclaredField("roll");
        roll.setAccessible(true);
        roll.setInt(game, 6);
        // With the spawn value at 1, a 6 gives the first base token no move while a 1 releases it.
        assertEquals(Move.MoveType.UNMOVABLE, game.getMovesFor(red).get(0).getType());
        roll.setInt(game, 1);
        assertEquals(Move.MoveType.SPAWN, game.getMovesFor(red).get(0).getType());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 phone
    public void localGameOfThreePassesTheTurnBetweenHumans() throws Exception {
        MainActivity activity = launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Mode 1 is the local game; its selector must carry NORMAL as opponentType.
        clickHomeMode(activity, 1);
        Fragment selector = waitFor(fm, "colorSelectorScreen");
        assertEquals(Player.PlayerType.NORMAL.ordinal(), new JSONObject(selector.getArguments().getString("data")).getInt("opponentType"));
        // After count2 is tapped, the game below must hold three players, all human.
        selector.getView().findViewById(R.id.count2).performClick();
        selector.getView().findViewById(R.id.play_colorSelector).performClick();

        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        LudoGame game = (LudoGame) field(gameScreen, "game");
        BoardView board = findBoard(gameScreen.getView());
        assertEquals(3, game.getPlayers().size());
        for (Player p : game.getPlayers()) assertEquals(Player.PlayerType.NORMAL, p.getType());

        // each human rolls by tapping the dice shown at its seat and moves by touching a token
        java.util.Set<Player> hadTurn = new java.util.HashSet<>();
        java.util.Set<Player> moved = new java.util.HashSet<>();
        int last = -1;
        // Ends once all three seats have had a turn and at least one human has moved a token, or
        // after 6000 steps (300 s of simulated time).
        for (int i = 0; i < 6000 && (hadTurn.size() < 3 || moved.isEmpty()); i++) {
            step(50);
            int index = game.getCurrentPlayerIndex();
            // A negative index means no seat has the turn yet, so there is nothing to tap.
            if (index < 0) continue;
            if (index != last) {
                // Only a change of seat is checked, so a seat that keeps the turn goes unchecked;
                // each new seat must be nextIndex of the one before, e.g. nextIndex(0) after seat
                // 0.
                if (last >= 0) assertEquals("the turn went to another seat than the next", game.nextIndex(last), index);
                last = index;
                hadTurn.add(game.getCurrentPlayer());
            }
            Player current = game.getCurrentPlayer();
            if (game.canRoll()) {
                tapShownDice(gameScreen.getView());
            } else {
                int before = progress(current);
                tapMovableToken(game, current, board);
                // After a touch, waits up to 40 steps (2 s) until the tokens change, the turn
                // passes or a roll is allowed again.
                for (int j = 0; j < 40 && progress(current) == before && game.getCurrentPlayer() == current && !game.canRoll(); j++) step(50);
                // A player counts as moved only if its token positions really changed, not just
                // because a touch was sent.
                if (progress(current) != before) moved.add(current);
            }
        }
        assertEquals("not every player had a turn", 3, hadTurn.size());
        assertTrue("no human moved a token by touch", !moved.isEmpty());
        // every token stands on the board picture
        RectF picture = drawnPicture(gameScreen.getView().findViewById(R.id.gameBoardImageView_game));
        ViewGroup tokens = gameScreen.getView().findViewById(R.id.drawingArea_token);
        int[] at = new int[2];
        // Each token's window position is its top-left corner; adding half its size gives its
        // centre, which must lie inside the drawn board picture.
        for (int i = 0; i < tokens.getChildCount(); i++) {
            View token = tokens.getChildAt(i);
            token.getLocationInWindow(at);
            assertTrue("token " + i + " off the board picture " + picture,
                    picture.contains(at[0] + token.getWidth() / 2f, at[1] + token.getHeight() / 2f));
        }
    }

    @Test
    public void aThirdSixUnderTheBonusRuleWithNoTokenOutPassesTheTurn() throws Exception {
        MainActivity activity = launchHome();
        // Switches on the rule behind setConsecutiveMainSpawnParentRollCutsCoin, which the test
        // name calls the bonus rule.
        AppPreferences.getInstance().setConsecutiveMainSpawnParentRollCutsCoin(activity, true);
        AppPreferences.getInstance().setLocalTimerEnabled(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        clickHomeMode(activity, 1);
        waitFor(fm, "colorSelectorScreen").getView().findViewById(R.id.play_colorSelector).performClick();
        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        LudoGame game = (LudoGame) field(gameScreen, "game");
        // Waits up to 300 steps (15 s) until some seat has the turn and may roll.
        for (int i = 0; i < 300 && !(game.getCurrentPlayerIndex() >= 0 && game.canRoll()); i++) step(50);
        int seat = game.getCurrentPlayerIndex();
        // the seat's third six in a row, while all its tokens are still in base
        java.util.List<Integer> rolls = (java.util.List<Integer>) field(game, "rollHistory");
        rolls.clear();
        for (int i = 0; i < 3; i++) rolls.add(6);
        game.setCanRoll(false);
        game.setTurnDone(true);
        java.lang.reflect.Method choose = GameFragment.class.getDeclaredMethod("handleMoveChoice");
        choose.setAccessible(true);
        choose.invoke(gameScreen);
        // Gives the turn up to 60 steps (3 s) to pass to another seat.
        for (int i = 0; i < 60 && game.getCurrentPlayerIndex() == seat; i++) step(50);
        assertTrue("the turn stayed with the seat that rolled", game.getCurrentPlayerIndex() != seat);
    }

    /** Window bounds of the picture an image view draws, after its scaling and rotation. */
    private static RectF drawnPicture(ImageView view) {
        // Starts from the drawable's bounds; the image matrix maps them into the view's content
        // area, for example a 100 px square scaled by 2 becomes 0..200.
        RectF r = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(r);
        // Padding moves the content to view coordinates, e.g. 10 px gives 10..210; the view's own
        // matrix then applies its scale, rotation and translation.
        r.offset(view.getPaddingLeft(), view.getPaddingTop());
        view.getMatrix().mapRect(r);
        int[] parent = new int[2];
        ((View) view.getParent()).getLocationInWindow(parent);
        // Adding the view's left and top and the parent's window position gives window
        // coordinates, e.g. left 20 in a parent at x 0 turns 10..210 into 30..230.
        r.offset(view.getLeft() + parent[0], view.getTop() + parent[1]);
        return r;
    }

    @Test
    public void howToPlayAndAboutFromHomeAndBack() throws Exception {
        MainActivity activity = launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // home's "how to play" row
        waitFor(fm, "home").getView().findViewById(R.id.htp_row).performClick();
        // The help screen's root is taken as a ViewGroup whose first child is the text view
        // holding the how-to-play string.
        View help = waitFor(fm, "howToPlayScreen").getView();
        assertEquals(activity.getString(R.string.offline_how_to_play_text), ((TextView) ((ViewGroup) help).getChildAt(0)).getText().toString());
        // Back must take the help screen away and resume home.
        activity.onBackPressed();
        waitFor(fm, "home");
        assertEquals(null, fm.findFragmentByTag("howToPlayScreen"));

        // settings dialog's "about us" row
        waitFor(fm, "home").getView().findViewById(R.id.settings_home).performClick();
        step(100);
        // getLatestDialog returns the dialog shown most recently, which here is the settings
        // dialog opened by the tap above.
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.aboutUsParent).performClick();
        View about = waitFor(fm, "aboutUsScreen").getView();
        // The version label is only checked for its "v " prefix, so the test does not depend on
        // the version number.
        assertTrue(((TextView) about.findViewById(R.id.appVersion)).getText().toString().startsWith("v "));
        activity.onBackPressed();
        waitFor(fm, "home");
        assertEquals(null, fm.findFragmentByTag("aboutUsScreen"));
    }

    @Test
    public void leavingARunningGameReturnsHome() throws Exception {
        MainActivity activity = launchHome();
        // one token a player: the first roll (a six) has a single move, which the game plays by itself
        AppPreferences.getInstance().setTokenCount(activity, 1);
        FragmentManager fm = activity.getSupportFragmentManager();
        // Mode 0 is the computer game, with one token each as set above.
        clickHomeMode(activity, 0);
        waitFor(fm, "colorSelectorScreen").getView().findViewById(R.id.play_colorSelector).performClick();
        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        LudoGame game = (LudoGame) field(gameScreen, "game");
        // Waits up to 400 steps (20 s) until the human has the turn and may roll.
        for (int i = 0; i < 400 && !(game.getCurrentPlayer() != null
                && game.getCurrentPlayer().getType() == Player.PlayerType.NORMAL && game.canRoll()); i++) step(50);
        // the player rolls, and while the dice still turns the side menu's help covers the game
        gameScreen.getView().findViewById(R.id.diceDialog_bottomLeft).performClick();
        gameScreen.getView().findViewById(R.id.topBarLeftItem_gameScreen_touch).performClick();
        gameScreen.getView().findViewById(R.id.help_sideMenu).performClick();
        waitFor(fm, "howToPlayScreen");
        // Three seconds of simulated time let the dice finish turning while the help screen covers
        // the game.
        for (int i = 0; i < 30; i++) step(100);
        activity.onBackPressed();
        // Back must resume the same GameFragment instance, not a new game.
        assertEquals(gameScreen, waitFor(fm, "game"));
        for (int i = 0; i < 20; i++) step(100);
        // the side menu opens on the game shown again
        gameScreen.getView().findViewById(R.id.topBarLeftItem_gameScreen_touch).performClick();
        assertNotNull(gameScreen.getView().findViewById(R.id.help_sideMenu));
        gameScreen.getView().findViewById(R.id.close_sideMenu).performClick();
        // back asks to leave; yes goes home
        activity.onBackPressed();
        step(100);
        // The latest dialog is the exit dialog opened by back; its yes button leaves the game.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.yes_exitDialog).performClick();
        waitFor(fm, "home");
        for (int i = 0; i < 30; i++) step(100);
        assertEquals(null, fm.findFragmentByTag("game"));
    }

    @Test
    public void firstLaunchPlaysTheTutorialGame() throws Exception {
        // No throwaway launch here, so this really is the app's first launch.
        MainActivity activity = launch().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        for (int i = 0; i < 300 && fm.findFragmentByTag("splashScreen") != null; i++) step(100);
        GameFragment gameScreen = (GameFragment) waitFor(fm, "game");
        for (int i = 0; i < 10; i++) step(100);
        // the tutorial dialog's start shows the first tutorial message on the board
        android.app.Dialog tutorial = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The most recent dialog must be the tutorial dialog, recognised by its title; its yes
        // button starts the tutorial.
        assertEquals(activity.getString(R.string.tutorialTitle), ((TextView) tutorial.findViewById(R.id.title)).getText().toString());
        tutorial.findViewById(R.id.yes_exitDialog).performClick();
        View message = gameScreen.getView().findViewById(R.id.tutorialMsgParent_game);
        assertEquals(View.VISIBLE, message.getVisibility());

        LudoGame game = (LudoGame) field(gameScreen, "game");
        Player human = null;
        Player computer = null;
        for (Player p : game.getPlayers()) {
            if (p.getType() == Player.PlayerType.NORMAL) human = p;
            else computer = p;
        }
        // The loop runs until both players' progress has changed from these values, for up to 4000
        // steps (200 s); it acts only on the human's turns and leaves the computer to the game.
        int humanStart = progress(human);
        int computerStart = progress(computer);
        for (int i = 0; i < 4000 && (progress(human) == humanStart || progress(computer) == computerStart); i++) {
            step(50);
            if (game.getCurrentPlayer() != human) continue;
            if (game.canRoll()) {
                tapShownDice(gameScreen.getView());
            } else {
                tapMovableToken(game, human, findBoard(gameScreen.getView()));
            }
        }
        assertTrue("the player's token never moved", progress(human) != humanStart);
        assertTrue("the computer's token never moved", progress(computer) != computerStart);
        // The counter must be above 1, meaning the tutorial went past its first message.
        assertTrue("no further tutorial message", (Integer) field(gameScreen, "tutorialMessageCounter") > 1);
    }

    /** Taps the dice shown at the seat whose turn it is. */
    private static void tapShownDice(View screen) {
        // The dice are tried in this seat order and only the first VISIBLE one is clicked; if none
        // is visible, nothing happens.
        for (int id : new int[]{R.id.diceDialog_bottomLeft, R.id.diceDialog_topLeft, R.id.diceDialog_topRight, R.id.diceDialog_bottomRight}) {
            View dice = screen.findViewById(id);
            if (dice.getVisibility() == View.VISIBLE) {
                dice.performClick();
                return;
            }
        }
    }

    /** Taps home's game-mode card whose name is the given mode's (0 computer, 1 local). */
    static void clickHomeMode(MainActivity activity, int mode) {
        View home = waitFor(activity.getSupportFragmentManager(), "home").getView();
        RecyclerView modes = home.findViewById(R.id.homeMenuList);
        for (int i = 0; i < modes.getAdapter().getItemCount(); i++) {
            modes.scrollToPosition(i);
            // as home lays the list out: as wide as home, a card shows its own name whole on one line, the spacer no words
            step(50);
            // After the scroll and step, the holder at this position is the one laid out on screen
            // and is checked as shown.
            View shown = modes.findViewHolderForAdapterPosition(i).itemView;
            View card = shown.findViewById(R.id.mode);
            View space = shown.findViewById(R.id.homeCardSpace);
            TextView shownName = shown.findViewById(R.id.mode_name);
            assertEquals("home's card list is narrower than home", home.getWidth(), modes.getWidth());
            // A shown card must show its name on exactly one line and carry no text of its own; a
            // row without a shown card must hide the name and leave the spacer empty.
            assertTrue("home's card " + i + " shows other words or a cut name", card.isShown()
                    ? shownName.isShown() && shownName.getLineCount() == 1 && !(card instanceof TextView && ((TextView) card).length() > 0)
                    : !shownName.isShown() && !(space instanceof TextView && ((TextView) space).length() > 0));
            // Measuring and laying out the list at exactly 800 × 600 px lays the holder out again
            // before its name is compared.
            modes.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            modes.layout(0, 0, 800, 600);
            View item = modes.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(R.id.mode_name);
            if (item.findViewById(R.id.mode).getVisibility() == View.VISIBLE && name.length() > 0
                    && name.getText().toString().equals(LudoUtils.getGameModeName(activity, mode))) {
                item.findViewById(R.id.mode).performClick();
                return;
            }
        }
        // Reached only when no position matched, so a missing mode fails the test with the mode's
        // name.
        throw new AssertionError("home shows no mode card " + LudoUtils.getGameModeName(activity, mode));
    }

    /** Sum of the player's token positions: grows whenever one of its tokens moves on. */
    private static int progress(Player player) {
        int sum = 0;
        // Each token adds its position, plus 1000 while not released and 100000 once at home; e.g.
        // a base token at 0 plus a released one at 12 gives 1012, and releasing the first changes
        // the sum to 12, so any release, step or arrival changes it.
        for (Token t : player.getPieces()) sum += t.getPosition() + (t.isReleased() ? 0 : 1000) + (t.isAtHome() ? 100000 : 0);
        return sum;
    }

    private static void tapMovableToken(LudoGame game, Player human, BoardView board) {
        // Takes the first move that is not UNMOVABLE and touches its token; if the token has no
        // bounds yet, nothing is sent.
        for (Move m : game.getMovesFor(human)) {
            if (m.getType() != Move.MoveType.UNMOVABLE) {
                Rect r = m.getPiece().getBounds();
                if (r == null) return;
                long t = SystemClock.uptimeMillis();
                // Only an ACTION_DOWN at the exact centre of the token's bounds is dispatched to
                // the board; the event is recycled once the board has handled it.
                MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0);
                board.dispatchTouchEvent(down);
                down.recycle();
                return;
            }
        }
    }

    /**
     * Searches depth-first in child order and returns the first BoardView found, or null if the
     * tree has none.
     */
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
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible allows private fields to be read.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
