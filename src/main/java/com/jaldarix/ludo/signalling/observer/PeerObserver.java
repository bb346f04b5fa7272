/*
 * Writes one debug log line for each of the PeerConnection.Observer callbacks implemented here,
 * naming the event and its argument, and changes no state. Subclasses override only the callbacks
 * they act on, and the rest keep logging. All callbacks share the one tag built in the
 * constructor.
 */
package com.jaldarix.ludo.signalling.observer;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * PeerConnection.Observer that logs every event under its tag; callers override what they use.
 */
public class PeerObserver implements PeerConnection.Observer {
    private final String tag;

    public PeerObserver(String tag) {
        // The prefix keeps every observer's lines under one filterable tag. For example, tag
        // "offer" logs as "SignallingClient offer".
        this.tag = "SignallingClient " + tag;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(tag, "onSignalingChange " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(tag, "onIceConnectionChange " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.d(tag, "onIceConnectionReceivingChange " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(tag, "onIceGatheringChange " + newState);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.d(tag, "onIceCandidate " + candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        // Only the event name is logged, so neither the removed candidates nor their count appear.
        Log.d(tag, "onIceCandidatesRemoved");
    }

    @Override
    public void onAddStream(MediaStream stream) {
        Log.d(tag, "onAddStream " + stream);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.d(tag, "onRemoveStream " + stream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(tag, "onDataChannel " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(tag, "onRenegotiationNeeded");
    }
}
