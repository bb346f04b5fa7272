// Stand-in for org.webrtc.AudioTrack (WebRTC Android SDK): a track of an AudioSource; no audio flows.
package org.webrtc;

public class AudioTrack {
    final String id;

    AudioTrack(String id) {
        this.id = id;
    }

    public void dispose() {
    }
}
