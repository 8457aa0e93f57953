// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Sends one local track; its id is that of the track it was added with, as in the real addTrack. */
public class RtpSender {
    private final String id;
    final String kind;
    final String streamId;
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters(null, List.of());

    RtpSender(MediaStreamTrack track, String streamId) {
        this.id = track.id();
        this.kind = track.kind();
        this.track = track;
        this.streamId = streamId;
    }

    public String id() { return id; }
    public MediaStreamTrack track() { return track; }

    /** A sender never disposes its track here, so ownership changes nothing. */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && !kind.equals(track.kind())) return false;
        this.track = track;
        return true;
    }

    /** No encodings until a description with this sender's m-section is applied, then one. */
    public synchronized RtpParameters getParameters() { return copy(parameters); }

    /** Keeps what it is given; the number of encodings can't change. */
    public synchronized boolean setParameters(RtpParameters p) {
        // Only the number of encodings is checked here, whereas WebRTC also rejects parameters
        // whose transaction id is not that of the latest getParameters call.
        if (p.encodings.size() != parameters.encodings.size()) return false;
        parameters = copy(p);
        return true;
    }

    synchronized void negotiated() {
        if (!parameters.encodings.isEmpty()) return;
        parameters = new RtpParameters(parameters.degradationPreference, List.of(new RtpParameters.Encoding()));
    }

    private static RtpParameters copy(RtpParameters p) {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        for (RtpParameters.Encoding e : p.encodings) encodings.add(new RtpParameters.Encoding(e));
        return new RtpParameters(p.degradationPreference, encodings);
    }
}
