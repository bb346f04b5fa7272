/*
 * Process-wide singleton that keeps a server time offset in memory and turns server times into
 * local ones by adding it. startServerTimeSync stores a reference for "/.info/serverTimeOffset"
 * and hands it the listener, whose onDataChange replaces the offset; until then the offset stays
 * zero. stopServerTimeSync drops the reference so a later start can attach again. The first offset
 * that arrives also fixes appStartTime, once, as the current time plus the offset.
 */
package com.jaldarix.ludo.game_2.model;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ServerTimeSync {

    private static final String TAG = "###";

    /**
     * Created when the class loads; getInstance returns this one object, and the private
     * constructor stops any other from being made.
     */
    private static ServerTimeSync serverTimeSyncer = new ServerTimeSync();
    public static ServerTimeSync getInstance() {
        return serverTimeSyncer;
    }

    private ServerTimeSync() {}

    /**
     * Added to a server time to get a local time; zero until onDataChange first stores a value.
     */
    private long mServerTimeOffset;
    private DatabaseReference mServerTimeOffsetReference;
    /**
     * Zero means not set yet; it is filled only while still zero, so later offset changes leave it
     * as it was.
     */
    private long appStartTime = 0L;

    private final ValueEventListener mServerTimeOffsetListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // If snapshot is null or its b() result is null, the previous offset is kept, and the
            // log line below still reports that old value.
            if (snapshot != null && snapshot.b() != null) {
                mServerTimeOffset = snapshot.getValue(Long.class);
                // Example: offset 250 at local time 1,000,000 sets appStartTime to 1,000,250.
                if (getAppStartTime() == 0L) {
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

    // Server timestamps are used unchanged.
    public long convertServerTimestampToLocal(long serverTimestamp) {
        return serverTimestamp;
    }

    /**
     * Example: serverTime 5,000 with an offset of -200 returns 4,800.
     */
    public long getLocalTime(long serverTime) {
        return serverTime + mServerTimeOffset;
    }

    public void startServerTimeSync(FirebaseDatabase db) {
        // Repeated start calls do nothing while a reference is held, so the listener is handed
        // over only once.
        if (mServerTimeOffsetReference == null) {
            mServerTimeOffsetReference = db.b("/.info/serverTimeOffset");
            mServerTimeOffsetReference.a(mServerTimeOffsetListener);
        }
    }

    public void stopServerTimeSync() {
        if (mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.c(mServerTimeOffsetListener);
            // Clearing the reference lets a later start attach again; the stored offset and
            // appStartTime are kept.
            mServerTimeOffsetReference = null;
        }
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    public void setAppStartTime(long appStartTime) {
        this.appStartTime = appStartTime;
    }

    public void resetTimeOffset() {
        // Does nothing before startServerTimeSync or after stopServerTimeSync.
        if (mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.c().d();
        }
    }
}
