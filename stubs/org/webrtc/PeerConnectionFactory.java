// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC Android SDK): makes the stand-in sources, tracks,
// streams and peer connections (see PeerConnection). No native library and no audio device are used.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) {
            this.context = context;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;

            Builder(Context context) {
                this.context = context;
            }

            /** Only video uses hardware acceleration; the stand-in has no video. */
            public Builder setEnableVideoHwAcceleration(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context);
            }
        }
    }

    public static class Options {
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    /** The video encoder and decoder factories are not used (audio only). */
    public PeerConnectionFactory(Options options, Object videoEncoderFactory, Object videoDecoderFactory) {
        if (!initialized) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
        }
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public void dispose() {
    }
}
