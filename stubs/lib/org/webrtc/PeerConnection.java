// Stand-in for the WebRTC Android library, written for this project (no such library is
// served here): peers in one process pair up through the SDP they exchange; no network, no media.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer that pairs with another one in this process. Each SDP it creates names it by a unique
 * token. When an offerer and its answerer both hold a local and a remote description that name
 * each other, both connect (ICE CHECKING then CONNECTED); if the offer described data channels,
 * every channel of either side gets an end on the other side (announced by onDataChannel) and
 * both ends open. All operations run in order on one shared background thread, which also makes
 * every callback; the methods themselves never block.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url));
            }
        }
    }

    /** Accepted and ignored. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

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

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final String PEER_LINE = "a=x-stand-in-peer:", CHANNEL_LINE = "a=x-stand-in-channel:";

    private final Observer observer;
    private final String token = UUID.randomUUID().toString();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    // Used only on THREAD:
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription local, remote;
    private boolean gathered, dataReady;
    private PeerConnection peer;

    static void post(Runnable r) {
        THREAD.execute(r);
    }

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SignalingState s = state();
            if (s != SignalingState.STABLE && s != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onCreateFailure("createOffer called in wrong state: " + s);
                return;
            }
            StringBuilder lines = new StringBuilder();
            for (DataChannel c : channels) {
                lines.append(CHANNEL_LINE).append(c.label().replace("\r", " ").replace("\n", " ")).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(lines.toString())));
        });
    }

    /** The answer describes the same data channels as the remote offer. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (state() != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createAnswer called in wrong state: " + state());
                return;
            }
            StringBuilder lines = new StringBuilder();
            for (String line : remote.description.split("\r\n")) {
                if (line.startsWith(CHANNEL_LINE)) lines.append(line).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(lines.toString())));
        });
    }

    /** Accepts only a description this peer created; the first success reports one ICE candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        post(() -> {
            String error = check(desc, true);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            local = desc;
            REGISTRY.put(token, this);
            setSignaling(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + NEXT_PORT.getAndIncrement() + " typ host"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            tryConnect();
        });
    }

    /** Accepts an offer in STABLE (or HAVE_REMOTE_OFFER) and an answer only in HAVE_LOCAL_OFFER. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        post(() -> {
            String error = check(desc, false);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remote = desc;
            setSignaling(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    /** Candidates are not needed to connect here; always true. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return true;
    }

    /** The configuration is ignored. Returns null once disposed. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        post(() -> {
            if (closed) return;
            if (dataReady) openChannel(channel);
            else if (channels.get(0) == channel) observer.onRenegotiationNeeded();
        });
        return channel;
    }

    /** Closes this peer's channels (both ends) and leaves the registry; no more callbacks. */
    public void dispose() {
        if (closed) return;
        closed = true;
        for (DataChannel c : channels) c.close();
        REGISTRY.remove(token, this);
        post(() -> {
            if (peer != null && !peer.closed) peer.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        });
    }

    // ---- on THREAD ----

    private SignalingState state() {
        return closed ? SignalingState.CLOSED : signaling;
    }

    private void setSignaling(SignalingState s) {
        if (signaling == s) return;
        signaling = s;
        observer.onSignalingChange(s);
    }

    private String sdp(String channelLines) {
        String media = channelLines.isEmpty() ? ""
                : "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n" + channelLines;
        return "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + PEER_LINE + token + "\r\n" + media;
    }

    private static String tokenOf(String sdp) {
        if (sdp == null) return null;
        for (String line : sdp.split("\r\n")) if (line.startsWith(PEER_LINE)) return line.substring(PEER_LINE.length());
        return null;
    }

    /** Why desc cannot be set as a local (or remote) description now, or null if it can. */
    private String check(SessionDescription desc, boolean asLocal) {
        if (desc == null || desc.type == null || desc.description == null) return "SessionDescription is NULL";
        SignalingState s = state();
        boolean ok;
        if (desc.type == SessionDescription.Type.OFFER) {
            ok = s == SignalingState.STABLE
                    || s == (asLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
        } else {
            ok = desc.type == SessionDescription.Type.ANSWER
                    && s == (asLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER);
        }
        if (!ok) return "Called in wrong state: " + s + " for " + desc.type.canonicalForm();
        String owner = tokenOf(desc.description);
        if (owner == null) return "Failed to parse SessionDescription";
        if (asLocal != owner.equals(token)) {
            return asLocal ? "Description was not created by this peer" : "Remote description names this peer";
        }
        return null;
    }

    private void tryConnect() {
        if (peer != null || state() != SignalingState.STABLE || local == null || remote == null) return;
        PeerConnection other = REGISTRY.get(tokenOf(remote.description));
        if (other == null || other.peer != null || other.state() != SignalingState.STABLE
                || other.local == null || other.remote == null || other.local.type == local.type
                || !token.equals(tokenOf(other.remote.description))) {
            return; // the other side is not done yet; it will call tryConnect itself
        }
        PeerConnection offerer = local.type == SessionDescription.Type.OFFER ? this : other;
        peer = other;
        other.peer = this;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        other.observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        other.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (offerer.local.description.contains("\r\nm=application")) {
            for (PeerConnection pc : new PeerConnection[] {offerer, offerer.peer}) {
                pc.dataReady = true;
                for (DataChannel c : pc.channels) pc.openChannel(c);
            }
        }
    }

    /** Gives an unpaired channel of this peer its end on the connected peer, then opens both. */
    private void openChannel(DataChannel channel) {
        if (!channel.pairable() || peer.closed) return;
        DataChannel end = new DataChannel(channel.label());
        peer.channels.add(end);
        peer.observer.onDataChannel(end);
        DataChannel.open(channel, end);
    }
}
