// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.*;
import java.util.regex.Pattern;

import static org.webrtc.PeerConnection.SignalingState.*;

/**
 * Negotiates by WebRTC's rules, gathers a loopback host candidate, connects once both descriptions
 * and a remote candidate are in; no media crosses. Callbacks come in order on the factory's thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(Builder b) {
            urls = b.urls;
            username = b.username;
            password = b.password;
        }

        public static Builder builder(String uri) { return builder(Collections.singletonList(uri)); }

        public static Builder builder(List<String> urls) {
            if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("an ICE server needs a URL");
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(this); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        /**
         * These four start as null in this stub, while WebRTC's constructor gives them defaults,
         * such as BALANCED bundling and REQUIRE for RTCP mux.
         */
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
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
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private static final Pattern CANDIDATE = Pattern.compile("candidate:\\S+ \\d+ (?i:udp|tcp) \\d+ \\S+ \\d+ typ \\S+.*");
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final boolean gatherHost;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    // RFC 8445 host priority (type preference 126, local 65535, component 1); a port from RFC 6335's dynamic range.
    private final String hostCandidate = "candidate:1 1 udp " + ((126 << 24) + (65535 << 8) + 255) + " 127.0.0.1 "
            + (49152 + RANDOM.nextInt(16384)) + " typ host";
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>(); // by remote track id
    private final List<String> remoteCandidates = new ArrayList<>();
    private volatile SignalingState signaling = STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private SessionDescription local, remote, stableLocal, stableRemote;
    private int sdpVersion;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        // Only the transport type is read here. The ICE servers and policies are ignored, so no
        // server-reflexive or relay candidate ever comes, whereas WebRTC gathers those from its
        // STUN and TURN servers.
        gatherHost = config.iceTransportsType == IceTransportsType.ALL;
    }

    public SignalingState signalingState() { return signaling; }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        if (signaling == CLOSED) throw new IllegalStateException("the connection is closed");
        for (RtpSender s : senders) if (s.id().equals(sender.id())) throw new IllegalStateException("track already added");
        senders.add(sender);
        factory.post(() -> { if (signaling != CLOSED) observer.onRenegotiationNeeded(); });
        return sender;
    }

    /**
     * The constraints are ignored in this stub, while WebRTC applies them, for example to offer to
     * receive audio or video.
     */
    public void createOffer(SdpObserver o, MediaConstraints constraints) { create(o, SessionDescription.Type.OFFER); }
    public void createAnswer(SdpObserver o, MediaConstraints constraints) { create(o, SessionDescription.Type.ANSWER); }
    public void setLocalDescription(SdpObserver o, SessionDescription sdp) { apply(true, o, sdp); }
    public void setRemoteDescription(SdpObserver o, SessionDescription sdp) { apply(false, o, sdp); }

    /** Checks the candidate now and applies it after the descriptions already being set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (signaling == CLOSED || candidate.sdp == null || !CANDIDATE.matcher(candidate.sdp).matches()) return false;
        factory.post(() -> {
            synchronized (this) {
                // The candidate is dropped silently here, after addIceCandidate has already
                // returned true, whereas WebRTC fails to add a candidate that comes before any
                // remote description.
                if (remote == null || signaling == CLOSED) return; // it belongs to no remote description
                remoteCandidates.add(candidate.sdp);
                if (!iceReady()) return;
            }
            connected();
        });
        return true;
    }

    /** The new ICE credentials would go in the next offer, so one is asked for. */
    public void restartIce() { factory.post(() -> { if (signaling != CLOSED) observer.onRenegotiationNeeded(); }); }

    public void getStats(RTCStatsCollectorCallback callback) { factory.post(() -> callback.onStatsDelivered(stats())); }

    public synchronized void close() {
        if (signaling == CLOSED) return;
        signaling = CLOSED;
        ice = IceConnectionState.CLOSED;
        factory.post(() -> {
            observer.onSignalingChange(CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    /** Closes, and disposes the remote tracks as the real one does. */
    public synchronized void dispose() {
        close();
        for (RtpReceiver r : receivers.values()) r.track().dispose();
    }

    private void create(SdpObserver o, SessionDescription.Type type) {
        factory.post(() -> {
            String sdp = sdp(type);
            if (sdp != null) o.onCreateSuccess(new SessionDescription(type, sdp));
            else o.onCreateFailure("can't create " + type.canonicalForm() + " in state " + signaling);
        });
    }

    private void apply(boolean isLocal, SdpObserver o, SessionDescription d) {
        factory.post(() -> {
            boolean rollback = d.type == SessionDescription.Type.ROLLBACK, changed = false, connect = false;
            List<RtpReceiver> added = new ArrayList<>();
            String error = null;
            SignalingState to;
            synchronized (this) {
                SignalingState from = signaling;
                to = from == CLOSED ? null : next(isLocal, d.type, from);
                if (to == null) error = "can't set " + (isLocal ? "local " : "remote ") + d.type.canonicalForm() + " in state " + from;
                else if (!rollback && (d.description == null || !d.description.startsWith("v=0"))) error = "can't parse the SDP";
                else {
                    if (rollback && from == HAVE_LOCAL_OFFER) local = stableLocal;
                    else if (rollback) remote = stableRemote;
                    else if (isLocal) local = d;
                    else remote = d;
                    if (to == STABLE) {
                        stableLocal = local;
                        stableRemote = remote;
                    }
                    signaling = to;
                    List<String[]> sections = rollback ? List.of() : sections(d.description);
                    for (int i = 0; i < sections.size(); i++) {
                        String[] m = sections.get(i); // kind, stream id, track id
                        // The m-section at a sender's index, if of its kind, is that sender's.
                        if (i < senders.size() && senders.get(i).kind.equals(m[0])) senders.get(i).negotiated();
                        if (isLocal || m[2] == null || receivers.containsKey(m[2])) continue;
                        MediaStreamTrack t = m[0].equals("video") ? new VideoTrack(m[2], null) : new AudioTrack(m[2]);
                        receivers.put(m[2], new RtpReceiver(t, m[1]));
                        added.add(receivers.get(m[2]));
                    }
                    changed = to != from;
                    connect = iceReady();
                }
            }
            if (error != null) {
                o.onSetFailure(error);
                return;
            }
            if (changed) observer.onSignalingChange(to);
            for (RtpReceiver r : added) {
                observer.onTrack(new RtpTransceiver(r));
                observer.onAddTrack(r, new MediaStream[] {new MediaStream(r.streamId)});
            }
            o.onSetSuccess();
            // One loopback candidate comes straight after the set succeeds, and
            // onIceGatheringChange is never called, while WebRTC reports GATHERING and COMPLETE
            // around its candidates.
            if (isLocal && !rollback && gatherHost) observer.onIceCandidate(new IceCandidate("0", 0, hostCandidate));
            if (connect) connected();
        });
    }

    /** Where a description of this type leads from the given state; null where it may not be set. */
    private static SignalingState next(boolean isLocal, SessionDescription.Type type, SignalingState from) {
        SignalingState myOffer = isLocal ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER;
        SignalingState theirOffer = isLocal ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER;
        SignalingState myPranswer = isLocal ? HAVE_LOCAL_PRANSWER : HAVE_REMOTE_PRANSWER;
        switch (type) {
            case OFFER: return from == STABLE || from == myOffer ? myOffer : null;
            case PRANSWER: return from == theirOffer || from == myPranswer ? myPranswer : null;
            case ANSWER: return from == theirOffer || from == myPranswer ? STABLE : null;
            default: return from == HAVE_LOCAL_OFFER || from == HAVE_REMOTE_OFFER ? STABLE : null;
        }
    }

    /** With the lock held: moves ICE to CONNECTED if it can; the caller then reports it. */
    private boolean iceReady() {
        if (ice != IceConnectionState.NEW || local == null || remote == null || remoteCandidates.isEmpty()) return false;
        ice = IceConnectionState.CONNECTED;
        return true;
    }

    private void connected() {
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** One bundled m-section per added track, in order, with its stream and track id; null when not allowed. */
    private synchronized String sdp(SessionDescription.Type type) {
        if (signaling == CLOSED || type == SessionDescription.Type.ANSWER && signaling != HAVE_REMOTE_OFFER) return null;
        // Unlike WebRTC's descriptions, this one carries no ICE credentials and no DTLS
        // fingerprint.
        StringBuilder s = new StringBuilder("v=0\r\no=- " + sessionId + " " + ++sdpVersion + " IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < senders.size(); i++) s.append(' ').append(i);
        for (int i = 0; i < senders.size(); i++) {
            RtpSender x = senders.get(i);
            String codec = x.kind.equals("audio") ? "111 opus/48000/2" : "96 VP8/90000";
            s.append("\r\nm=").append(x.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(codec.split(" ")[0])
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=sendrecv\r\na=msid:").append(x.streamId)
                    .append(' ').append(x.id()).append("\r\na=rtpmap:").append(codec);
        }
        return s.append("\r\n").toString();
    }

    /** Each m-section as {kind, stream id, track id}; without an a=msid line the ids are "-" and null. */
    private static List<String[]> sections(String sdp) {
        List<String[]> out = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) out.add(new String[] {line.substring(2).split(" ")[0], "-", null});
            else if (!out.isEmpty() && line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                out.get(out.size() - 1)[1] = ids[0];
                out.get(out.size() - 1)[2] = ids.length > 1 ? ids[1] : null;
            }
        }
        return out;
    }

    private synchronized RTCStatsReport stats() {
        long now = System.currentTimeMillis() * 1000;
        // Only candidates, candidate pairs and inbound video are reported, while WebRTC's report
        // also has entries such as transport, codec and peer-connection.
        Map<String, RTCStats> map = new LinkedHashMap<>();
        boolean gathered = gatherHost && local != null;
        if (gathered) put(map, now, "local-candidate", "I-local", "candidateType", "host", "address", "127.0.0.1");
        for (int i = 0; i < remoteCandidates.size(); i++) {
            String[] c = remoteCandidates.get(i).split(" "); // candidate:foundation component protocol priority address port typ type
            put(map, now, "remote-candidate", "I-remote-" + i, "candidateType", c[7], "address", c[4]);
            if (gathered) put(map, now, "candidate-pair", "CP-" + i, "state", ice == IceConnectionState.CONNECTED ? "succeeded"
                    : "in-progress", "localCandidateId", "I-local", "remoteCandidateId", "I-remote-" + i);
        }
        for (String id : receivers.keySet()) {
            // No media crosses this connection, so no frame is ever received or decoded.
            if (receivers.get(id).track() instanceof VideoTrack) put(map, now, "inbound-rtp", "IT-" + id, "kind", "video",
                    "trackIdentifier", id, "framesReceived", 0, "framesDecoded", 0L);
        }
        return new RTCStatsReport(now, map);
    }

    private static void put(Map<String, RTCStats> map, long now, String type, String id, Object... members) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) m.put((String) members[i], members[i + 1]);
        map.put(id, new RTCStats(now, type, id, m));
    }
}
