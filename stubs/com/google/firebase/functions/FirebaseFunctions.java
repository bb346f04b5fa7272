// Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions): the callable server
// functions (matchmaking, friend requests ...). There is no functions server, so each call fails with
// FirebaseFunctionsException (Code.UNAVAILABLE), which the callers handle.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
