/*
 * Keeps one process-wide instance that listens to the Firebase Realtime Database location
 * /.info/serverTimeOffset and stores the latest offset in milliseconds between the device clock
 * and the server clock. startServerTimeSync attaches the listener once, and stopServerTimeSync
 * detaches it so it can be attached again later. Each update replaces the stored offset, fixes an
 * app start time the first time only, and notifies the single registered OffsetListener.
 * getLocalTime adds the current offset, which stays zero until the first update arrives.
 */
package com.jaldarix.ludo.game;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/*
Fetches current time offset from Firebase
*/

public class ServerTimeSync {

    private final static String TAG = "###";
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static ServerTimeSync serverTimeSyncer = new ServerTimeSync();
    private long mServerTimeOffset;
    /**
     * Zero means not yet set; only the first offset received sets it, for example clock 1,000,000
     * plus offset 250 gives 1,000,250, and later updates leave it alone.
     */
    private long appStartTime = 0;

    private DatabaseReference mServerTimeOffsetReference;
    private OffsetListener offsetListener;

    public interface OffsetListener{
        void onFetched();
        void onFetchFailed();
    }

    public static ServerTimeSync getInstance(){
        return serverTimeSyncer;
    }

    public void setOffsetListener(OffsetListener listener){
        this.offsetListener = listener;
    }

    private final ValueEventListener mServerTimeOffsetListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A null snapshot or value keeps the previous offset and skips notifying the listener,
            // though the log line below still runs.
            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                mServerTimeOffset = dataSnapshot.getValue(Long.class);
                if (getAppStartTime() == 0){
                    setAppStartTime(System.currentTimeMillis() + mServerTimeOffset);
                }
                if (offsetListener != null){
                    offsetListener.onFetched();
                }
            }
            Log.d(TAG, "Server time offset set to: " + mServerTimeOffset);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.w(TAG, "Server time sync cancelled");
            if (offsetListener != null){
                offsetListener.onFetchFailed();
            }

        }
    };

    private ServerTimeSync(){}

    /*
    injects the current time offset onto a time delta
     */
    public long getLocalTime(long deltaTime){
        // Example: deltaTime 1000 with offset -300 returns 700.
        return deltaTime + mServerTimeOffset;
    }

    public void startServerTimeSync(FirebaseDatabase firebaseDbInstance){
        // The null check makes repeat calls do nothing, so the listener is never attached twice.
        if (mServerTimeOffsetReference == null) {
            mServerTimeOffsetReference = firebaseDbInstance.getReference("/.info/serverTimeOffset");
            mServerTimeOffsetReference.addValueEventListener(mServerTimeOffsetListener);
        }
    }

    public void stopServerTimeSync(){
        if (mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.removeEventListener(mServerTimeOffsetListener);
            // Clearing the reference lets a later startServerTimeSync attach again.
            mServerTimeOffsetReference = null;
        }
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    public void setAppStartTime(long appStartTime) {
        this.appStartTime = appStartTime;
    }

    public void resetTimeOffset(){
        if (mServerTimeOffsetReference != null){
            // goOffline disconnects the whole FirebaseDatabase instance rather than detaching this
            // listener, and the reference and stored offset are left as they are.
            mServerTimeOffsetReference.getDatabase().goOffline();
        }
    }

    public long convertServerTimestampToLocal(long date){
        // Returns the value unchanged, unlike getLocalTime, which adds the offset.
        return date;
    }
}
