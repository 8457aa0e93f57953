// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Passes its source's frames to its sinks while enabled. A remote track has no source here. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("the sink is null");
        check();
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    @Override public void dispose() {
        if (source != null) source.tracks.remove(this);
        sinks.clear();
        super.dispose();
    }

    /**
     * A disabled track drops frames here, whereas WebRTC sends its sinks black frames instead.
     */
    void deliver(VideoFrame frame) {
        if (enabled && !disposed) for (VideoSink s : sinks) s.onFrame(frame);
    }
}
