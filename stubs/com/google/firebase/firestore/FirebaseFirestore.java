// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore): an in-memory document
// store per Firebase app. Only the matching server writes the documents this app reads, and there is no
// such server here, so the documents it listens to don't exist.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ProcessScope;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();
    private static Object process;

    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            if (ProcessScope.application() != process) {
                INSTANCES.clear();
                process = ProcessScope.application();
            }
            FirebaseFirestore firestore = INSTANCES.get(app.getName());
            if (firestore == null) {
                firestore = new FirebaseFirestore();
                INSTANCES.put(app.getName(), firestore);
            }
            return firestore;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> document(String path) {
        return documents.get(path);
    }
}
