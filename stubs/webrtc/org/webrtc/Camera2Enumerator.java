// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Two cameras: "0" faces back, "1" faces front, with the formats listed here. */
public class Camera2Enumerator {
    private static final Map<String, List<CaptureFormat>> FORMATS = Map.of(
            "0", List.of(new CaptureFormat(3840, 2160, 15, 30), new CaptureFormat(1920, 1080, 15, 60),
                    new CaptureFormat(1280, 720, 15, 30), new CaptureFormat(640, 480, 15, 30)),
            "1", List.of(new CaptureFormat(1280, 720, 15, 30), new CaptureFormat(640, 480, 15, 30),
                    new CaptureFormat(320, 240, 15, 30)));
    private static final Set<Capturer> CAPTURING = ConcurrentHashMap.newKeySet();

    public Camera2Enumerator(Context context) {}
    /**
     * Always these two names here; WebRTC lists the device's real cameras.
     */
    public String[] getDeviceNames() { return new String[] {"0", "1"}; }
    public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }
    public boolean isBackFacing(String deviceName) { return "0".equals(deviceName); }

    public List<CaptureFormat> getSupportedFormats(String deviceName) {
        return new ArrayList<>(FORMATS.getOrDefault(deviceName, List.of()));
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName, eventsHandler);
    }

    /**
     * The host's hook, not WebRTC's: every camera capturing now stops giving frames and tells no one,
     * as a hung device does. A capture started afterwards runs normally.
     */
    public static void freezeAll() {
        for (Capturer c : CAPTURING) c.feeder.freeze();
    }

    private static final class Capturer implements CameraVideoCapturer {
        private final FrameFeeder feeder = new FrameFeeder("camera-capture");
        private final CameraEventsHandler events;
        private volatile String name;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String name, CameraEventsHandler events) {
            this.name = name;
            this.events = events;
        }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            // Only the observer is kept; the helper and context are ignored, while WebRTC's
            // capturer uses the helper's thread and texture.
            this.observer = observer;
        }

        /** Fails unless the camera has a format of that size that runs at that rate. */
        @Override public synchronized void startCapture(int width, int height, int fps) {
            String camera = name;
            // Throws for a size or rate that no listed format has; WebRTC's Camera2 capturer picks
            // the closest supported format instead.
            if (FORMATS.getOrDefault(camera, List.of()).stream().noneMatch(f -> f.width == width && f.height == height
                    && fps >= 1 && fps <= f.framerate.max)) {
                throw new IllegalArgumentException("camera " + camera + " has no " + width + "x" + height + "@" + fps + " format");
            }
            feeder.run(() -> events.onCameraOpening(camera));
            feeder.start(observer, width, height, fps, events::onFirstFrameAvailable);
            capturing = true;
            CAPTURING.add(this);
        }

        @Override public void stopCapture() {
            synchronized (this) {
                if (!capturing) return;
                capturing = false;
            }
            CAPTURING.remove(this);
            feeder.stop(observer, events::onCameraClosed);
        }

        /** Flips between the two cameras at the same capture size; reports on the capturer's thread. */
        @Override public void switchCamera(CameraSwitchHandler handler) {
            feeder.run(() -> {
                name = "1".equals(name) ? "0" : "1";
                handler.onCameraSwitchDone("1".equals(name));
            });
        }

        @Override public void dispose() {
            stopCapture();
            feeder.shutdown();
        }

        @Override public boolean isScreencast() { return false; }
    }
}
