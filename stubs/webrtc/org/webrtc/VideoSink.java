// Stand-in for WebRTC's engine and devices.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
