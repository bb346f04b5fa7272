// Part of the stand-in for the Firebase Realtime Database (firebase-database): the in-memory JSON tree of
// one database instance, shared by every reference of the process, with its listener registrations.
// Nodes are immutable once stored: a write copies the maps along its path. Leaves are Long, Double,
// String or Boolean; an object is a map sorted in Firebase key order; an empty object is no node (null).
// Events are posted to the main Looper, as Firebase delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Repo {
    /** Firebase key order: keys that are 32-bit integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            } else if (ia != null) {
                return -1;
            } else if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    final String url;
    final FirebaseDatabase database;
    private Object root;
    private Object info;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> disconnectOps = new ArrayList<>();

    Repo(String url, FirebaseDatabase database) {
        this.url = url;
        this.database = database;
        info = setAt(null, Arrays.asList("connected"), 0, Boolean.TRUE);
        info = setAt(info, Arrays.asList("serverTimeOffset"), 0, 0L);
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.startsWith("0") && key.length() > 1) || key.startsWith("-0")) {
            return null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object getAt(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    /** Returns a copy of node with value at path (null removes it, and parents left empty). */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        String key = path.get(index);
        Object child = setAt(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean isInfo(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info");
    }

    synchronized Object get(List<String> path) {
        return isInfo(path) ? getAt(info, path, 1) : getAt(root, path, 0);
    }

    /** Stores an already-converted value (see ValueConverter) and raises the events it causes. */
    synchronized void set(List<String> path, Object value) {
        setQuietly(path, value);
        raiseEvents();
    }

    private void setQuietly(List<String> path, Object value) {
        Object resolved = ServerValue.resolve(value, System.currentTimeMillis());
        // A write under .info made through a reference is stored like any other write, while the
        // SDK rejects it with DatabaseException.
        if (isInfo(path)) {
            info = setAt(info, path, 1, resolved);
        } else {
            root = setAt(root, path, 0, resolved);
        }
    }

    /** Writes each child (keys may be paths) as one change. */
    synchronized void update(List<String> path, Map<String, Object> children) {
        updateQuietly(path, children);
        raiseEvents();
    }

    private void updateQuietly(List<String> path, Map<String, Object> children) {
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(parsePath(entry.getKey()));
            setQuietly(childPath, entry.getValue());
        }
    }

    /** Records a write (a value, or an update map when isUpdate) to run when the connection drops. */
    synchronized void addDisconnectOp(List<String> path, Object value, boolean isUpdate) {
        disconnectOps.add(new Object[]{path, value, isUpdate});
    }

    synchronized void cancelDisconnectOps(List<String> path) {
        for (Iterator<Object[]> it = disconnectOps.iterator(); it.hasNext(); ) {
            @SuppressWarnings("unchecked")
            List<String> opPath = (List<String>) it.next()[0];
            if (opPath.size() >= path.size() && opPath.subList(0, path.size()).equals(path)) {
                it.remove();
            }
        }
    }

    /** The connection is lost: the server runs the recorded onDisconnect writes; .info/connected is false. */
    @SuppressWarnings("unchecked")
    synchronized void disconnect() {
        for (Object[] op : disconnectOps) {
            List<String> path = (List<String>) op[0];
            if ((Boolean) op[2]) {
                updateQuietly(path, (Map<String, Object>) op[1]);
            } else {
                setQuietly(path, op[1]);
            }
        }
        disconnectOps.clear();
        setQuietly(Arrays.asList(".info", "connected"), Boolean.FALSE);
        raiseEvents();
    }

    synchronized void connect() {
        if (!Boolean.TRUE.equals(get(Arrays.asList(".info", "connected")))) {
            set(Arrays.asList(".info", "connected"), Boolean.TRUE);
        }
    }

    // ---- listeners ----

    static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Object lastView;
        boolean active = true;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    synchronized void addRegistration(final Registration registration) {
        Object view = registration.query.view(this);
        registration.lastView = view;
        if (registration.listener instanceof ValueEventListener) {
            postValue(registration, view);
            if (registration.once) {
                return;
            }
        } else {
            String previous = null;
            for (Map.Entry<String, Object> child : children(view).entrySet()) {
                postChild(registration, 0, child.getKey(), child.getValue(), previous);
                previous = child.getKey();
            }
        }
        registrations.add(registration);
    }

    synchronized void removeRegistrations(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : Collections.<String, Object>emptyMap();
    }

    private void raiseEvents() {
        for (Registration registration : new ArrayList<>(registrations)) {
            Object view = registration.query.view(this);
            Object last = registration.lastView;
            if (view == null ? last == null : view.equals(last)) {
                continue;
            }
            registration.lastView = view;
            if (registration.listener instanceof ValueEventListener) {
                postValue(registration, view);
            } else {
                Map<String, Object> oldChildren = children(last);
                Map<String, Object> newChildren = children(view);
                for (Map.Entry<String, Object> child : oldChildren.entrySet()) {
                    if (!newChildren.containsKey(child.getKey())) {
                        postChild(registration, 2, child.getKey(), child.getValue(), null);
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> child : newChildren.entrySet()) {
                    Object old = oldChildren.get(child.getKey());
                    if (old == null) {
                        postChild(registration, 0, child.getKey(), child.getValue(), previous);
                    } else if (!old.equals(child.getValue())) {
                        postChild(registration, 1, child.getKey(), child.getValue(), previous);
                    }
                    previous = child.getKey();
                }
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void postValue(final Registration registration, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getRef(), view);
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                }
            }
        });
    }

    /** kind 0: added, 1: changed, 2: removed. */
    private void postChild(final Registration registration, final int kind, String key, Object value,
                           final String previous) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.getRef().child(key), value);
        post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                ChildEventListener listener = (ChildEventListener) registration.listener;
                if (kind == 0) {
                    listener.onChildAdded(snapshot, previous);
                } else if (kind == 1) {
                    listener.onChildChanged(snapshot, previous);
                } else {
                    listener.onChildRemoved(snapshot);
                }
            }
        });
    }
}
