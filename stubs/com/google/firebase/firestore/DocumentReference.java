// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore): a document of the
// in-memory store of its FirebaseFirestore; a snapshot listener is told its current state at once.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final boolean[] removed = new boolean[1];
        final DocumentSnapshot snapshot = new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1),
                firestore.document(path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!removed[0]) {
                    listener.onEvent(snapshot, null);
                }
            }
        });
        return new ListenerRegistration() {
            @Override
            public void remove() {
                removed[0] = true;
            }
        };
    }
}
