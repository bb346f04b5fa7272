package com.jaldarix.ludo.game_2.data;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Singleton class for syncing local time with server time.
 */

public class ServerTimeSyncer {
    private static final String TAG = "###";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ServerTimeSyncer serverTimeSyncer = new ServerTimeSyncer();

    public static ServerTimeSyncer getInstance() {
        return serverTimeSyncer;
    }

    private DatabaseReference mServerTimeOffsetReference;
    /**
     * Stays 0 until the first usable snapshot arrives.
     */
    private long mServerTimeOffset;
    private long appStartTime = 0L;

    private ServerTimeSyncer() {
    }

    /**
     * Returns approximate local time that corresponds to the given server time.
     *
     * @param serverTime Server time
     * @return Local time
     */
    public long getLocalTime(long serverTime) {
        return serverTime + mServerTimeOffset;
    }

    /**
     * Starts syncing the server time offset if it is not already being synced.
     */
    public void startServerTimeSync(FirebaseDatabase firebaseDatabaseInstance) {
        // A non-null reference means a listener is already attached. Repeated calls attach no
        // second listener.
        if (mServerTimeOffsetReference == null) {
            mServerTimeOffsetReference = firebaseDatabaseInstance.getReference("/.info/serverTimeOffset");
            mServerTimeOffsetReference.a(mServerTimeOffsetListener);
        }
    }

    /**
     * Stops syncing server time.
     */
    public void stopServerTimeSync() {
        if (mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.c(mServerTimeOffsetListener);
            // Clearing the reference lets a later startServerTimeSync attach again.
            mServerTimeOffsetReference = null;
        }
    }

    private final ValueEventListener mServerTimeOffsetListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot != null && snapshot.b() != null) {
                // A snapshot that fails the guard keeps the previous offset.
                mServerTimeOffset = snapshot.getValue(Long.class); // Set class member
                // 0 means unset, so only the first snapshot sets the start time. For example,
                // local time 1_000_000 with offset -250 gives 999_750. A value set earlier through
                // setAppStartTime is kept.
                if (getAppStartTime() == 0) {
                    setAppStartTime(System.currentTimeMillis() + mServerTimeOffset);
                }
            }
            Log.d(TAG, "Server time offset set to: " + mServerTimeOffset);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.w(TAG, "Server time sync cancelled");
        }
    };

    /**
     * Returns the given timestamp unchanged.
     *
     * @param localTime Timestamp
     * @return The same timestamp
     */
    public long convertServerTimestampToLocal(long localTime) {
        return localTime;
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    public void setAppStartTime(long appStartTime) {
        this.appStartTime = appStartTime;
    }
    
    public void resetTimeOffset() {
        // Does nothing when sync is not running.
        if (mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.c().d();
        }
    }
}
