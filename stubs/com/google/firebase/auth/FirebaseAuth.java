// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): local sign-in. Anonymous sign-in
// creates a user with a generated uid kept for the process (see ProcessScope); credential (Facebook) sign-in needs the auth
// back end and fails with FirebaseNetworkException.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.ProcessScope;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private static Object process;

    private FirebaseUser currentUser;
    private final Map<String, FirebaseUser> testUsers = new HashMap<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.DEFAULT_APP_NAME);
    }

    /** Each Firebase app has its own signed-in user. */
    public static FirebaseAuth getInstance(FirebaseApp app) {
        return getInstance(app.getName());
    }

    private static synchronized FirebaseAuth getInstance(String appName) {
        if (ProcessScope.application() != process) {
            INSTANCES.clear();
            process = ProcessScope.application();
        }
        FirebaseAuth auth = INSTANCES.get(appName);
        if (auth == null) {
            auth = new FirebaseAuth();
            INSTANCES.put(appName, auth);
        }
        return auth;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The signed-in user's uid, null when no one is signed in. */
    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(newUid(), true);
        }
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseNetworkException(
                "A network error has occurred: the " + credential.getProvider() + " sign-in back end is not reachable"));
    }

    /**
     * For tests that play two users in one process: makes an anonymous user with this uid the signed-in
     * user of the default app (one user object per uid).
     */
    public static void setCurrentUserForTest(String uid) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            FirebaseUser user = auth.testUsers.get(uid);
            if (user == null) {
                user = new FirebaseUser(uid, true);
                auth.testUsers.put(uid, user);
            }
            auth.currentUser = user;
        }
    }

    /**
     * For tests: makes a user with this uid, already signed in with that provider (e.g. "facebook.com"),
     * the signed-in user of the default app.
     */
    public static void setCurrentUserForTest(String uid, String provider) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            FirebaseUser user = new FirebaseUser(uid, false, provider);
            auth.testUsers.put(uid, user);
            auth.currentUser = user;
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
