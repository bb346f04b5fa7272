// Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions): one callable
// function; its calls fail as no functions server is reachable (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException(
                "UNAVAILABLE: no server for function " + name, FirebaseFunctionsException.Code.UNAVAILABLE, null));
    }
}
