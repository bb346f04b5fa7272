/*
 * Logs the outcome of each SDP create or set call under a tag that starts with "SignallingClient
 * ", and does nothing else. Callers subclass it to act on the results they need.
 */
package com.jaldarix.ludo.signalling.observer;

import android.util.Log;

import org.webrtc.SessionDescription;

/**
 * org.webrtc.SdpObserver that logs every result under its tag; callers override what they use.
 */
public class SdpObserver implements org.webrtc.SdpObserver {
    private final String tag;

    public SdpObserver(String tag) {
        this.tag = "SignallingClient " + tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess " + sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String error) {
        // Failures go to debug level like successes, so reacting to them needs an override.
        Log.d(tag, "onCreateFailure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.d(tag, "onSetFailure " + error);
    }
}
