// Stand-in for org.webrtc.PeerConnection (WebRTC Android SDK). Offers and answers are real SDP text with
// their own ICE user fragment; after setLocalDescription one host candidate (127.0.0.1) is gathered.
// Two peer connections of this process whose descriptions name each other's fragment and that were
// handed a candidate connect (CHECKING, then CONNECTED) and each gets the other's streams (onAddStream);
// a peer that isn't in the process is never reached and the state stays CHECKING. No audio flows.
// Observer calls are posted to the main Looper.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    private static final Map<String, PeerConnection> BY_UFRAG = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final String ufrag;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private boolean remoteCandidate;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private SignalingState signalingState = SignalingState.STABLE;

    /**
     * The configuration, its ICE servers included, is ignored: no STUN or TURN server is contacted
     * and only one loopback host candidate is ever gathered.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
        this.ufrag = randomToken(8);
        synchronized (BY_UFRAG) {
            BY_UFRAG.put(ufrag, this);
        }
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return token.toString();
    }

    /**
     * Real WebRTC calls observers on its own signaling thread instead; here every callback,
     * SdpObserver ones included, waits for the main Looper.
     */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * No onRenegotiationNeeded call follows, unlike the SDK; streams are copied to the peer only
     * at connect time, so ones added later never arrive.
     */
    public boolean addStream(MediaStream stream) {
        synchronized (BY_UFRAG) {
            return localStreams.add(stream);
        }
    }

    private String sdp(SessionDescription.Type type) {
        return "v=0\r\n"
                + "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\n"
                + "a=ice-pwd:" + randomToken(24) + "\r\n"
                + "a=setup:" + (type == SessionDescription.Type.OFFER ? "actpass" : "active") + "\r\n"
                + "a=mid:audio\r\n"
                + "a=sendrecv\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    /**
     * The constraints are ignored: the SDP always has one opus audio section, whatever streams
     * were added.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp(SessionDescription.Type.OFFER));
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        final boolean canAnswer;
        synchronized (BY_UFRAG) {
            canAnswer = signalingState == SignalingState.HAVE_REMOTE_OFFER;
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp(SessionDescription.Type.ANSWER));
        post(new Runnable() {
            @Override
            public void run() {
                if (canAnswer) {
                    sdpObserver.onCreateSuccess(answer);
                } else {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                }
            }
        });
    }

    /**
     * Any state but CLOSED is accepted and the description isn't checked, where real WebRTC
     * rejects one that doesn't fit the signaling state.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription description) {
        final SignalingState state;
        synchronized (BY_UFRAG) {
            if (signalingState == SignalingState.CLOSED) {
                failSet(sdpObserver, "Called in wrong state: closed");
                return;
            }
            localDescription = description;
            signalingState = description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
            state = signalingState;
        }
        final IceCandidate host = new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + RANDOM.nextInt(16384)) + " typ host ufrag " + ufrag);
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
                observer.onSignalingChange(state);
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(host);
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
        tryConnect();
    }

    /**
     * Only the ice-ufrag line is read; the rest of the SDP is stored unparsed, so text real WebRTC
     * would reject passes here.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription description) {
        Matcher matcher = UFRAG.matcher(description.description == null ? "" : description.description);
        final SignalingState state;
        synchronized (BY_UFRAG) {
            if (signalingState == SignalingState.CLOSED || !matcher.find()) {
                failSet(sdpObserver, "Failed to set remote " + description.type.canonicalForm() + " sdp: no ICE user fragment");
                return;
            }
            remoteDescription = description;
            remoteUfrag = matcher.group(1);
            signalingState = description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
            state = signalingState;
        }
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetSuccess();
                observer.onSignalingChange(state);
            }
        });
        tryConnect();
    }

    private static void failSet(final SdpObserver sdpObserver, final String error) {
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetFailure(error);
            }
        });
    }

    /**
     * The candidate's content isn't looked at; any one marks the remote side reachable.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (BY_UFRAG) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            remoteCandidate = true;
        }
        tryConnect();
        return true;
    }

    /** Connects this and its peer once both have both descriptions and a remote candidate. */
    private void tryConnect() {
        synchronized (BY_UFRAG) {
            if (localDescription == null || remoteDescription == null || !remoteCandidate
                    || iceState != IceConnectionState.NEW) {
                return;
            }
            setIceState(IceConnectionState.CHECKING);
            PeerConnection peer = BY_UFRAG.get(remoteUfrag);
            // Only the second side to reach CHECKING connects both; if A checks first, it stays in
            // CHECKING until B's tryConnect finds it.
            if (peer != null && ufrag.equals(peer.remoteUfrag) && peer.iceState == IceConnectionState.CHECKING) {
                setIceState(IceConnectionState.CONNECTED);
                peer.setIceState(IceConnectionState.CONNECTED);
                addStreams(this, new ArrayList<>(peer.localStreams));
                addStreams(peer, new ArrayList<>(localStreams));
            }
        }
    }

    private static void addStreams(final PeerConnection target, final List<MediaStream> streams) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MediaStream stream : streams) {
                    target.observer.onAddStream(stream);
                }
            }
        });
    }

    private void setIceState(final IceConnectionState state) {
        iceState = state;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onIceConnectionChange(state);
            }
        });
    }

    /**
     * Only closes; the local streams aren't removed or disposed, unlike the SDK's dispose.
     */
    public void dispose() {
        close();
    }

    /** Ends the connection; a connected peer of this process sees it go DISCONNECTED. */
    public void close() {
        synchronized (BY_UFRAG) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            PeerConnection peer = remoteUfrag == null ? null : BY_UFRAG.get(remoteUfrag);
            if (peer != null && iceState == IceConnectionState.CONNECTED && peer.iceState == IceConnectionState.CONNECTED) {
                peer.setIceState(IceConnectionState.DISCONNECTED);
            }
            BY_UFRAG.remove(ufrag);
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
        }
    }
}
