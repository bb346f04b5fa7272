// Stand-in for com.google.firebase.FirebaseNetworkException (firebase-common): the error a call gets
// when the Firebase back end can't be reached.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
