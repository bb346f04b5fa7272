// Stand-in for com.google.firebase.appindexing.FirebaseUserActions (firebase-appindexing): user actions are
// written to the log instead of being indexed.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public Task<Void> start(Action action) {
        Log.d("FirebaseUserActions", "start " + action);
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        Log.d("FirebaseUserActions", "end " + action);
        return Tasks.forResult(null);
    }
}
