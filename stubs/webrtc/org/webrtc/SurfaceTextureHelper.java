// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/** Where capturers draw; frames here carry no pixels, so it holds nothing. */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }
    /**
     * Does nothing here, while WebRTC's helper releases its texture and stops its thread.
     */
    public void dispose() {}
}
