// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import android.content.Context;
import android.view.View;

/** Real: a SurfaceView drawn with GL. Here: a plain View that takes frames between init and release. */
public class SurfaceViewRenderer extends View implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private long frames;
    private String size; // of the last frame

    public SurfaceViewRenderer(Context context) { super(context); }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) throw new IllegalStateException("renderer already initialized");
        initialized = true;
        events = rendererEvents;
        frames = 0;
        size = null;
    }

    /**
     * Flips the whole view in this stub, while WebRTC's renderer mirrors only the frame it draws
     * in its GL surface.
     */
    public void setMirror(boolean mirror) { setScaleX(mirror ? -1f : 1f); }

    public synchronized void release() { initialized = false; }

    /** Drops frames outside init..release, as the real one does; reports size changes and the first frame. */
    @Override public void onFrame(VideoFrame frame) {
        int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight(), r = frame.getRotation();
        String newSize = w + "x" + h + "@" + r;
        RendererCommon.RendererEvents e;
        boolean first, resized;
        synchronized (this) {
            if (!initialized) return;
            first = frames++ == 0;
            resized = !newSize.equals(size);
            size = newSize;
            e = events;
        }
        if (e == null) return;
        if (resized) e.onFrameResolutionChanged(w, h, r);
        if (first) e.onFirstFrameRendered();
    }

    /** The host's readout, not WebRTC's: frames taken since the last init. */
    public synchronized long getFrameCount() { return frames; }
}
