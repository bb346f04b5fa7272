package com.jaldarix.ludo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaldarix.ludo.R;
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

/**
 * Online play from the program's start: two MainActivity instances in one process are two players
 * sharing the database stand-in. Player A creates a private room on the challenge screen, player B
 * joins it by the room id A was shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jaldarix.ludo", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static void signIn(String name, String uid) {
        // The Facebook SDK initializes itself through its content provider in the app; Robolectric doesn't run providers.
        com.facebook.FacebookSdk.sdkInitialize(org.robolectric.RuntimeEnvironment.application);
        FirebaseAuth.setCurrentUserForTest(uid);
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
    public void privateRoomCreatedByOneIsJoinedByIdByTheOther() {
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

        // Player B: the second activity of the process, another signed-in user.
        signIn("Bob", "playerBobUid00000000000000002");
        String uidB = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(!uidA.equals(uidB));
        MainActivity b = launch();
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
    }
}
