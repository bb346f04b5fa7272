// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): a generated instance id and a
// messaging token derived from it, stable for the process until deleteInstanceId() drops them (the next
// call makes new ones).
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseInstanceId instance;

    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getId() {
        if (id == null) {
            id = randomString(11);
        }
        return id;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":APA91b" + randomString(134);
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return builder.toString();
    }
}
