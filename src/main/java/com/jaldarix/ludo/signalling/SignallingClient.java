/*
 * Exchanges WebRTC offers, answers and ICE candidates for a two-player room through Firebase
 * Realtime Database, and tracks each player's numeric state there. connect must run first: it
 * makes slot p1 the caller, attaches a value listener to the room's stats node and a child
 * listener to the opponent's message list. The send methods then push entries into the player's
 * own list. The stats listener turns the shared p1/p2 states and retry count into listener
 * callbacks, while hangup, scheduleRetry and the delayed retryRunnable write states back to drive
 * rematch attempts. dispose tears everything down and clears the shared instance.
 */
package com.jaldarix.ludo.signalling;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ice.MatchState;
import com.jaldarix.ludo.ice.SignalMessage;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

class SignallingClient {

    /**
     * retryCount follows the higher of its own value and the stored count s; the two states mirror
     * the slot values kept under the stats node.
     */
    private int opponentState,retryCount, playerState ;
    private String playerSlot;
    /**
     * statsRef is only assigned when null, so it keeps its node until dispose clears it.
     */
    private DatabaseReference statsRef, remoteRef, localRef;
    private ValueEventListener statsListener;
    private ChildEventListener signalListener;
    private SignallingListener listener;
    /**
     * ready gates delivery of answers and candidates, isCaller is set only for slot p1, and
     * matched records that both slots reached state 3.
     */
    boolean ready, busy, isCaller, matched;
    private Handler handler;
    private Runnable retryRunnable;
    private static SignallingClient instance;
    /**
     * scheduleRetry stops arming the timer once retryCount exceeds this, and the stats listener
     * reports failure once the stored count does.
     */
    private final int  maxRetries = 3;

    interface  SignallingListener {
        void onOpponentStateChanged(int state);
        void onOffer(SignalMessage offer);
        void onAnswer(SignalMessage answer);
        void onCandidate(SignalMessage candidate);
        void onStateReset(String roomId);
        void onMatched();
        void onMatchFailed();
    }
    SignallingClient(){
        matched = false;
        busy = false;
        isCaller = false;
        ready = false;
        playerState = 0;
        opponentState = 0;
        retryCount = 0;

        statsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MatchState user = dataSnapshot.getValue( MatchState.class);
                if(user != null) {
                    try {
                        // The larger count wins, e.g. local 1 and stored 2 gives 2, so the callee,
                        // which never increments, still learns how many retries happened.
                        retryCount = (retryCount > user.getS()) ? retryCount : user.getS();
                        // A stored count of 4 or more ends matching before any state is reported.
                        if(user.getS()>maxRetries){
                            listener.onMatchFailed();
                            return;
                        }
                        // The opponent is the other slot: a non-p1 player reads p1's state, a p1
                        // player reads p2's.
                        if(!playerSlot.equals("p1")){
                            opponentState = user.getP1();
                            listener.onOpponentStateChanged(opponentState);
                        }else{
                            if(!playerSlot.equals("p2")){
                                opponentState = user.getP2();
                                listener.onOpponentStateChanged(opponentState);
                            }
                        }
                        // Both players in state 3: the match is set up
                        if(user.getP1() == 3 && user.getP2() == 3 && !matched ) {
                            matched = true;
                            // Only the caller gets onMatched; the callee just records matched.
                            if(isCaller){
                                listener.onMatched();
                            }
                        }else if((user.getP1() == 6 || user.getP2() == 6) && matched){
                            // A player left (state 6) after the match was set up
                            matched = false;
                            listener.onStateReset("");
                        }
                        else if(user.getP1() == 3 && user.getP2() != 3 && !matched && !isCaller){
                            resetMatchStatus();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        }
                    }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        signalListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                SignalMessage remote = snapshot.getValue(SignalMessage.class);
                if(remote != null) {
                    try {
                        // Codes match those written by the send methods (o offer, a answer, c
                        // candidate); offers always pass, answers and candidates are dropped while
                        // ready is false.
                        String signalType = remote.getT();
                        if (signalType.equalsIgnoreCase("o")) {
                            listener.onOffer(remote);
                        } else if (signalType.equalsIgnoreCase("a") && ready) {
                            listener.onAnswer(remote);
                        } else if (signalType.equalsIgnoreCase("c") && ready) {
                            listener.onCandidate(remote);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) { }
            @Override
            public void onChildRemoved(DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(DatabaseError error) {}
        };
        // Runs after the delay given to startTimer and re-announces this slot as state 3 for
        // another attempt.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("SignallingClient", "retryRunnable called " );
                    resetMatchStatus();
            }
        };
    }

    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        return instance;
    }

    public void setOpponentState(int state) {opponentState = state;}

    /**
     * Writes through statsRef, so connect must have run first.
     */
    public void setPlayerState(int playerState) {
        this.playerState = playerState;
        statsRef.child(playerSlot).setValue(playerState);
    }
    public int getPlayerState() { return  playerState; }

