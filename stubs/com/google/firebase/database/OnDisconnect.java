// Stand-in for com.google.firebase.database.OnDisconnect (firebase-database): writes the server makes when
// this client's connection drops. They are recorded and run by FirebaseDatabase.simulateDisconnect().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class OnDisconnect {
    private final Repo repo;
    private final List<String> path;

    OnDisconnect(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        repo.addDisconnectOp(path, ValueConverter.toNode(value), false);
        // The Task completes at once, while the SDK's Task completes only after the server has
        // recorded the write.
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        repo.addDisconnectOp(path, DatabaseReference.convertUpdate(update), true);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        repo.addDisconnectOp(path, null, false);
        return Tasks.forResult(null);
    }

    public Task<Void> cancel() {
        repo.cancelDisconnectOps(path);
        return Tasks.forResult(null);
    }
}
