package com.jaldarix.ludo.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.d_2;
import com.google.firebase.firestore.f_2;

/**
 * Fields start null, and getFirestore returns null until setFirestore has been called.
 */
public class FirebaseHolder {
  private FirebaseAuth auth;
  private d_2 database;
  private f_2 firestore;

  public void setAuth(FirebaseAuth auth) {
    this.auth = auth;
  }

  public void setDatabase(d_2 database) {
    this.database = database;
  }

  public f_2 getFirestore() {
    return firestore;
  }

  public void setFirestore(f_2 firestore) {
    this.firestore = firestore;
  }
}
