// Stand-in for com.google.firebase.database.ValueEventListener (firebase-database).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
