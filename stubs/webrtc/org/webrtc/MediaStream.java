// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/**
 * Carries only an id in this stub, with none of the audio and video track lists that WebRTC's
 * stream has.
 */
public class MediaStream {
    private final String id;
    MediaStream(String id) { this.id = id; }
    public String getId() { return id; }
}
