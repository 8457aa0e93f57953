// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Captures the screen through the projection the user allowed: blank frames of the started size. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private static final Set<ScreenCapturerAndroid> LIVE = ConcurrentHashMap.newKeySet(); // projections running

    private final FrameFeeder feeder = new FrameFeeder("screen-capture");
    private final Intent permissionData;
    private final MediaProjection.Callback callback;
    private CapturerObserver observer;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permissionData = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        // The helper and context are ignored in this stub, while WebRTC's capturer draws into the
        // helper's surface texture.
        this.observer = observer;
    }

    @Override public void startCapture(int width, int height, int framerate) {
        if (permissionData == null) throw new IllegalStateException("no projection permission");
        feeder.start(observer, width, height, framerate, null);
        LIVE.add(this);
    }

    /** Ends the projection without telling the callback, which the real capturer unregisters first. */
    @Override public void stopCapture() {
        if (LIVE.remove(this)) feeder.stop(observer, null);
    }

    @Override public void dispose() {
        stopCapture();
        feeder.shutdown();
    }

    @Override public boolean isScreencast() { return true; }

    /**
     * The host's hook, not WebRTC's: ends every running projection as the system does when, say,
     * the user revokes it. Frames stop before it returns; each callback's onStop() then comes on a
     * thread of its own. Returns how many projections it ended.
     */
    public static int endAllProjections() {
        int ended = 0;
        for (ScreenCapturerAndroid c : LIVE) {
            if (!LIVE.remove(c)) continue;
            ended++;
            c.feeder.stop(c.observer, null);
            new Thread(c.callback::onStop, "media-projection").start();
        }
        return ended;
    }
}
