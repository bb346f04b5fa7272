// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (firebase-auth): the credential
// already belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
