// Stand-in for org.webrtc.AudioSource (WebRTC Android SDK): the microphone source. No audio device is
// opened here.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
