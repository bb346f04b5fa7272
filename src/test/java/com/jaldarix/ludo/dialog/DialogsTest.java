/*
 * Exercises the app's dialogs one at a time, mostly on a bare Activity. Each test sets inputs,
 * clicks views and records listener calls in a list whose order is then compared. A second group
 * starts the real app to a signed-in home screen and reaches dialogs through its buttons. Stored
 * state goes through the AppPreferences singleton: tests set the values a dialog reads before
 * showing it and read back what it wrote. Looper idling between steps is needed because many
 * screens and dialogs appear through posted or delayed work.
 */
package com.jaldarix.ludo.dialog;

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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.LeaderBoardAdapter;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.game.CoinDistribution;
import com.jaldarix.ludo.league.UserProfile;
import com.jaldarix.ludo.screen.FragmentNavigator;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialogs' own rules: which button reports what, what they refuse, what they store.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * A plain framework Activity run through setup is enough for a Dialog to attach its window
     * without starting any app screen.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Advances the main looper clock by half a second and runs what became due. Three calls in
        // a row cover 1.5 s of delays.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads which drawable resource the ImageView's picture was created from, so a toggle's on or
     * off state can be compared by resource id. A view that is not an ImageView fails the cast.
     */
    private static int drawableRes(View view) {
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void exitDialogAppliesItsTextsAndReportsYesNoAndClose() {
        final List<String> calls = new ArrayList<>();
        ExitDialog dialog = new ExitDialog(activity(), 1);
        dialog.setTitle("Leave?");
        dialog.setMessage("You lose the bet");
        dialog.setYesText("Stay");
        // The no button is hidden (GONE) yet still answers the programmatic click made below.
        dialog.setNoHidden(true);
        dialog.setCloseVisible(true);
        dialog.setListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onYes() {
                calls.add("yes");
            }

            @Override
            public void onNo() {
                calls.add("no");
            }
        });
        dialog.show();
        assertEquals("Leave?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("You lose the bet", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Stay", ((Button) dialog.findViewById(R.id.yes_exitDialog)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.no_exitDialog).getVisibility());
        dialog.findViewById(R.id.yes_exitDialog).performClick();
        dialog.findViewById(R.id.no_exitDialog).performClick();
        dialog.findViewById(R.id.close_exitDialog).performClick();
        // Clicks go yes, no, close. The expected list shows the hidden no still reports onNo, and
        // close reports onYes, not a separate event.
        assertEquals(Arrays.asList("yes", "no", "yes"), calls);
        assertTrue("the dialog never dismisses itself", dialog.isShowing());
    }

    /**
     * The qualifiers fix a 640dp-high screen at xhdpi, 1280 pixels, which gives the scroll check a
     * definite bottom edge.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void settingsDialogShowsStoredTogglesForwardsRowsAndStoresTheBoard() {
        Activity activity = activity();
        AppPreferences.getInstance().setSoundState(activity, true);
        // Stored before the dialog is built, so its first toggle pictures can be checked against
        // them: sound on, notifications off.
        AppPreferences.getInstance().setNotificationState(activity, false);
        final List<String> calls = new ArrayList<>();
        // Each callback the test checks appends a tag; the empty ones belong to rows this test
        // never clicks.
        SettingsDialog.SettingsListener listener = new SettingsDialog.SettingsListener() {
            public void onSoundClicked() { calls.add("sound"); }
            public void onNotificationClicked() { calls.add("notification"); }
            public void onVisibilityClicked() { calls.add("visibility"); }
            public void onFriendStatusClicked() { calls.add("friendStatus"); }
            public void onFeedbackClicked() { calls.add("feedback"); }
            public void onAboutUsClicked() { calls.add("about"); }
            public void onLocalRuleClicked() { calls.add("rules"); }
            public void onHowToPlayClicked() { calls.add("howToPlay"); }
            public void onChatClicked() { calls.add("chat"); }
            public void onHapticClicked() { calls.add("haptic"); }
            public void onAutoMoveToggled() { }
            public void onHelpClicked() { }
            public void onMenuStyleToggled() { }
            public void onWhatsNewClicked() { }
            public void onLanguageClicked(java.util.Locale locale) { calls.add("language"); }
        };
        SettingsDialog dialog = new SettingsDialog(activity, 1);
        dialog.setListener(listener);
        dialog.show();
        assertEquals(R.drawable.rule_activate, drawableRes(dialog.findViewById(R.id.sound_toggleButton)));
        assertEquals(R.drawable.rule_deactivate, drawableRes(dialog.findViewById(R.id.notification_toggleButton)));
        // Clicked in this array order. The expected list keeps that order without visibility and
        // friend status, and feedback is absent because its row is not clicked.
        int[] rows = {R.id.soundParent, R.id.notificationParent, R.id.visibilityParent, R.id.friendStatusParent,
                R.id.local_rule, R.id.htp_row, R.id.aboutUsParent, R.id.hapticFeedbackParent, R.id.languageParent};
        for (int row : rows) {
            dialog.findViewById(row).performClick();
        }
        // visibility and friend status answer only in mode 5
        assertEquals(Arrays.asList("sound", "notification", "rules", "howToPlay", "about", "haptic", "language"), calls);

        // the listener stores the new state; the dialog redraws from the stored value
        AppPreferences.getInstance().setSoundState(activity, false);
        // The refresh redraws from the stored value rather than flipping the picture, so the
        // stored false now shows as deactivated.
        dialog.refreshSoundToggle();
        assertEquals(R.drawable.rule_deactivate, drawableRes(dialog.findViewById(R.id.sound_toggleButton)));

        // The third board option stores 3 as the selected board directly, with no listener
        // callback recorded.
        dialog.findViewById(R.id.boardOption3_settings).performClick();
        assertEquals(3, AppPreferences.getInstance().getSelectedGameBoard());

        // the rows below the screen scroll into it
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View close = dialog.findViewById(R.id.close_settings);
        // Scrolls so the close button's top reaches the scroller's top. The button must then have
        // a real height and a bottom within the 1280-pixel display, showing it was laid out at
        // full size inside the scroll area rather than squashed to fit.
        dialog.findViewById(R.id.settingsScroller).scrollTo(0, close.getTop());
        int[] at = new int[2];
        close.getLocationOnScreen(at);
        assertTrue("Close scrolls into the screen, not squeezed", close.getHeight() > 0
                && at[1] + close.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);
        dialog.dismiss();

        calls.clear();
        // Built with 5 and the same listener so the two rows that stayed silent before can be
        // checked.
        SettingsDialog facebookUser = new SettingsDialog(activity, 5);
        facebookUser.setListener(listener);
        facebookUser.show();
        facebookUser.findViewById(R.id.visibilityParent).performClick();
        facebookUser.findViewById(R.id.friendStatusParent).performClick();
        assertEquals(Arrays.asList("visibility", "friendStatus"), calls);
    }

    @Test
    public void nameDialogRefusesAnEmptyNameAndStoresTheTrimmedOne() {
        final List<PlayerProfile> confirmed = new ArrayList<>();
        NameDialog dialog = new NameDialog(activity(), 1);
        // The field is filled from the given profile's name.
        dialog.setProfile(new PlayerProfile("Guest", ""));
        dialog.setListener(new NameDialog.InviteDialogListener() {
            public void onConfirmed(PlayerProfile profile) { confirmed.add(profile); }
            public void onCancelled() { }
            public void onAvatarTapped(PlayerProfile profile) { }
            public void onCountryTapped(PlayerProfile profile) { }
        });
        dialog.show();
        EditText name = (EditText) dialog.findViewById(R.id.nameEditText);
        assertEquals("Guest", name.getText().toString());

        // Spaces only count as empty once trimmed, so no confirm call is made.
        name.setText("   ");
        dialog.findViewById(R.id.call_continue).performClick();
        assertTrue(confirmed.isEmpty());

        name.setText("  Asha  ");
        dialog.findViewById(R.id.call_continue).performClick();
        assertEquals(1, confirmed.size());
        // The confirmed profile carries the trimmed name, read back through getN.
        assertEquals("Asha", confirmed.get(0).getN());
    }

    @Test
    public void playerCountSelectorPlaysOnlyAnAffordableRoomAndRemembersIt() {
        Activity activity = activity();
        // Bet rooms come from the app's reward tiers, which the click comments give as 100, 250
        // and 500 coins for rooms 1 to 3.
        AppPreferences.getInstance().setBetRooms(LudoUtils.getRewardTiers());
        Account account = new Account();
        // 300 coins afford rooms 1 and 2 but not room 3.
        account.setCoins(300);
        AppPreferences.getInstance().setUserStats(account);
        final List<String> calls = new ArrayList<>();
        PlayerCountSelector selector = new PlayerCountSelector(activity, 1, false);
        selector.setListener(new PlayerCountSelector.PlayerCountListener() {
            public void onPlay(int playerCount, int betId, boolean autoPlay, int audioState, long entryFee) {
                calls.add("play " + playerCount + " room " + betId + " fee " + entryFee);
            }

            public void onDismissed() {
                calls.add("dismissed");
            }
        });
        selector.show();
        View next = selector.findViewById(R.id.nextBetRoom_playerSelector);
        View play = selector.findViewById(R.id.play_playerCountSelector);
        play.performClick();                 // room 1: 100 coins
        next.performClick();
        play.performClick();                 // room 2: 250 coins
        next.performClick();
        play.performClick();                 // room 3: 500 coins > 300
        // The unaffordable room dismisses the selector instead of playing. The player count stays
        // 2 throughout, since only the room changes.
        assertEquals(Arrays.asList("play 2 room 1 fee 100", "play 2 room 2 fee 250", "dismissed"), calls);
        // The last used room is kept per player count. For 2 players it is room 2, the last one
        // played, not the refused room 3.
        assertEquals(2, AppPreferences.getInstance().getLastUsedBetId(2));
    }

    @Test
    public void gameExitDialogConfirmsOnlyOnYesAndItsCloseButtonCancels() {
        final List<String> calls = new ArrayList<>();
        Activity activity = activity();
        GameExitDialog dialog = new GameExitDialog(activity, activity, 1);
        dialog.setListener(new GameExitDialog.GameExitListener() {
            public void onConfirm() { calls.add("confirm"); }
            public void onCancel() { calls.add("cancel"); }
        });
        dialog.show();
        dialog.findViewById(R.id.close_exitDialog).performClick();
        dialog.findViewById(R.id.no_exitDialog).performClick();
        dialog.findViewById(R.id.yes_exitDialog).performClick();
        // Close and no both report cancel and only yes confirms; the dialog stays up to take all
        // three clicks.
        assertEquals(Arrays.asList("cancel", "cancel", "confirm"), calls);
    }

    @Test
    public void aRewardedRankThatStaysInItsLeagueKeepsItsRewardClaimable() {
        // The claim flag starts true so the test can show it is kept, not merely never set.
        AppPreferences.getInstance().setCanClaimLeagueData(true);
        LeagueLevelUpDialog dialog = new LeagueLevelUpDialog(activity());
        dialog.setLeague(3);
        dialog.setNewLeague(3);
        // Old and new league are both 3, so there is no promotion, yet rank 2 with 12 gems must
        // still show the collect button and keep the flag.
        dialog.setRank(2);
        dialog.setGems(12);
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.collect).getVisibility());
        assertTrue(AppPreferences.getInstance().isCanClaimLeagueData());
    }

    @Test
    public void resultListsRankEqualScoresTogetherAndShowEachPaidRank() {
        List<UserProfile> players = new ArrayList<>();
        // Scores 900, 500, 500 and 100. The tied 500s share rank 2 and the 100 takes rank 3, not
        // 4, so ranks are dense.
        long[] coins = {900, 500, 500, 100};
        for (int i = 0; i < coins.length; i++) {
            UserProfile p = new UserProfile();
            p.setUid("u" + i);
            p.setCoins(coins[i]);
            players.add(p);
        }
        // The third argument names the player whose rank getPlayerRank reports; u2 holds the
        // second 500.
        LeaderBoardAdapter adapter = new LeaderBoardAdapter(activity(), new ArrayList<UserProfile>(), "u2");
        adapter.setPlayers(players);
        assertEquals(2, adapter.getPlayerRank());
        // setPlayers writes each rank back into the profiles it was given, so players.get(3), with
        // 100 coins, reads 3.
        assertEquals(3, players.get(3).getRank());

        CoinDistribution prizes = new CoinDistribution();
        prizes.setC1(300);
        // Only first and second prizes are set, so the third winner row is expected to be gone.
        prizes.setC2(100);
        CoinDistributionDialog dialog = new CoinDistributionDialog(activity(), 3);
        dialog.setResult(prizes);
        dialog.show();
        assertTrue(((TextView) dialog.findViewById(R.id.winner1Text__coinDistributionDialog)).getText().toString().contains("300"));
        assertTrue(((TextView) dialog.findViewById(R.id.winner2Text__coinDistributionDialog)).getText().toString().contains("100"));
        assertEquals(View.GONE, dialog.findViewById(R.id.winner3Parent_coinDistributionDialog).getVisibility());
        dialog.findViewById(R.id.close_coinDistributionDialog).performClick();
        // Close dismisses this dialog, unlike ExitDialog above.
        assertFalse(dialog.isShowing());
    }

    // ---- from the program's start ----

    private static MainActivity launchHome() {
        // Android starts the manifest's content providers with the app; Robolectric starts them on use.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        // Launch of a fresh install; finishing it leaves its stored first-launch state behind.
        Robolectric.buildActivity(MainActivity.class, launcher).setup().get().finish(); // first launch: tutorial
        // a signed-in player (anonymous account with a stored profile) gets home on later launches
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        // Second build of the same launcher intent; the state from the first launch plus the
        // signed-in account route it to home.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // the splash covers home until remote config completes
        for (int i = 0; i < 100 && (fm.findFragmentByTag("home") == null || !fm.findFragmentByTag("home").isResumed()
                || fm.findFragmentByTag("splashScreen") != null); i++) {
            // At most 100 half-second steps, 50 s of looper time, stopping early once home exists
            // and is resumed and the splash is gone.
            idle();
        }
        // If the limit ran out without home, the test fails here rather than later on a null
        // fragment.
        assertNotNull("home did not come up", fm.findFragmentByTag("home"));
        return activity;
    }

    /** The last shown dialog of the given type that is still showing, or null. */
    public static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        // Walks every dialog Robolectric recorded, in show order, and keeps overwriting, so the
        // last showing one of the type wins; dismissed ones are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    @Test
    public void homeSettingsButtonOpensSettingsAndTheSoundRowTogglesTheStoredSound() {
        MainActivity activity = launchHome();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        // Set after launch so the dialog built on the click reads sound on.
        AppPreferences.getInstance().setSoundState(activity, true);
        home.getView().findViewById(R.id.settings_home).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsDialog);
        // Through the app's own listener, the sound row stores false and the open dialog redraws
        // as off.
        dialog.findViewById(R.id.soundParent).performClick();
        assertFalse(AppPreferences.getInstance().isSoundState(activity));
        assertEquals(R.drawable.rule_deactivate, drawableRes(dialog.findViewById(R.id.sound_toggleButton)));
    }

    @Test
    public void homeAnnouncesEachNewLevelOnceAndItsButtonLeadsToTheLeagueIntroAndInfo() {
        MainActivity activity = launchHome();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        Account account = new Account();
        account.setL(3);
        AppPreferences.getInstance().setUserStats(account);
        AppPreferences.getInstance().setLastShownLevel(2);
        AppPreferences.getInstance().setLeagueStatus(1);
        // Account level 3 against a last shown level of 2 leaves one level to announce. League
        // status 1 with intro level 3 is the state under which the intro is expected to follow.
        AppPreferences.getInstance().setLeagueIntroLevel(3);
        home.checkLevelUp();
        idle();
        LevelUpDialog levelUp = shown(LevelUpDialog.class);
        assertEquals("3", ((TextView) levelUp.findViewById(R.id.levelTextView_levelUp)).getText().toString());
        // The announced level is stored as soon as the dialog shows, which is what keeps the later
        // call from announcing it again.
        assertEquals(3, AppPreferences.getInstance().getLastShownLevel());
        // Share closes the level-up dialog and the league intro takes its place.
        levelUp.findViewById(R.id.share_levelUp).performClick();
        assertFalse(levelUp.isShowing());
        LeagueIntroDialog intro = shown(LeagueIntroDialog.class);
        intro.findViewById(R.id.knowMore).performClick();
        idle();
        // League info appears as a child fragment of home, found by tag.
        assertNotNull(home.getChildFragmentManager().findFragmentByTag("leagueInfoDialog"));
        home.checkLevelUp();
        idle();
        assertNull("the same level is not announced twice", shown(LevelUpDialog.class));
    }

    @Test
    public void dailyBonusChestCanBeClaimedOnlyOnce() {
        MainActivity activity = launchHome();
        activity.showRoomAd(LudoUtils.getCurrentDate()); // the activity's chest (nothing in 9.20 calls it)
        idle();
        idle();
        // Three idles advance 1.5 s, past the 1 s delay.
        idle(); // the claim button shows with the looping prompt, 1 s after the reveal
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DailyBonusDialog);
        View claim = dialog.findViewById(R.id.claim_dailyBonus);
        assertEquals(View.VISIBLE, claim.getVisibility());
        claim.performClick();
        // The first claim must disable the button; the second tap checks it stays disabled.
        assertFalse("a claim disables the button", claim.isEnabled());
        claim.performClick();
        assertFalse("a second tap claims nothing more", claim.isEnabled());
        dialog.findViewById(R.id.close_bonusDialog).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeAvatarOpensStatsWhoseEditButtonChangesAvatarAndName() {
        MainActivity activity = launchHome();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        home.getView().findViewById(R.id.userDp_home).performClick();
        idle();
        Dialog stats = ShadowDialog.getLatestDialog();
        assertEquals("Tester", ((TextView) stats.findViewById(R.id.tv_player_name)).getText().toString());
        // Edit closes the stats dialog and opens the name dialog in its place.
        stats.findViewById(R.id.editInfo).performClick();
        idle();
        assertFalse(stats.isShowing());
        NameDialog name = shown(NameDialog.class);
        name.findViewById(R.id.profileImage).performClick();
        AvatarDialog avatars = shown(AvatarDialog.class);
        RecyclerView grid = (RecyclerView) avatars.findViewById(R.id.imageGridView);
        grid.measure(0, 0);
        // Laid out by hand so view holders exist for the click. Position 4 is the avatar stored as
        // "3", per the later assertion.
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.profile_pics).performClick(); // "3"
        avatars.findViewById(R.id.call_continue_changeAvtar).performClick();
        assertFalse(avatars.isShowing());
        ((EditText) name.findViewById(R.id.nameEditText)).setText("Asha");
        // Continue stores the new name and avatar together and home's name label updates.
        name.findViewById(R.id.call_continue).performClick();
        idle();
        assertFalse(name.isShowing());
        assertEquals("Asha", AppPreferences.getInstance().getUserData().getN());
        assertEquals("3", AppPreferences.getInstance().getUserData().getA());
        assertEquals("Asha", ((TextView) home.getView().findViewById(R.id.userName_home)).getText().toString());
    }

    private static Map<String, Object> map(Object... pairs) {
        // Builds a map from alternating key and value arguments. Keys must be strings, and an odd
        // count fails at pairs[i + 1].
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void aFinishedFourPlayerRoomShowsTheWinnerAndTheCoinPileItsPrizes() {
        MainActivity activity = launchHome();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Account rich = new Account();
        // 100000 coins so no room is refused for cost.
        rich.setCoins(100000);
        AppPreferences.getInstance().setUserStats(rich);
        // home's "play with friends" opens the challenge screen with this data; the host creates a room and starts it
        FragmentNavigator.getInstance().showScreen(activity, 13, true, "challengeModeScreen",
                "{\"lobbyName\":\"lobby4\",\"challenge_mode\":true,\"audio_state\":0,\"gold_Room\":false}");
        idle();
        activity.getSupportFragmentManager().findFragmentByTag("challengeModeScreen").getView()
                .findViewById(R.id.createRoom_challengeFragment).performClick();
        idle();
        // The host dialog's start button launches the room made above.
        shown(HostDialog.class).findViewById(R.id.startGame_hostDialog).performClick();
        idle();
        // the matchmaking server (not part of the app) starts game g1 with four seats, this player on p1
        Map<String, Object> overview = map("c", 0, "P", map("p1", map("s", 1), "p2", map("s", 1), "p3", map("s", 1), "p4", map("s", 1)),
                "u1", uid, "u2", "u2", "u3", "u3", "u4", "u4");
        // The move record takes the server timestamp placeholder for t.
        Map<String, Object> move = map("c", 1, "u", "p2", "t", ServerValue.TIMESTAMP);
        String[] tokens = {"e", "f", "g", "h", "i", "j", "k", "l", "n", "o", "p", "q", "r", "s", "v", "w"};
        for (int i = 0; i < tokens.length; i++) {
            // Each of the sixteen keys gets a distinct value, 77 through 92 in order.
            move.put(tokens[i], 77 + i);
        }
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").setValue(map("O", overview, "M", move, "s", 2));
        // The matching record is kept in a second database instance named by a resource, under ps
        // and the uid; its id g1 points at the game written above.
        FirebaseDatabase.getInstance(activity.getString(R.string.realTimeDbMatchingInstance)).getReference()
                .child("ps").child(uid).setValue(map("id", "g1", "s", 1, "w", "p1", "g", 1, "p", 4));
        idle();
        // Fetched before the result arrives so its coin pile can still be tapped after the winner
        // dialog closes.
        Fragment board = activity.getSupportFragmentManager().findFragmentByTag("multiPlayerScreen")
                .getChildFragmentManager().findFragmentById(R.id.gameViewHolder);
        // p1 finished first: the server writes the places and prizes
        FirebaseDatabase.getInstance().getReference().child("G").child("g1").child("O").child("W")
                .setValue(map("w1", "p1", "c1", 300, "c2", 100));
        idle();
        WinnerDialog winner = shown(WinnerDialog.class);
        // The 300 shown is the c1 value just written.
        assertEquals("You have won 300 coins", ((TextView) winner.findViewById(R.id.coins_winnerDialog)).getText().toString());
        winner.findViewById(R.id.watch_winnerDialog).performClick();
        assertFalse("watching on closes the dialog", winner.isShowing());
        // The coin pile on the board reopens the prizes in a CoinDistributionDialog.
        board.getView().findViewById(R.id.coinPile_game).performClick();
        CoinDistributionDialog prizes = shown(CoinDistributionDialog.class);
        assertTrue(((TextView) prizes.findViewById(R.id.winner1Text__coinDistributionDialog)).getText().toString().contains("300"));
    }

    @Test
    public void whatsNewWantsTheTermsTickedAndIsShownOnce() {
        MainActivity activity = launchHome();
        AppPreferences.getInstance().setTermsAndConditions(false);
        // Both flags start false so the refusal, and then what OK stores, can be seen.
        AppPreferences.getInstance().setUserLearnedNewFeatures(false);
        activity.showWhatsNewDialog();
        idle();
        WhatsNewDialog dialog = shown(WhatsNewDialog.class);
        dialog.findViewById(R.id.ok_whatsNew1).performClick();
        assertTrue("OK without the terms ticked is refused", dialog.isShowing());
        assertFalse(AppPreferences.getInstance().isUserLearnedNewFeatures());
        ((CheckBox) dialog.findViewById(R.id.tNcCheckbox_whatsNew)).setChecked(true);
        // With the box ticked, OK closes the dialog and stores both flags.
        dialog.findViewById(R.id.ok_whatsNew1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppPreferences.getInstance().isTermsAndConditions());
        assertTrue(AppPreferences.getInstance().isUserLearnedNewFeatures());
        activity.showWhatsNewDialog();
        idle();
        // The learned-new-features flag now stops the dialog from showing.
        assertNull("seen once, not shown again", shown(WhatsNewDialog.class));
    }

    @Test
    public void updateDialogLaterClosesItAndAForcedOneOffersOnlyTheStore() {
        MainActivity activity = launchHome();
        // 1 gives the optional update and 2 the forced one, as the assertions below show.
        activity.showUpdateDialog(1);
        ExitDialog optional = shown(ExitDialog.class);
        assertEquals(activity.getString(R.string.upDateAvailable), ((TextView) optional.findViewById(R.id.title)).getText().toString());
        // On the optional dialog, no acts as "later" and closes it.
        optional.findViewById(R.id.no_exitDialog).performClick();
        assertFalse(optional.isShowing());

        activity.showUpdateDialog(2);
        ExitDialog forced = shown(ExitDialog.class);
        assertEquals(View.GONE, forced.findViewById(R.id.no_exitDialog).getVisibility());
        // The forced dialog hides both ways out, leaving only the store button.
        assertEquals(View.GONE, forced.findViewById(R.id.close_exitDialog).getVisibility());
        forced.findViewById(R.id.yes_exitDialog).performClick();
        // The store launch is read from the application's record of started activities.
        Intent store = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.jaldarix.ludo", store.getDataString());
        assertTrue("a forced update stays until the app is updated", forced.isShowing());
    }

    @Test
    public void aboutLogoTapsOpenThePasswordPanelWhoseSwitchStoresDebugMode() {
        MainActivity activity = launchHome();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        home.getView().findViewById(R.id.settings_home).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.aboutUsParent).performClick();
        idle();
        Fragment about = activity.getSupportFragmentManager().findFragmentByTag("aboutUsScreen");
        assertNotNull(about);
        View logo = about.getView().findViewById(R.id.about_logo);
        // Five taps on the logo open the password panel.
        for (int i = 0; i < 5; i++) logo.performClick();
        DebugInfoDialog info = shown(DebugInfoDialog.class);
        ((EditText) info.findViewById(R.id.password_debugInfo)).setText("guess");
        info.findViewById(R.id.submitPassword_debugInfo).performClick();
        // A wrong password leaves the login section showing.
        assertEquals("a wrong password keeps the login", View.VISIBLE, info.findViewById(R.id.logInParent_debugInfo).getVisibility());
        // Debug mode is cleared first so the checkbox's effect is visible: ticking it stores true
        // at once, with no submit.
        AppPreferences.getInstance().setDebugMode(false);
        ((CheckBox) info.findViewById(R.id.enableDebugMode_debugInfo)).setChecked(true);
        assertTrue(AppPreferences.getInstance().isDebugMode());
        info.dismiss();
        logo.performClick();
        logo.performClick();
        // With debug mode on, two taps followed by three seconds of looper time are expected to
        // open the debug options.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the tap window
        assertNotNull("two taps in debug mode open the debug options", shown(DebugDialog.class));
    }
}
