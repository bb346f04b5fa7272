/*
 * Holds references to a Firebase Auth, Realtime Database and Firestore instance, each set from
 * outside through its setter; of the three, only the Firestore instance can be read back through
 * this class.
 */
package com.jaldarix.ludo.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

public class FirebaseHolder {
  private FirebaseAuth auth;
  private FirebaseDatabase database;
  private FirebaseFirestore firestore;

  public void setAuth(FirebaseAuth auth) {
    this.auth = auth;
  }

  public void setDatabase(FirebaseDatabase database) {
    this.database = database;
  }

  public FirebaseFirestore getFirestore() {
    return firestore;
  }

  public void setFirestore(FirebaseFirestore firestore) {
    this.firestore = firestore;
  }
}
