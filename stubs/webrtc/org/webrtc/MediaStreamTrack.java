// Stand-in for WebRTC's engine and devices.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { check(); return id; }
    public String kind() { check(); return kind; }
    public boolean enabled() { check(); return enabled; }

    /**
     * Always returns true in this stub, while WebRTC's returns what the native track reports.
     */
    public boolean setEnabled(boolean enable) { check(); enabled = enable; return true; }
    public void dispose() { disposed = true; }

    /** Like the real track, a disposed one can no longer be used. */
    void check() { if (disposed) throw new IllegalStateException("track " + id + " is disposed"); }
}
