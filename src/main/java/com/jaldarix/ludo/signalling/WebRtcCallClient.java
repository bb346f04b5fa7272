/*
 * Runs a one-to-one WebRTC audio chat for a game room, with the SignallingClient singleton
 * carrying offers, answers and ICE candidates. loadIceServers parses the stored ICE server JSON,
 * switches the audio route and calls startConnection, which builds the PeerConnectionFactory once
 * and connects to signalling; the caller side then starts a timer through startVoiceIfPermitted.
 * When signalling reports a match, onMatched creates the peer connection and the caller sends an
 * offer, while the callee answers from onOffer. Player and opponent states are integers shared
 * through SignallingClient and shown by updateCallUi and onOpponentStateChanged, which also mute
 * or unmute the device microphone. hangUp closes only the connection, while destroy releases every
 * native WebRTC object and restores normal audio.
 */
package com.jaldarix.ludo.signalling;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.board.BoardView;
import com.jaldarix.ludo.ice.IceServer;
import com.jaldarix.ludo.ice.SignalMessage;
import com.jaldarix.ludo.signalling.observer.PeerObserver;
import com.jaldarix.ludo.signalling.observer.SdpObserver;
import com.jaldarix.ludo.util.Tracker2;
import com.jaldarix.ludo.util.LudoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class WebRtcCallClient implements SignallingClient.SignallingListener {
    private Activity activity;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Set only after initPeerFactory completes, so a failed setup is retried on the next
     * startConnection; destroy clears it.
     */
    private boolean initialized;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpConstraints;
    private AudioSource audioSource;
    private AudioTrack audioTrack;

    private final BoardView listener;

    /**
     * Rebuilt by each loadIceServers call and read by createPeerConnection, so servers must be
     * loaded before a match arrives.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private boolean callStarted = false;
    /**
     * Passed to connect in startConnection; startCall always connects with 1 instead.
     */
    private int callId = 0;

    private String roomName;
    private String playerTag;

    public WebRtcCallClient(Activity activity, int callId, String roomName, String playerTag, BoardView listener) {
        this.activity = activity;
        this.callId = callId;
        this.roomName = roomName;
        this.playerTag = playerTag;
        this.listener = listener;
    }

    public void startCall() {
        try {
            // Connects with call id 1 and player state 1, and skips factory setup and ICE servers;
            // loadIceServers uses this path when there is no server list.
            SignallingClient.getInstance().connect(this, 1, roomName, playerTag, activity);
            SignallingClient.getInstance().setPlayerState(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadIceServers() {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<IceServer>>() {
        }.getType();

        String iceUrlSturn = VoiceChatPrefs.getTurnData();
        // getTurnData gives null without a context and "" when nothing is stored; both fall back
        // to a JSON list with one STUN entry and no credential.
        if (iceUrlSturn == null || iceUrlSturn.length() == 0) {
            String jsonSturn = "[{\"url\":\"stun:bturn2.xirsys.com\"}]";
            iceUrlSturn = jsonSturn;
        }
        ArrayList<IceServer> iceServerList = gson.fromJson(iceUrlSturn, listType);
        // When the parse yields no list, the busy flag is cleared, a plain signalling connection
        // is made and the listener is sent back to round 1 through onMatchFailed, with no peer
        // connection set up.
        if (iceServerList == null) {
            try {
                SignallingClient.getInstance().busy = false;
                startCall();
                onMatchFailed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            boolean isWiredHeadsetOn = LudoUtils.isWiredHeadsetOn(activity);
            if (audioManager != null) {
                // Communication mode with the loudspeaker on, unless a wired headset is plugged
                // in, in which case the speaker stays off and sound goes to the headset.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(!isWiredHeadsetOn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        iceServers.clear();
        for (IceServer server : iceServerList) {
            // Entries without a credential, such as the fallback STUN entry, are added by URL
            // only; any other entry also carries its username and password.
            if (server.credential == null) {
                PeerConnection.IceServer peerIceServer = PeerConnection.IceServer.builder(server.url).createIceServer();
                iceServers.add(peerIceServer);
            } else {
                PeerConnection.IceServer peerIceServer = PeerConnection.IceServer.builder(server.url)
                        .setUsername(server.username)
                        .setPassword(server.credential)
                        .createIceServer();
                iceServers.add(peerIceServer);
            }
        }

        if (iceServers != null)
            startConnection();
    }


    private void startConnection() {
        // The factory and the local audio track are built once per client, so repeated calls reuse
        // them until destroy resets the flag.
        if (!initialized) {
            initPeerFactory();
        }
        SignallingClient.getInstance().connect(this, callId, roomName, playerTag, activity);

        // Only the caller starts the voice timer here; the callee waits for an offer in onOffer.
        if (SignallingClient.getInstance().isCaller) {
            startVoiceIfPermitted();
        }
    }

    public void initPeerFactory() {
        try {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(activity)
                            .setEnableVideoHwAcceleration(true)
                            .createInitializationOptions());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // The two nulls are the encoder and decoder factories, which leaves no video codecs
            // set for this audio-only call.
            factory = new PeerConnectionFactory(options, null, null);

            audioConstraints = new MediaConstraints();

            audioSource = factory.createAudioSource(audioConstraints);
            // One audio track is made here and reused by every later addLocalStream, so each new
            // peer connection sends the same track.
            audioTrack = factory.createAudioTrack("101", audioSource);
            sdpConstraints = new MediaConstraints();
            // Asks the offer to receive audio from the remote peer as well as to send the local
            // track.
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
            initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMatched() {
        try {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // The ready flag makes sure the peer connection is created only once per
                    // match, even when both the match event and an early offer lead here.
                    if (!SignallingClient.getInstance().ready && SignallingClient.getInstance().matched) {
                        createPeerConnection();
                        SignallingClient.getInstance().ready = true;

                        // Only the caller sends the offer; the callee builds its connection and
                        // waits for onOffer.
                        if (SignallingClient.getInstance().isCaller) {
                            createOffer();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createPeerConnection() {
        // Needs initPeerFactory to have run, since factory is used below and is null before that.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are off, all media share one transport with RTCP muxed on it, and ECDSA
        // certificates are used.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;

        // With continual gathering, candidates keep arriving after the first batch, and each one
        // is forwarded at once by the onIceCandidate override below.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        peerConnection = factory.createPeerConnection(rtcConfig, new PeerObserver("localPeerCreation") {
            @Override
            public void onIceCandidate(final IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                sendIceCandidate(iceCandidate);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                logMessage("Received Remote stream");
                super.onAddStream(mediaStream);
                onRemoteStreamAdded(mediaStream);
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                super.onSignalingChange(signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                // Ordinals are compared, so the cases follow the order of the library's enum.
                // DISCONNECTED is only logged, because ICE may still recover from it.
                if (iceConnectionState.ordinal() == PeerConnection.IceConnectionState.DISCONNECTED.ordinal()) {
                    logMessage("chat disconnected " + "");
                } else if (iceConnectionState.ordinal() == PeerConnection.IceConnectionState.FAILED.ordinal()) {
                    logMessage("chat failed to connect " + "");
                    // On FAILED the call is torn down and the opponent is set to state 6 locally,
                    // and the opponent view is refreshed just as if that state had come in from
                    // signalling.
                    hangUp();
                    SignallingClient.getInstance().setOpponentState(6);
                    onOpponentStateChanged(6);
                } else if (iceConnectionState.ordinal() == PeerConnection.IceConnectionState.CONNECTED.ordinal()) {
                    Log.d("SignallingClient", " connected now ");
                    logMessage("chat is Connected now  ");
                    // On CONNECTED the local player becomes state 2, which starts the local pulse
                    // and makes toggleMic act.
                    SignallingClient.getInstance().setPlayerState(2);
                    updateCallUi(2);

                    // Only the side tagged "p1" records this, so each room logs the event once.
                    if (roomName != null && playerTag != null && playerTag.equals("p1")) {
                        Tracker2.logVideoCacheState(roomName, 1);
                    }

                }
                super.onIceConnectionChange(iceConnectionState);
            }
        });
        // The local audio stream is added right after creation, so it is part of the offer or
        // answer made later.
        addLocalStream();
    }


    public void startVoiceIfPermitted() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // The busy flag stops a second call from starting another 2000 ms timer while one is
            // running.
            if (!SignallingClient.getInstance().busy) {
                SignallingClient.getInstance().busy = true;
                SignallingClient.getInstance().startTimer(2000);
            }
        } else {
            // Without microphone permission the player stays in state 1 and no timer starts.
            SignallingClient.getInstance().setPlayerState(1);
        }
    }

    private void addLocalStream() {
        try {
            // If initPeerFactory failed, factory or the track is null here; the exception is
            // caught and the connection goes on without local audio.
            MediaStream localstream = factory.createLocalMediaStream("102");
            localstream.addTrack(audioTrack);
            peerConnection.addStream(localstream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void createOffer() {
        Log.d("MainActivity", "SignallingClient doCall called");
        try {
            peerConnection.createOffer(new SdpObserver("localCreateOffer") {
                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    // The local description is set before the offer is sent, so the ICE candidates
                    // it triggers follow the offer through signalling.
                    peerConnection.setLocalDescription(new SdpObserver("localSetLocalDesc"), sessionDescription);

                    Log.d("MainActivity", "SignallingClient emit localCreateOffer");
                    SignallingClient.getInstance().sendDescription(sessionDescription);
                }
            }, sdpConstraints);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void sendIceCandidate(IceCandidate iceCandidate) {
        Log.d("MainActivity", "send iceCandidate ");
        SignallingClient.getInstance().sendCandidate(iceCandidate);
    }

    @Override
    public void onStateReset(String reason) {
        logMessage("Remote Peer hungup");
        // The reason text is ignored; the teardown runs on the UI thread like the other connection
        // work in this class.
        activity.runOnUiThread(() -> {
            hangUp();
        });
    }

    @Override
    public void onOffer(SignalMessage signal) {
        logMessage("Received Offer");
        try {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // A callee that receives an offer before its own match event sets up the
                    // connection here. Because this lambda already runs on the UI thread,
                    // runOnUiThread in onMatched runs its work at once, so peerConnection exists
                    // before the next step.
                    if (!SignallingClient.getInstance().isCaller && !SignallingClient.getInstance().ready) {
                        onMatched();
                    }
                    try
                    {
                        // The remote offer must be set before createAnswer, or there is nothing to
                        // answer.
                        peerConnection.setRemoteDescription(new SdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.OFFER, signal.getS()));
                        Log.d("MainActivity", "SignallingClient onOfferReceived");
                        createAnswer();
                        onSdpSet(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called after each remote description is set but does nothing.
     */
    private void onSdpSet(boolean isOffer){}

    private void createAnswer() {
        try {
            if (peerConnection != null) {
                // When no connection exists yet, no answer is made and nothing is sent.
                peerConnection.createAnswer(new SdpObserver("localCreateAns") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        // Same order as in createOffer: the local description is set, then the
                        // answer goes out through signalling.
                        peerConnection.setLocalDescription(new SdpObserver("localSetLocal"), sessionDescription);
                        Log.d("MainActivity", "SignallingClient send answer " + sessionDescription.type.canonicalForm());
                        SignallingClient.getInstance().sendDescription(sessionDescription);
                    }
                }, new MediaConstraints());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAnswer(SignalMessage signal) {
        logMessage("Received Answer");

        try {
            if (peerConnection != null) {
                // The lowercased value from getT selects the type: "a" gives "answer" and any
                // other value gives "offer". A message arriving after hangUp has no connection to
                // apply to and is dropped.
                peerConnection.setRemoteDescription(new SdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.fromCanonicalForm(signal.getT().toLowerCase().equals("a") ? "answer" : "offer"), signal.getS()));
            }
            Log.d("MainActivity", "SignallingClient answer received ");
            onSdpSet(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCandidate(SignalMessage signal) {
        try {
            Log.d("MainActivity", "SignallingClient onIceCandidateReceived " + "");
            // Candidates that come in before the connection exists or after hangUp are dropped,
            // since nothing queues them.
            if (peerConnection != null) {
                peerConnection.addIceCandidate(new IceCandidate(signal.getId(), signal.getL(), signal.getC()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void toggleMic() {
        if (activity != null) {
            // Switches only between states 2 and 4 and only while matched; in any other state the
            // tap does nothing.
            if (SignallingClient.getInstance().getPlayerState() == 2 && SignallingClient.getInstance().matched) {
                // Muting mutes the device microphone through AudioManager; the WebRTC track itself
                // stays enabled.
                muteMicrophone();
                SignallingClient.getInstance().setPlayerState(4);
                updateCallUi(4);

                if (roomName != null && playerTag != null && playerTag.equals("p1")) {
                    Tracker2.logVideoCacheState(roomName, 2);
                }
            } else if (SignallingClient.getInstance().getPlayerState() == 4 && SignallingClient.getInstance().matched) {
                SignallingClient.getInstance().setPlayerState(2);
                updateCallUi(2);
                unmuteMicrophone();
            }
        }
    }

    private void updateCallUi(int state) {
        try {
            activity.runOnUiThread(() -> {
                ImageView myVoiceChatView = activity.findViewById(R.id.myVoiceChat);

                ImageView pulseViewMine1 = activity.findViewById(R.id.playerDp_bottom_left_w1);
                ImageView pulseViewMine2 = activity.findViewById(R.id.playerDp_bottom_left_w2);

                if (myVoiceChatView != null) {
                    // The icon is first reset to the normal call image, so only state 4 leaves the
                    // call-drop image in place.
                    myVoiceChatView.setBackgroundResource(R.drawable.call);
                }

                if (state == 3) {
                    if (myVoiceChatView != null) {
                        myVoiceChatView.setBackgroundResource(R.drawable.call);
                    }
                    stopPulse(pulseViewMine1);
                    stopPulse(pulseViewMine2);
                } else if (state == 5) {
                    if (myVoiceChatView != null) {
                        myVoiceChatView.setBackgroundResource(R.drawable.call);
                    }
                    stopPulse(pulseViewMine1);
                    stopPulse(pulseViewMine2);
                } else if (state == 2) {
                    if (myVoiceChatView != null) {
                        myVoiceChatView.setBackgroundResource(R.drawable.call);
                    }
                    // Indexes 0 and 1 start the two rings 0 ms and 500 ms apart, so they pulse out
                    // of step.
                    startPulse(pulseViewMine1, 0);
                    startPulse(pulseViewMine2, 1);

                    if(listener!=null) {
                        // Reaching state 2 closes the dialog held by the BoardView listener.
                        listener.dismissDialog();
                    }
                } else if (state == 4) {
                    if (myVoiceChatView != null) {
                        myVoiceChatView.setBackgroundResource(R.drawable.calldrop);
                    }
                    stopPulse(pulseViewMine1);
                    stopPulse(pulseViewMine2);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hangUp() {
        try {
            // Signalling is told first; the connection is then closed and set to null so later
            // answers and candidates are ignored.
            SignallingClient.getInstance().hangup();
            if (peerConnection != null) {
                peerConnection.close();
            }
            peerConnection = null;
            // State 3 resets the call icon and stops the local pulses; the factory and audio track
            // are kept for reuse.
            updateCallUi(3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the signalling client and every native WebRTC object, then puts the device audio
     * back to normal mode with the speaker off.
     */
    public void destroy() {
        try {
            Log.d("SignallingClient", "first onDestroy called  ");
            SignallingClient.getInstance().dispose();
            // The track is disposed here only when there is no peer connection; in both cases the
            // field is cleared below.
            if (peerConnection != null) {
                peerConnection.dispose();
            } else if (audioTrack != null) {
                audioTrack.dispose();
            }
            peerConnection = null;
            audioTrack = null;
            if (audioSource != null) {
                audioSource.dispose();
            }
            audioSource = null;
            // The factory is disposed last, after the connection, track and source it created.
            if (factory != null) {
                factory.dispose();
            }
            factory = null;
            // Cleared so a later startConnection builds a new factory instead of using the
            // disposed one.
            initialized = false;
            unmuteMicrophone();
            if (activity != null) {
                AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void muteMicrophone() {
        try {
            Log.d("###", "SignallingClient doMiceOff ");

            AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // In-call mode is used with a wired headset and communication mode otherwise, and
                // the same choice is made when unmuting.
                audioManager.setMode(LudoUtils.isWiredHeadsetOn(activity) ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setMicrophoneMute(true);
                Log.d("###", "SignallingClient mic " + audioManager.isMicrophoneMute());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unmuteMicrophone() {
        try {
            Log.d("###", "SignallingClient doMiceOn ");
            if (activity != null) {
                AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // Only acts when the microphone is muted, so the many calls from
                // onOpponentStateChanged leave the audio mode alone in the usual case.
                if (audioManager != null && audioManager.isMicrophoneMute()) {
                    audioManager.setMode(LudoUtils.isWiredHeadsetOn(activity) ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setMicrophoneMute(false);
                    Log.d("###", "SignallingClient mic " + audioManager.isMicrophoneMute());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onOpponentStateChanged(int state) {
        try {
            activity.runOnUiThread(() -> {
                View oppPulse = activity.findViewById(R.id.oppVoiceChatIcon);
                ImageView pulseViewOpp1 = activity.findViewById(R.id.playerDp_top_right_w1);
                ImageView pulseViewOpp2 = activity.findViewById(R.id.playerDp_top_right_w2);

                // The mic image is set first; states 1, 3, 4, 6 and 7 then switch it to mic_off,
                // while state 5 and unknown states keep it.
                if (oppPulse != null) {
                    ((ImageView) oppPulse).setImageResource(R.drawable.mic);
                }

                if (state == 1) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic_off);
                    }
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                    unmuteMicrophone();
                } else if (state == 4) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic_off);
                    }
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);

                    if (roomName != null && playerTag != null && playerTag.equals("p1")) {
                        Tracker2.logVideoCacheState(roomName, 2);
                    }

                    // When the opponent reaches state 4, the local microphone is muted too, and
                    // the p1 side records it the same way toggleMic does.
                    muteMicrophone();
                } else if (state == 6) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic_off);
                    }
                    unmuteMicrophone();
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                } else if (state == 7) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic_off);
                    }
                    unmuteMicrophone();
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                } else if (state == 3) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic_off);
                    }
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                    unmuteMicrophone();
                } else if (state == 2) {
                    if (oppPulse != null) {
                        ((ImageView) oppPulse).setImageResource(R.drawable.mic);
                    }
                    startPulse(pulseViewOpp1, 0);
                    startPulse(pulseViewOpp2, 1);

                    // The local microphone is unmuted only while the local player is in state 2,
                    // so a player who muted through toggleMic stays muted.
                    if (SignallingClient.getInstance().getPlayerState() == 2) {
                        unmuteMicrophone();
                    }
                } else if (state == 5) {
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                    unmuteMicrophone();
                } else {
                    stopPulse(pulseViewOpp1);
                    stopPulse(pulseViewOpp2);
                    unmuteMicrophone();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMatchFailed() {
        if(listener!=null) {
            // The match failure is passed on to the listener as a reset to round 1.
            listener.setRound(1);
        }
    }

    /**
     * No-op sink for the status messages logged around the connection.
     */
    public void logMessage(String message) {
    }

    private void onRemoteStreamAdded(MediaStream mediaStream) {

    }

    private void startPulse(View viewToPulse, int index) {
        if (viewToPulse != null) {
            viewToPulse.setVisibility(View.VISIBLE);

            // Grows the view from 1x to 2x around its centre while alpha fades from 1 to 0, both
            // over 3000 ms and repeating without end, so each cycle reads as a ring spreading out.
            ScaleAnimation scale = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setRepeatCount(Animation.INFINITE);
            // The offset is index times 500 ms: index 0 starts at once and index 1 starts 500 ms
            // later.
            scale.setStartOffset(index * 500);
            scale.setDuration(3000);

            AlphaAnimation alpha = new AlphaAnimation(1, 0);
            alpha.setRepeatCount(Animation.INFINITE);
            alpha.setStartOffset(index * 500);
            alpha.setDuration(3000);

            // false lets each animation keep its own interpolator instead of sharing one from the
            // set.
            final AnimationSet animationSetC = new AnimationSet(false);
            animationSetC.addAnimation(alpha);
            animationSetC.addAnimation(scale);
            animationSetC.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Log.d("onAnimationRepeat", "--> onAnimationStart" + viewToPulse);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Log.d("onAnimationRepeat", "--> onAnimationEnd" + viewToPulse);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Log.d("onAnimationRepeat", "--> onAnimationRepeat" + viewToPulse);
                }
            });

            viewToPulse.startAnimation(animationSetC);
        }
    }

    private void stopPulse(View viewToPulse) {
        Log.d("onAnimationRepeat", "--> stopAnimation " + viewToPulse);

        if (viewToPulse != null) {
            // The animation is cleared both as a field and as a running animation, and the view is
            // hidden with GONE, so startPulse must make it VISIBLE again.
            viewToPulse.setAnimation(null);
            viewToPulse.clearAnimation();
            viewToPulse.setVisibility(View.GONE);
        }
    }
}
