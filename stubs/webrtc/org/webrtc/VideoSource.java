// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames and hands them to every track made from it. */
public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private final CapturerObserver observer = new CapturerObserver() {
        // Ignored here, whereas WebRTC's source sets its state to live or ended from these.
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}

        @Override public void onFrameCaptured(VideoFrame frame) {
            if (!disposed) for (VideoTrack t : tracks) t.deliver(frame);
        }
    };

    VideoSource() {}
    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
