// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database): one in-memory tree per
// database URL (see Repo), shared by the whole process, so two screens see each other's writes (a new
// application, as in each Robolectric test, starts with empty databases: see ProcessScope).
// The in-process database is always reachable, and every screen of the process shares its connection,
// so goOffline() changes nothing. A test that wants a lost connection calls simulateDisconnect(): the
// recorded onDisconnect writes run and .info/connected becomes false, until goOnline().
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ProcessScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    static final String DEFAULT_URL = "https://default.firebaseio.local";
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static Object process;

    private final Repo repo;

    private FirebaseDatabase(String url) {
        repo = new Repo(url, this);
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    /** The database at the app's database URL. */
    public static FirebaseDatabase getInstance(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        return getInstance(url == null ? DEFAULT_URL : url);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url;
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        if (ProcessScope.application() != process) {
            INSTANCES.clear();
            process = ProcessScope.application();
        }
        FirebaseDatabase database = INSTANCES.get(key);
        if (database == null) {
            database = new FirebaseDatabase(key);
            INSTANCES.put(key, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.parsePath(path));
    }

    /** All data is in memory; there is nothing else to persist. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public void goOnline() {
        repo.connect();
    }

    /** Keeps the shared connection that the other screens of the process use (see the class comment). */
    public void goOffline() {
    }

    /** For tests: the connection drops as when a device loses its network. */
    public void simulateDisconnect() {
        repo.disconnect();
    }
}
