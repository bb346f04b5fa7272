// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database): a path in the
// in-memory tree of its database (see Repo). Writes are stored at once, listeners of every reference of
// the process see them, and the returned Tasks complete successfully.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path);
    }

    /**
     * There is no key check here: the SDK throws DatabaseException for path characters such as
     * '.', '#', '$', '[' or ']', but this stub accepts them.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.parsePath(pathString));
        return new DatabaseReference(repo, childPath);
    }

    /** A child with a new key: unique, and later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
    }

    public FirebaseDatabase getDatabase() {
        return repo.database;
    }

    public Task<Void> setValue(Object value) {
        repo.set(path, ValueConverter.toNode(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        repo.set(path, ValueConverter.toNode(value));
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        // Overlapping keys, where one is a path inside another, are not rejected as the SDK
        // rejects them; they are written in HashMap order.
        repo.update(path, convertUpdate(update));
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        repo.update(path, convertUpdate(update));
        complete(listener);
    }

    public Task<Void> removeValue() {
        repo.set(path, null);
        return Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        repo.set(path, null);
        complete(listener);
    }

    /** Runs the handler on the current value and stores its result, as one step against other writes. */
    public void runTransaction(final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object stored;
        synchronized (repo) {
            Object current = repo.get(path);
            stored = current;
            try {
                // The handler runs once, on the calling thread and against the stored value; the
                // SDK runs it on its own thread and may run it again.
                Transaction.Result result = handler.doTransaction(new MutableData(getKey(), current));
                if (result.success) {
                    repo.set(path, result.node);
                    stored = repo.get(path);
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
        }
        final DatabaseError finalError = error;
        final boolean finalCommitted = committed;
        final DataSnapshot snapshot = new DataSnapshot(this, stored);
        Repo.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalCommitted, snapshot);
            }
        });
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) {
            return;
        }
        Repo.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    static Map<String, Object> convertUpdate(Map<String, Object> update) {
        Map<String, Object> converted = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            converted.put(entry.getKey(), ValueConverter.toNode(entry.getValue()));
        }
        return converted;
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        StringBuilder id = new StringBuilder(new String(timeChars));
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            for (; i >= 0 && lastRandomChars[i] == 63; i--) {
                lastRandomChars[i] = 0;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id.append(PUSH_CHARS.charAt(lastRandomChars[i]));
        }
        return id.toString();
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(repo.url);
        for (String segment : path) {
            // Segments are appended as they are, while the SDK percent-encodes each key in the
            // URL.
            url.append('/').append(segment);
        }
        return url.toString();
    }
}
