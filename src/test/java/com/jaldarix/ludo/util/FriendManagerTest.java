/*
 * Checks FriendManager under Robolectric against data written straight into the buddy database,
 * where entries under N/me feed loadBuddyDetails and keys under B/me feed loadFriendIds. The first
 * test loads both, idles the main looper so the callbacks run, then answers Ann's entry and checks
 * the friend set. The second seeds a Facebook token, the cached Facebook friend ids and each one's
 * stored game id, then runs the Facebook fetch. Both call clearAll on the shared singleton before
 * use, so state left by the other test does not leak in.
 */
package com.jaldarix.ludo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.BuddyInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Buddy lists and friend requests as another player's client writes them into the buddy database
 * (the database stand-in at the realTimeDbBuddyInstance setting).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {

    /**
     * Builds one N entry; only n and s differ between the two seeded buddies, and with Ann at s
     * "1" and Bob at "0" only ann is expected back from loadBuddyDetails.
     */
    private static Map<String, Object> buddy(String name, String s, String t) {
        Map<String, Object> m = new HashMap<>();
        m.put("a", "1");
        m.put("n", name);
        m.put("s", s);
        m.put("t", t);
        return m;
    }

    @Test
    public void requestsAndBuddiesLoadAndAnAcceptedRequestBecomesAFriend() {
        Context context = RuntimeEnvironment.getApplication();
        // The database instance is chosen by the URL in the realTimeDbBuddyInstance string
        // resource.
        DatabaseReference root = FirebaseDatabase.getInstance(context.getString(R.string.realTimeDbBuddyInstance)).getReference();
        root.child("N").child("me").child("ann").setValue(buddy("Ann", "1", "0"));
        root.child("N").child("me").child("bob").setValue(buddy("Bob", "0", "0"));
        root.child("B").child("me").child("carl").setValue(true);
        FriendManager manager = FriendManager.getInstance();
        // Clears the singleton after seeding and before loading, so both loads start from the
        // seeded data alone.
        manager.clearAll();

        // One-element arrays stand in for locals, because lambdas can only capture effectively
        // final variables.
        final Map<String, BuddyInfo>[] buddies = new Map[1];
        manager.loadBuddyDetails(context, "me", 5, infos -> buddies[0] = infos);
        final Set<String>[] friends = new Set[1];
        manager.loadFriendIds(context, 5, "me", keys -> friends[0] = keys, true);
        // Runs the callbacks posted to the main looper, so both arrays are filled before the
        // assertions read them.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singleton("ann"), buddies[0].keySet());
        assertEquals("Ann", buddies[0].get("ann").getN());
        assertEquals(Collections.singleton("carl"), friends[0]);

        // the cloud function behind it fails (stand-in); the acceptance is still recorded locally
        manager.respondToFriendRequest("ann", 1, "me");
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isFriend("ann"));
        assertTrue(manager.isFriend("carl"));
        // No looper idle follows, so this passes only if the new map reaches buddies[0] at once or
        // the earlier map no longer holds ann.
        manager.loadBuddyDetails(context, "me", 5, infos -> buddies[0] = infos);
        assertFalse(buddies[0].containsKey("ann"));
    }

    @Test
    public void facebookFriendsWithKnownGameIdsFinishTheFetch() throws Exception {
        // Creating the Facebook init provider initialises the Facebook SDK, which has to happen
        // before an AccessToken can be built and set.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        AccessToken.setCurrentAccessToken(new AccessToken("token-me", "facebook-app", "fbme",
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null));
        // the Graph friend list as an earlier fetch kept it; each Facebook id's game id stored earlier
        Field friendIds = AuthManager.class.getDeclaredField("friendIds");
        // friendIds is private in AuthManager, so reflection is the only way to seed it here.
        friendIds.setAccessible(true);
        friendIds.set(AuthManager.getInstance(), new String[]{"fb1", "fb2"});
        // Maps each Facebook id to a game id, giving the fetch a known game id for every friend in
        // the list.
        AuthManager.getInstance().setPref("fb1", "ann");
        AuthManager.getInstance().setPref("fb2", "bob");
        FriendManager manager = FriendManager.getInstance();
        manager.clearAll();

        // a game screen starts the fetch without a listener
        manager.fetchFacebookFriends(null, null);
        final boolean[] loaded = new boolean[1];
        manager.fetchFacebookFriends(null, list -> loaded[0] = true);
        // Asserted with no looper idle, so the listener has to be called on this thread before
        // fetchFacebookFriends returns.
        assertTrue(loaded[0]);
        // Clears the token so later tests do not see a logged-in Facebook user.
        AccessToken.setCurrentAccessToken(null);
    }
}