    public void connect(SignallingListener l_, int playerState_,String roomId, String playerSlot_, Context context) {
        this.listener = l_;
        this.playerState = playerState_;
        this.playerSlot = playerSlot_;
        String remoteSlot;

        // Slot p1 always acts as caller; any other slot is callee and listens to p1's messages.
        if(playerSlot.equals("p1")) {
            isCaller = true;
            remoteSlot = "p2";
        }
        else {
            remoteSlot = "p1";
        }

        try {
            // Room data sits under J/<roomId>: s holds the states, m/<slot> each player's
            // messages.
            DatabaseReference ref = FirebaseDatabase.getInstance(context.getString(R.string.realTimeDbInstance_voice)).getReference().child("J").child(roomId);
            if(statsRef == null)
                statsRef = ref.child("s");
            // Removing before adding keeps a single registration when connect runs again.
            statsRef.removeEventListener(statsListener);
            statsRef.addValueEventListener(statsListener);
            localRef = ref.child("m").child(playerSlot);
            remoteRef = ref.child("m").child(remoteSlot);
            remoteRef.removeEventListener(signalListener);
            remoteRef.addChildEventListener(signalListener);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendDescription(SessionDescription sdp) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String typeString = sdp.type.canonicalForm().equals("offer") ? "o" : "a";
            map.put("t", typeString);
            map.put("s", sdp.description);
            if(localRef!=null){
                // push() yields a unique, time-ordered key, so the opponent receives messages in
                // send order.
                String key =  localRef.push().getKey();
                if(key !=null)
                    localRef.child(key).setValue(map);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendCandidate(IceCandidate candidate) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("t", "c");
            // l is the media line index, id the mid, c the candidate line.
            map.put("l", candidate.sdpMLineIndex);
            map.put("id", candidate.sdpMid);
            map.put("c", candidate.sdp);
            if(localRef!=null){
                String key =  localRef.push().getKey();
                if(key !=null)
                    localRef.child(key).setValue(map);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void dispose() {
        // A caller tearing down a set-up match counts one more retry and stores it, e.g. 1 becomes
        // 2.
        if(isCaller &&  statsRef != null && playerSlot != null) {
            if(matched)
                retryCount ++ ;
            if (matched)
                statsRef.child("s").setValue(retryCount);
        }
        retryCount = 0;
        cancelTimer();
        ready = matched =  false;
        // Marks this slot 6 so the opponent sees the player left, then detaches and deletes both
        // message lists so a later session starts empty.
        if (statsRef != null) {
            HashMap<String, Object> map = new HashMap<>();
            if (playerSlot != null)
                map.put(playerSlot, 6);
            statsRef.updateChildren(map);
            statsRef.removeEventListener(statsListener);
            statsRef = null;
        }
        if (remoteRef != null) {
            remoteRef.removeEventListener(signalListener);
            remoteRef.removeValue();
            remoteRef = null;
        }
        if (localRef != null) {
            localRef.removeValue(); localRef = null;
        }
        busy =  false;
        Log.d("SignallingClient", " sayBye ");
        instance = null;
    }

    public void hangup(){
        Log.e("SignallingClient ", " hangup called ");
        cancelTimer();
        // The caller counts a retry for a set-up match and plans another attempt; the callee only
        // marks itself left and clears its messages.
        if(isCaller) {
            Log.e("SignallingClient ", " hangup retryCount before " + retryCount);
            if(matched)
                retryCount += 1;
            Log.e("SignallingClient ", matched + " hangup retryCount after " + retryCount);
            if(statsRef != null && playerSlot != null) {
                if (matched)
                    statsRef.child("s").setValue(retryCount);
                Log.e("SignallingClient ", " hangup retryCount updated is " + retryCount);
            }
            scheduleRetry();
        }else {
            hangupWithoutRetry();
        }

        // Cleared on both paths so later answers and candidates are ignored and the next pair at
        // state 3 counts as a new match.
        matched = ready = false;
    }

    private void hangupWithoutRetry(){
        if(statsRef != null && playerSlot != null) {
           statsRef.child(playerSlot).setValue(6);
        }
        if(localRef!=null) {
           localRef.removeValue();
        }
        busy = false;
    }

    private void scheduleRetry(){
        if(statsRef != null && playerSlot != null) {
            statsRef.child(playerSlot).setValue(6);
        }
        if(localRef!=null) {
            // Retry once the local messages have been removed
            localRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.e("SignallingClient ", " called for retry step 1 " + retryCount);
                    if (retryCount <= maxRetries) {
                        startTimer(10000);
                    } else {
                        Log.e("SignallingClient ", " match failed");
                    }
                    busy = false;
                }
            });
        }
    }

    private void cancelTimer(){
        if(handler != null) {
            handler.removeCallbacks(retryRunnable);
        }
    }

    public void startTimer(long delayMillis){
        Log.e("SignallingClient", "startTimer called " + delayMillis);
        if(handler == null){
            // Built on first use with the calling thread's Looper, so retryRunnable runs on that
            // thread.
            handler = new Handler();
        }
        handler.postDelayed(retryRunnable,delayMillis);
    }

    /**
     * Both slots at 3 is what the stats listener treats as a set-up match.
     */
    private void resetMatchStatus() {
        if(statsRef != null && playerSlot != null) {
            statsRef.child(playerSlot).setValue(3);
        }
    }

}
