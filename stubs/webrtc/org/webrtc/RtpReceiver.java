// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/**
 * Has no id() or dispose(), unlike WebRTC's receiver.
 */
public class RtpReceiver {
    private final MediaStreamTrack track;
    final String streamId;

    RtpReceiver(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }

    public MediaStreamTrack track() { return track; }
}
