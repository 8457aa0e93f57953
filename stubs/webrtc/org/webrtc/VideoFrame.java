// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/** Buffers here have a size but no pixels. */
public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * These frames have no retain or release, unlike WebRTC's reference-counted VideoFrame.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
}
