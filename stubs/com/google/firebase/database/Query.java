// Stand-in for com.google.firebase.database.Query (firebase-database): a location of the in-memory tree
// (see Repo), optionally limited to its last children in key order; listeners attached to it see the
// matching data.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final Repo repo;
    final List<String> path;
    private final int limitToLast;

    Query(Repo repo, List<String> path) {
        this(repo, path, -1);
    }

    private Query(Repo repo, List<String> path, int limitToLast) {
        this.repo = repo;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.limitToLast = limitToLast;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(repo, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addRegistration(new Repo.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addRegistration(new Repo.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addRegistration(new Repo.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeRegistrations(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeRegistrations(path, listener);
    }

    /** All data is held in memory, so every location is always synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public Query limitToLast(int limit) {
        return new Query(repo, path, limit);
    }

    /** The data this query sees now: the node itself, or its last children in key order. */
    Object view(Repo repo) {
        Object node = repo.get(path);
        if (limitToLast < 0) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(Repo.children(node).entrySet());
        if (entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        if (entries.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
