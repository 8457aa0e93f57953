/*
 * Wraps a WebRTC PeerConnectionFactory to capture the local microphone, camera and screen, and
 * keeps one PeerConnection per remote peer id, exchanging SDP offers, answers and ICE candidates
 * through the Listener. init must succeed first: it creates the signal HandlerThread and the
 * factory that every capture and peer method relies on. Peer creation, track swaps, renegotiation,
 * stats and closing are posted to the signal handler, so the peers map is changed from one thread,
 * while capture setup and release run on the caller's thread. Switching between camera and screen
 * swaps the track on each peer's existing video sender, resets its bitrate cap and renegotiates.
 * While signaling is not stable, the new offer is deferred through a per-peer pending flag.
 */
package com.elmerio.meeting;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC 封装：开启麦克风 / 摄像头 / 屏幕共享（切换时替换同一条视频轨并重协商），
 * 并管理多端点对点连接（每个远端一个 PeerConnection）。
 *
 * 线程模型：除纹理/帧回调外，其余 WebRTC 操作都投递到单线程 signalHandler，
 * 避免并发修改 PeerConnection 状态；callback 一律在 signalHandler（或底层线程），
 * 由上层 post 到主线程使用。
 */
public class MediaEngine {

    /**
     * onLocalOffer and onLocalAnswer fire only after setLocalDescription has succeeded, so the SDP
     * handed over is already applied locally. onRemoteVideo fires at most once per Peer object.
     */
    public interface Listener {
        void onLocalOffer(String peerId, String sdp);
        void onLocalAnswer(String peerId, String sdp);
        void onLocalIce(String peerId, String sdpMid, int sdpMLineIndex, String candidate);
        void onRemoteVideo(String peerId, VideoTrack track);
        void onPeerState(String peerId, String state);
        void onPeerStats(String peerId, String text);
        void onLocalStats(String text);
        void onCameraStalled(String reason);
        /** 系统在我们 stopCapture 之外结束了 MediaProjection。 */
        void onScreenStoppedBySystem();
    }

    private static final String TAG = "MimiMedia";
    /**
     * Every track added to any peer connection uses this single stream id, so the remote side sees
     * local audio and video grouped in one stream.
     */
    private static final String STREAM_ID = "mimi-stream";

    /** 码率档：摄像头低码率，屏幕内容给高码率。 */
    public static final int CAM_BITRATE = 1_500_000;
    /**
     * Both values are bits per second, written into each encoding's maxBitrateBps by setBitrate.
     * Which one is used depends on the sharing flag at the moment of the call.
     */
    public static final int SCREEN_BITRATE = 4_000_000;

    private final Context ctx;
    private final Listener listener;
    private final EglBase.Context eglContext;

    /**
     * Null until init runs. While signalHandler is null, postToSignal runs work inline on the
     * caller's thread.
     */
    private HandlerThread signalThread;
    private Handler signalHandler;

    /**
     * Null until init succeeds. Only offerToPeer and handleOffer check initialized. openAudio and
     * openCamera reach factory inside their try blocks, so calling them before init ends in a
     * caught exception and a false result.
     */
    private PeerConnectionFactory factory;
    private boolean initialized;

    // 本地媒体
    private AudioSource audioSource;
    private AudioTrack audioTrack;

    private CameraVideoCapturer cameraCapturer;
    private SurfaceTextureHelper cameraTextureHelper;
    private VideoSource cameraSource;
    private VideoTrack cameraTrack;
    /**
     * Set only after startCapture succeeded, so these hold the profile that is actually running,
     * not the one first requested.
     */
    private int cameraWidth;
    private int cameraHeight;
    private int cameraFps;
    private String cameraLabel = "未开启";
    /**
     * Set by openCamera and later by the async switchCamera callback. Any camera not reported as
     * back-facing counts as front.
     */
    private boolean frontFacing = true;
    /** 本地视频帧回调里累计的帧数，用于判断各源是否在出帧。 */
    private final AtomicLong cameraFrames = new AtomicLong();
    /**
     * Incremented by a sink on screenTrack and never reset, so it counts frames across every share
     * since the engine was created.
     */
    private final AtomicLong screenFrames = new AtomicLong();

    private ScreenCapturerAndroid screenCapturer;
    private SurfaceTextureHelper screenTextureHelper;
    private VideoSource screenSource;
    private VideoTrack screenTrack;
    /**
     * Decides which track and bitrate cap new peers and renegotiations use. After the system ends
     * the projection it can stay true while screenTrack is null, which is why every selection also
     * checks screenTrack != null.
     */
    private boolean sharing;

    /**
     * Keyed by remote peer id. It is read and changed only inside runnables passed to
     * postToSignal.
     */
    private final Map<String, Peer> peers = new HashMap<>();

    /** ICE 配置：可由 setIceServers 替换，默认只用内置 STUN。 */
    private List<PeerConnection.IceServer> iceServers = defaultIceServers();

    /**
     * Returns a new mutable list with a single STUN entry on each call.
     */
    public static List<PeerConnection.IceServer> defaultIceServers() {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        list.add(PeerConnection.IceServer.builder("stun:203.0.113.10:3480").createIceServer());
        return list;
    }

    /**
     * A null or empty list is ignored and the previous servers are kept. The list is stored as
     * given and read by buildConfig, so only PeerConnections created afterwards use it.
     */
    public void setIceServers(List<PeerConnection.IceServer> servers) {
        if (servers != null && !servers.isEmpty()) this.iceServers = servers;
    }

    /**
     * The application context is kept so the engine does not hold an Activity. The same EGL
     * context is shared by the encoder and decoder factories and both SurfaceTextureHelpers.
     */
    public MediaEngine(Context ctx, EglBase.Context eglContext, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.eglContext = eglContext;
        this.listener = listener;
    }

    // ---------- 初始化 ----------

    public boolean init() {
        // Idempotent after success. A failure leaves initialized false, so a later call starts
        // again from the top.
        if (initialized) return true;
        try {
            signalThread = new HandlerThread("mimi-signal");
            signalThread.start();
            signalHandler = new Handler(signalThread.getLooper());

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // The audio device module is set up for voice communication and asks for the hardware
            // echo canceller, the hardware noise suppressor and low-latency audio.
            JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(ctx)
                    .setAudioAttributes(audioAttributes)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setUseLowLatency(true)
                    .createAudioDeviceModule();

            // The global WebRTC initialization must happen before any PeerConnectionFactory is
            // built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions());

            // The two flags enable the Intel VP8 encoder and H.264 high profile. Hardware codecs
            // use the shared EGL context.
            DefaultVideoEncoderFactory encoder = new DefaultVideoEncoderFactory(eglContext, true, true);
            DefaultVideoDecoderFactory decoder = new DefaultVideoDecoderFactory(eglContext);

            factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoder)
                    .setVideoDecoderFactory(decoder)
                    .createPeerConnectionFactory();

            initialized = true;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "初始化 WebRTC 失败", t);
            return false;
        }
    }

    public boolean openAudio() {
        try {
            if (audioTrack != null) return true;
            // Empty constraints leave audio processing at the library defaults.
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("mimi-audio", audioSource);
            audioTrack.setEnabled(true);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "打开麦克风失败", t);
            return false;
        }
    }

    public boolean hasAudio() { return audioTrack != null; }

    public void setMicEnabled(boolean enabled) {
        if (audioTrack != null) audioTrack.setEnabled(enabled);
    }

    public boolean isMicEnabled() {
        // Reports true when no track exists, so "not muted" is the default state. isCameraEnabled
        // follows the same rule.
        return audioTrack == null || audioTrack.enabled();
    }

    // ---------- 摄像头 ----------

    /**
     * 用"按档降级"策略开启摄像头：按 buildCameraProfiles 给出的档位从高到低尝试，
     * 直至某档启动成功。幂等：已开启直接返回 true。
     */
    public boolean openCamera() {
        if (cameraTrack != null) return true;
        if (ctx.checkSelfPermission(android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // 无摄像头权限：不在这里申请
            return false;
        }
        try {
            // Stored in a field because buildCameraProfiles and startCameraWith query the same
            // enumerator.
            cameraEnumerator = new Camera2Enumerator(ctx);
            String[] names = cameraEnumerator.getDeviceNames();
            if (names == null || names.length == 0) {
                Log.w(TAG, "设备没有摄像头");
                return false;
            }
            String chosen = null;
            // The first front-facing name wins. Otherwise the first listed camera is used.
            for (String n : names) {
                if (cameraEnumerator.isFrontFacing(n)) { chosen = n; frontFacing = true; break; }
            }
            if (chosen == null) { chosen = names[0]; frontFacing = !cameraEnumerator.isBackFacing(chosen); }
            cameraDeviceName = chosen;

            // 逐档探测直到启动成功
            for (int[] profile : buildCameraProfiles(chosen)) {
                if (startCameraWith(chosen, profile[0], profile[1], profile[2])) return true;
            }
            Log.e(TAG, "所有摄像头档位都启动失败");
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "打开摄像头异常", t);
            return false;
        }
    }

    /**
     * 探测设备支持的摄像头档位，组成 fallback 列表（首档最高，逐级降）。
     * 优先选设备能跑的、最接近 1920×1080 的档位，次档 1280×720 / 640×480。
     */
    private List<int[]> buildCameraProfiles(String deviceName) {
        // Always returns at least the two fixed fallback profiles. When probing finds a usable
        // format, it is placed first.
        List<int[]> list = new ArrayList<>();
        // 优先按设备实测能力选档；查询抛异常时直接走硬编码回退。
        List<CameraEnumerationAndroid.CaptureFormat> formats = null;
        try {
            formats = cameraEnumerator.getSupportedFormats(deviceName);
        } catch (Throwable t) {
            Log.w(TAG, "查询摄像头能力失败", t);
        }
        if (formats != null && !formats.isEmpty()) {
            // 挑「最接近 1080p」的档位：分辨率离 1920×1080 越近越好，最大帧率低于 24 的加罚分；
            // 像素数 ≤ 2592000 的档位才参与。
            CameraEnumerationAndroid.CaptureFormat best = null;
            int bestScore = Integer.MAX_VALUE;
            for (CameraEnumerationAndroid.CaptureFormat f : formats) {
                // Formats above the pixel cap are skipped. For example, 2560×1440 (3,686,400
                // pixels) is dropped, while 1920×1080 (2,073,600) is kept.
                if (f.width <= 0 || f.height <= 0 || (long) f.width * f.height > 2_592_000L) continue;
                // The score is the Manhattan distance from 1920×1080. 1280×720 scores
                // 640+360=1000, and 1920×1080 scores 0 plus any frame-rate penalty.
                int resDiff = Math.abs(f.width - 1920) + Math.abs(f.height - 1080);
                int maxFps = f.framerate == null ? 30 : f.framerate.max;
                int score = resDiff + (maxFps >= 24 ? 0 : 600);
                // The comparison is strict, so when two formats tie, the one listed earlier by the
                // device is kept.
                if (score < bestScore) { bestScore = score; best = f; }
            }
            // best stays null when every format was skipped, and then only the fixed fallbacks are
            // tried.
            if (best != null) {
                // A missing frame-rate range means 30. Otherwise the range maximum is clamped to
                // 15..30.
                int fps = best.framerate == null ? 30 : Math.max(15, Math.min(30, best.framerate.max));
                list.add(new int[]{best.width, best.height, fps});
                Log.i(TAG, "选定摄像头档位 " + best.width + "x" + best.height + "@" + fps
                        + "（设备共 " + formats.size() + " 档）");
            }
        }
        // 硬编码兜底：探测失败 / 档位非法也能跑
        list.add(new int[]{1280, 720, 30});
        // The fallbacks are always appended. If the probed format was itself 1280×720, that size
        // is simply tried a second time.
        list.add(new int[]{640, 480, 24});
        return list;
    }

    /**
     * Set by openCamera before any profile is tried, and then reused by every startCameraWith
     * call.
     */
    private Camera2Enumerator cameraEnumerator;
    private String cameraDeviceName;

    /** 切到指定档位重启 capturer；失败自动清理。供档位 fallback 用。 */
    private boolean startCameraWith(String deviceName, int w, int h, int fps) {
        // Releasing first disposes whatever a previous failed profile left behind before new
        // objects are created.
        releaseCamera();
        try {
            cameraCapturer = cameraEnumerator.createCapturer(deviceName, new CameraVideoCapturer.CameraEventsHandler() {
                @Override public void onCameraError(String errorDescription) { Log.e(TAG, "摄像头出错: " + errorDescription); }
                // Disconnects and freezes go to onCameraStalled, while plain camera errors are
                // only logged. These events arrive on the capturer's own thread.
                @Override public void onCameraDisconnected() { Log.e(TAG, "摄像头断开"); listener.onCameraStalled("摄像头断开"); }
                @Override public void onCameraFreezed(String errorDescription) { Log.e(TAG, "摄像头画面冻结: " + errorDescription); listener.onCameraStalled(errorDescription); }
                @Override public void onCameraOpening(String cameraName) { Log.i(TAG, "摄像头打开中: " + cameraName); }
                @Override public void onFirstFrameAvailable() { Log.i(TAG, "摄像头首帧到达"); }
                @Override public void onCameraClosed() { Log.i(TAG, "摄像头已关闭"); }
            });
            if (cameraCapturer == null) return false;
            // Each SurfaceTextureHelper owns its own thread bound to the shared EGL context.
            cameraTextureHelper = SurfaceTextureHelper.create("mimi-cam", eglContext);
            // false marks this as a camera source, not a screencast.
            cameraSource = factory.createVideoSource(false);
            // initialize must come before startCapture. The capturer feeds frames into the source
            // through its capturer observer.
            cameraCapturer.initialize(cameraTextureHelper, ctx, cameraSource.getCapturerObserver());
            // 启动失败会抛出，由 catch 清理后交给下一档
            cameraCapturer.startCapture(w, h, fps);
            // The track is created only after startCapture returns. A throwing profile therefore
            // never leaves a track, and a non-null cameraTrack serves as the camera-open marker.
            cameraTrack = factory.createVideoTrack("mimi-cam-video", cameraSource);
            cameraTrack.setEnabled(true);
            // The sink only counts frames. It runs on the frame delivery thread, which is why the
            // counter is atomic.
            cameraTrack.addSink(f -> cameraFrames.incrementAndGet());
            cameraWidth = w; cameraHeight = h; cameraFps = fps;
            cameraLabel = w + "×" + h + " @" + fps + "fps";
            Log.i(TAG, "摄像头已启动 " + cameraLabel);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "启动摄像头失败 " + w + "x" + h, t);
            releaseCamera();
            return false;
        }
    }

    public boolean hasCamera() { return cameraTrack != null; }

    /**
     * This toggles sending, not capture. The camera keeps running while the track is disabled.
     */
    public void setCameraEnabled(boolean enabled) {
        if (cameraTrack != null) cameraTrack.setEnabled(enabled);
    }

    public boolean isCameraEnabled() {
        return cameraTrack == null || cameraTrack.enabled();
    }

    /**
     * The capturer moves to the device's next camera. frontFacing changes only when the async
     * callback reports success, and the resolution and label are left as they were.
     */
    public void switchCamera() {
        if (cameraCapturer == null) return;
        try {
            cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override public void onCameraSwitchDone(boolean isFront) {
                    frontFacing = isFront;
                    Log.i(TAG, "已切换摄像头，前置=" + isFront);
                }
                @Override public void onCameraSwitchError(String errorDescription) {
                    Log.w(TAG, "切换摄像头失败: " + errorDescription);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "切换摄像头异常", t);
        }
    }

    public boolean isFrontFacing() { return frontFacing; }

    /**
     * The screen label is used only while sharing with a live screen track. Otherwise the camera
     * label is returned, or a fixed text when no camera is open.
     */
    public String getLocalLabel() {
        if (sharing && screenTrack != null) {
            return "屏幕共享 " + screenFrames.get() + " 帧";
        }
        return cameraTrack == null ? "无摄像头" : cameraLabel;
    }

    public long getCameraFrames() { return cameraFrames.get(); }
    public long getScreenFrames() { return screenFrames.get(); }

    /**
     * Each disposal is guarded on its own, so one failure does not skip the rest. Fields are
     * nulled even if dispose throws. The order is stop capture, dispose capturer, track, source,
     * then texture helper. Peer senders are not touched.
     */
    private void releaseCamera() {
        try { if (cameraCapturer != null) { try { cameraCapturer.stopCapture(); } catch (Throwable ignore) {} cameraCapturer.dispose(); } } catch (Throwable ignore) {}
        cameraCapturer = null;
        try { if (cameraTrack != null) cameraTrack.dispose(); } catch (Throwable ignore) {}
        cameraTrack = null;
        try { if (cameraSource != null) cameraSource.dispose(); } catch (Throwable ignore) {}
        cameraSource = null;
        try { if (cameraTextureHelper != null) cameraTextureHelper.dispose(); } catch (Throwable ignore) {}
        cameraTextureHelper = null;
    }

    // ---------- 屏幕共享 ----------

    /**
     * 用已授权的 MediaProjection 数据开始采集屏幕。
     */
    public boolean startScreenShare(Intent projectionData, int width, int height, int fps) {
        // Any previous screen capture is torn down first. Peers keep sending their current track
        // until useScreenTrack runs.
        try {
            stopScreenShareInternal(false);
            screenCapturer = new ScreenCapturerAndroid(projectionData, new MediaProjection.Callback() {
                // The callback hops to signalHandler, so it relies on init having created the
                // signal thread.
                @Override public void onStop() {
                    // 系统在我们 stopCapture 之外结束了 projection：释放采集并交给上层处理，
                    // 这里不直接切回摄像头。
                    Log.i(TAG, "系统结束了屏幕共享");
                    signalHandler.post(() -> {
                        // Passing true keeps sharing set, leaving it to the listener to decide
                        // whether to switch back to the camera.
                        stopScreenShareInternal(true);
                        listener.onScreenStoppedBySystem();
                    });
                }
            });
            screenTextureHelper = SurfaceTextureHelper.create("mimi-screen", eglContext);
            // true marks the source as a screencast.
            screenSource = factory.createVideoSource(true);
            screenCapturer.initialize(screenTextureHelper, ctx, screenSource.getCapturerObserver());
            screenCapturer.startCapture(width, height, fps);
            screenTrack = factory.createVideoTrack("mimi-screen-video", screenSource);
            screenTrack.setEnabled(true);
            screenTrack.addSink(f -> screenFrames.incrementAndGet());
            // sharing becomes true only after every step has succeeded.
            sharing = true;
            Log.i(TAG, "屏幕共享已启动 " + width + "x" + height + "@" + fps);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "启动屏幕共享失败", t);
            // On failure the flag is cleared and any half-built capturer, track, source or helper
            // is disposed.
            sharing = false;
            stopScreenShareInternal(false);
            return false;
        }
    }

    /**
     * keepSharingFlag true releases capture objects but leaves sharing as it is. Only the
     * system-stop path uses it.
     */
    private void stopScreenShareInternal(boolean keepSharingFlag) {
        try { if (screenCapturer != null) { try { screenCapturer.stopCapture(); } catch (Throwable ignore) {} screenCapturer.dispose(); } } catch (Throwable ignore) {}
        screenCapturer = null;
        try { if (screenTrack != null) screenTrack.dispose(); } catch (Throwable ignore) {}
        screenTrack = null;
        try { if (screenSource != null) screenSource.dispose(); } catch (Throwable ignore) {}
        screenSource = null;
        try { if (screenTextureHelper != null) screenTextureHelper.dispose(); } catch (Throwable ignore) {}
        screenTextureHelper = null;
        if (!keepSharingFlag) sharing = false;
    }

    public boolean isSharing() { return sharing; }

    /**
     * 把所有对端的视频发送换成屏幕轨，并重协商。
     * 屏幕轨未就绪时回落到摄像头轨。
     */
    public void useScreenTrack() {
        // The flag changes at once on the caller's thread, while the sender swaps run later on the
        // signal thread. getLocalLabel can therefore show sharing before peers have switched.
        sharing = true;
        postToSignal(() -> {
            for (Peer p : peers.values()) {
                if (p.closed) continue;
                // 入会时没有摄像头的对端还没有视频发送器：补加屏幕轨
                if (p.videoSender == null && p.pc != null && screenTrack != null) {
                    try {
                        p.videoSender = p.pc.addTrack(screenTrack, Collections.singletonList(STREAM_ID));
                    } catch (Throwable t) { Log.w(TAG, "补加视频轨失败", t); }
                }
                // The track swap happens first, so the offer built by renegotiate already reflects
                // the screen track.
                applyVideoTrack(p);
                renegotiate(p);
            }
        });
    }

    /** 切回摄像头轨，并重协商。 */
    public void useCameraTrack() {
        // Mirrors useScreenTrack. Peers with no video sender get the camera track added, if one
        // exists.
        sharing = false;
        postToSignal(() -> {
            for (Peer p : peers.values()) {
                if (p.closed || p.pc == null) continue;
                // 对端还没有视频发送器时先补加摄像头轨
                if (p.videoSender == null && cameraTrack != null) {
                    try {
                        p.videoSender = p.pc.addTrack(cameraTrack, Collections.singletonList(STREAM_ID));
                    } catch (Throwable t) { Log.w(TAG, "补加视频轨失败", t); }
                }
                applyVideoTrack(p);
                renegotiate(p);
            }
        });
    }

    public VideoTrack getCameraTrack() { return cameraTrack; }
    /** 当前屏幕共享轨（若在共享）。 */
    public VideoTrack getScreenTrack() { return screenTrack; }

    public void stopScreenShare() {
        stopScreenShareInternal(false);
    }

    // ---------- 信令 → 对端连接 ----------

    private void postToSignal(Runnable r) {
        // Before init there is no handler, and the runnable runs synchronously on the calling
        // thread.
        if (signalHandler != null) signalHandler.post(r); else r.run();
    }

    /**
     * Per-remote state. pc becomes null once the peer is closed. pendingRenegotiate records an
     * offer that was requested while signaling was not stable. remoteVideoAttached limits
     * onRemoteVideo to one call.
     */
    private static class Peer {
        final String id;
        String name;
        PeerConnection pc;
        RtpSender videoSender;
        boolean closed;
        boolean remoteVideoAttached;
        boolean pendingRenegotiate;

        Peer(String id) { this.id = id; }
    }

    private PeerConnection.RTCConfiguration buildConfig() {
        // Unified Plan provides the addTrack and RtpSender model used throughout. Max-bundle with
        // required RTCP mux puts all media on one transport. Continual gathering keeps emitting
        // candidates through onIceCandidate after the first round.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        return config;
    }

    /** 以发起方身份与 peerId 建立连接并发 offer。 */
    public void offerToPeer(String peerId, String name) {
        // Calls made before init are dropped silently.
        if (!initialized) return;
        postToSignal(() -> {
            Peer existing = peers.get(peerId);
            // A live peer is not re-offered. Only its display name is updated.
            if (existing != null && existing.pc != null && !existing.closed) {
                existing.name = name;
                return;
            }
            // A closed or half-built entry is discarded and replaced by a fresh Peer.
            if (existing != null) peers.remove(peerId);
            Peer p = new Peer(peerId);
            p.name = name;
            p.pc = factory.createPeerConnection(buildConfig(), new PeerObserver(p));
            if (p.pc == null) {
                Log.e(TAG, "创建 PeerConnection 失败 " + peerId);
                return;
            }
            peers.put(peerId, p);
            List<String> stream = Collections.singletonList(STREAM_ID);
            // Audio is added before video, which fixes the order of the media sections in the
            // offer.
            if (audioTrack != null) p.pc.addTrack(audioTrack, stream);
            // The screen track is used only while sharing and ready, otherwise the camera track.
            // When both are null the peer is audio-only and videoSender stays null until a later
            // track switch adds one.
            VideoTrack toAdd = sharing && screenTrack != null ? screenTrack : cameraTrack;
            if (toAdd != null) {
                p.videoSender = p.pc.addTrack(toAdd, stream);
                // Before negotiation the sender may report no encodings, in which case setBitrate
                // returns early. The cap is applied again after the answer.
                setBitrate(p, sharing ? SCREEN_BITRATE : CAM_BITRATE);
            }
            createOffer(p);
        });
    }

    /**
     * Two async steps: create the offer, then apply it locally. Only after both succeed is it
     * handed to the listener. Failures are only logged by SimpleObserver's defaults.
     */
    private void createOffer(Peer p) {
        if (p == null || p.pc == null || p.closed) return;
        try {
            p.pc.createOffer(new SimpleObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    p.pc.setLocalDescription(new SimpleObserver() {
                        @Override public void onSetSuccess() {
                            listener.onLocalOffer(p.id, sdp.description);
                        }
                    }, sdp);
                }
            }, new MediaConstraints());
        } catch (Throwable t) {
            Log.e(TAG, "createOffer 失败", t);
        }
    }

    /** 作为接收方处理对端 offer → 回 answer。 */
    public void handleOffer(String peerId, String sdp, String name) {
        if (!initialized) return;
        postToSignal(() -> {
            Peer p = peers.get(peerId);
            if (p != null && (p.pc == null || p.closed)) {
                peers.remove(peerId);
                p = null;
            }
            if (p == null) {
                p = new Peer(peerId);
                p.name = name;
                p.pc = factory.createPeerConnection(buildConfig(), new PeerObserver(p));
                if (p.pc == null) {
                    // Creation failure is dropped without storing a peer, so later answers or
                    // candidates for this id are ignored.
                    return;
                }
                peers.put(peerId, p);
                List<String> stream = Collections.singletonList(STREAM_ID);
                if (audioTrack != null) p.pc.addTrack(audioTrack, stream);
                VideoTrack toAdd = sharing && screenTrack != null ? screenTrack : cameraTrack;
                if (toAdd != null) {
                    p.videoSender = p.pc.addTrack(toAdd, stream);
                    setBitrate(p, sharing ? SCREEN_BITRATE : CAM_BITRATE);
                }
            }
            // Rollback is allowed on this first attempt.
            applyRemoteOffer(p, sdp, true);
        });
    }

    /**
     * If applying the remote offer fails, the local description is rolled back, undoing a pending
     * local offer, and the offer is retried once with rollback disabled. This allows at most one
     * rollback per incoming offer.
     */
    private void applyRemoteOffer(Peer p, String sdp, boolean allowRollback) {
        if (p == null || p.pc == null) return;
        p.pc.setRemoteDescription(new SimpleObserver() {
            @Override public void onSetSuccess() {
                createAnswerAndSend(p);
            }

            @Override public void onSetFailure(String error) {
                Log.w(TAG, "setRemoteDescription 失败: " + error);
                if (allowRollback) {
                    try {
                        p.pc.setLocalDescription(new SimpleObserver() {
                            @Override public void onSetSuccess() {
                                applyRemoteOffer(p, sdp, false);
                            }
                        }, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
                    } catch (Throwable t) {
                        Log.e(TAG, "回滚本地 SDP 失败", t);
                    }
                }
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /**
     * The answer is sent only after it is applied locally. Signaling is then stable again, so the
     * bitrate cap can take effect and any deferred offer is flushed.
     */
    private void createAnswerAndSend(Peer p) {
        p.pc.createAnswer(new SimpleObserver() {
            @Override public void onCreateSuccess(SessionDescription answer) {
                p.pc.setLocalDescription(new SimpleObserver() {
                    @Override public void onSetSuccess() {
                        listener.onLocalAnswer(p.id, answer.description);
                        setBitrate(p, sharing ? SCREEN_BITRATE : CAM_BITRATE);
                        maybePendingRenegotiate(p);
                    }
                }, answer);
            }
        }, new MediaConstraints());
    }

    /** 只释放本地摄像头和麦克风，对端连接保持。 */
    public void releaseLocalMedia() {
        releaseCamera();
        try {
            if (audioTrack != null) {
                audioTrack.setEnabled(false);
                audioTrack.dispose();
            }
        } catch (Throwable ignore) {}
        audioTrack = null;
        try { if (audioSource != null) audioSource.dispose(); } catch (Throwable ignore) {}
        audioSource = null;
    }

    /**
     * Answers for unknown or already closed peers are ignored.
     */
    public void handleAnswer(String peerId, String sdp) {
        postToSignal(() -> {
            Peer p = peers.get(peerId);
            if (p == null || p.pc == null) return;
            p.pc.setRemoteDescription(new SimpleObserver() {
                // Once the answer is applied, the encodings exist for setBitrate, and a
                // renegotiation deferred during the offer can go out.
                @Override public void onSetSuccess() { setBitrate(p, sharing ? SCREEN_BITRATE : CAM_BITRATE); maybePendingRenegotiate(p); }
            }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void handleIceCandidate(String peerId, String sdpMid, int index, String candidate) {
        postToSignal(() -> {
            Peer p = peers.get(peerId);
            // Candidates for a peer that does not exist yet are dropped, not buffered, as are null
            // or empty candidate strings.
            if (p == null || p.pc == null || candidate == null || candidate.isEmpty()) return;
            try {
                p.pc.addIceCandidate(new IceCandidate(sdpMid, index, candidate));
            } catch (Throwable t) {
                Log.w(TAG, "addIceCandidate 失败（忽略）", t);
            }
        });
    }

    // ---------- 重协商 / 码率 ----------

    private void maybePendingRenegotiate(Peer p) {
        // The flag is cleared only when an offer is actually sent, so it survives until signaling
        // returns to STABLE.
        if (p.pendingRenegotiate && p.pc != null &&
                p.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
            p.pendingRenegotiate = false;
            createOffer(p);
        }
    }

    /**
     * When an offer is already in flight, the request is only recorded. Several requests made
     * meanwhile collapse into one later offer, sent by maybePendingRenegotiate.
     */
    private void renegotiate(Peer p) {
        if (p.pc == null || p.closed) return;
        if (p.pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            p.pendingRenegotiate = true;
            return;
        }
        createOffer(p);
    }

    private void applyVideoTrack(Peer p) {
        VideoTrack toUse = sharing && screenTrack != null ? screenTrack : cameraTrack;
        if (p.videoSender != null && toUse != null) {
            try {
                // takeOwnership false keeps the track owned by the engine, so the sender does not
                // dispose it and one track can be shared by every peer.
                p.videoSender.setTrack(toUse, false);
            } catch (Throwable t) {
                Log.w(TAG, "replace 轨道失败", t);
            }
            // The cap is reapplied for the new source even if the swap threw.
            setBitrate(p, sharing ? SCREEN_BITRATE : CAM_BITRATE);
        }
    }

    /**
     * Does a read-modify-write of the sender parameters. Every encoding gets the same cap and a 30
     * fps limit. For example, while sharing, each encoding is capped at 4,000,000 bps.
     * MAINTAIN_FRAMERATE tells the encoder to lower resolution rather than frame rate when
     * constrained.
     */
    private void setBitrate(Peer p, int bps) {
        if (p.videoSender == null) return;
        try {
            RtpParameters params = p.videoSender.getParameters();
            // No encodings usually means negotiation has not finished. The call is repeated after
            // the answer.
            if (params.encodings == null || params.encodings.isEmpty()) return;
            for (RtpParameters.Encoding e : params.encodings) {
                e.maxBitrateBps = bps;
                e.maxFramerate = 30;
            }
            params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
            p.videoSender.setParameters(params);
        } catch (Throwable t) {
            Log.w(TAG, "设置码率失败", t);
        }
    }

    // ---------- 关闭 ----------

    public void closePeer(String peerId) {
        postToSignal(() -> {
            // Removing the entry first means later signaling for this id finds nothing. Setting
            // closed stops already-queued runnables holding this Peer from using it.
            Peer p = peers.remove(peerId);
            if (p == null) return;
            p.closed = true;
            try { if (p.pc != null) { p.pc.close(); p.pc.dispose(); } } catch (Throwable t) { Log.w(TAG, "关闭 PeerConnection 失败", t); }
            p.pc = null;
        });
    }

    /**
     * Same teardown as closePeer for every entry, run in one posted task, then the map is emptied.
     */
    public void closeAll() {
        postToSignal(() -> {
            for (Peer p : peers.values()) {
                p.closed = true;
                try { if (p.pc != null) { p.pc.close(); p.pc.dispose(); } } catch (Throwable ignore) {}
                p.pc = null;
            }
            peers.clear();
        });
    }

    /** 彻底释放所有资源。 */
    public void dispose() {
        // 先关所有 peer 连接
        closeAll();
        // 释放采集器 & 轨
        stopScreenShareInternal(false);
        releaseLocalMedia();
        // 工厂 + 信令线程：在信令线程末尾统一释放
        postToSignal(() -> {
            try { if (factory != null) factory.dispose(); } catch (Throwable ignore) {}
            factory = null;
            // signalThread 走完剩余任务后退出
            if (signalThread != null) signalThread.quitSafely();
        });
    }

    // ---------- 统计 ----------

    public void requestStats() {
        // Each peer reports separately and asynchronously through onPeerStats. The local label is
        // sent once per call, often before any peer result arrives.
        postToSignal(() -> {
            for (Peer p : peers.values()) {
                if (p.pc == null || p.closed) continue;
                try {
                    // Peers for which nothing could be parsed report nothing.
                    p.pc.getStats(report -> {
                        String text = parseInbound(report);
                        if (text != null) listener.onPeerStats(p.id, text);
                    });
                } catch (Throwable t) {
                    Log.w(TAG, "取统计失败", t);
                }
            }
            listener.onLocalStats(getLocalLabel());
        });
    }

    /**
     * Makes a single pass over the report. When several entries of one kind match, the later one
     * in map order wins. For example, width 1280, height 720, 30 fps, a non-relay local candidate
     * and an RTT of 0.045 s give "1280×720 · 30fps · 直连 45ms".
     */
    private String parseInbound(RTCStatsReport report) {
        Map<String, RTCStats> map = report.getStatsMap();
        Double w = null, h = null, fps = null, rtt = null;
        String selPairLocalId = null;
        Map<String, String> localCandidateType = new HashMap<>();

        for (RTCStats s : map.values()) {
            Map<String, Object> members = s.getMembers();
            String type = s.getType();
            if ("inbound-rtp".equals(type)) {
                String kind = str(members, "kind", "mediaType");
                // Entries without a kind are still read as video. Only entries that name another
                // kind are skipped.
                if (kind != null && !"video".equals(kind)) continue;
                Double f = num(members, "framesPerSecond", "framesPerSecondRecv");
                if (f == null) {
                    Double decoded = num(members, "framesDecoded", "framesReceived");
                    // With no frame-rate field, a decoded count of exactly zero is reported as 0
                    // fps. Any other count leaves fps unknown.
                    if (decoded != null && decoded == 0) f = 0.0;
                }
                if (f != null) fps = f;
                Double ww = num(members, "frameWidth"), hh = num(members, "frameHeight");
                if (ww != null) w = ww;
                if (hh != null) h = hh;
            } else if ("candidate-pair".equals(type)) {
                String state = str(members, "state");
                Double r = num(members, "currentRoundTripTime");
                // The first succeeded pair is taken even without an RTT. Later succeeded pairs
                // replace it only when they carry a positive RTT.
                if ("succeeded".equals(state) && (rtt == null || r != null && r > 0)) {
                    if (r != null) rtt = r;
                    selPairLocalId = str(members, "localCandidateId");
                }
            } else if ("local-candidate".equals(type)) {
                localCandidateType.put(s.getId(), str(members, "candidateType"));
            }
        }

        String candType = selPairLocalId != null ? localCandidateType.get(selPairLocalId) : null;
        StringBuilder sb = new StringBuilder();
        if (w != null && h != null) {
            sb.append(String.format(Locale.US, "%.0f×%.0f", w, h));
        }
        if (fps != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(String.format(Locale.US, "%.0ffps", fps));
        }
        if (candType != null) {
            if (sb.length() > 0) sb.append(" · ");
            // Only relay candidates are labelled as relayed. Every other candidate type is shown
            // as direct.
            sb.append("relay".equals(candType) ? "中继" : "直连");
        }
        if (rtt != null && rtt > 0) {
            // RTT is in seconds and is truncated to whole milliseconds, so 0.0457 becomes 45. It
            // is appended with a space rather than a separator.
            sb.append(String.format(Locale.US, " %dms", (int) (rtt * 1000)));
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Returns the first key whose value is a Number, as a double, so callers can list alternative
     * stat names in order of preference. str does the same for String values.
     */
    private static Double num(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            if (v instanceof Number) return ((Number) v).doubleValue();
        }
        return null;
    }

    private static String str(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            if (v instanceof String) return (String) v;
        }
        return null;
    }

    // ---------- 内部观察者 ----------

    private abstract static class SimpleObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { Log.e(TAG, "SDP 创建失败: " + error); }
        @Override public void onSetFailure(String error) { Log.e(TAG, "SDP 设置失败: " + error); }
    }

    /**
     * One observer per Peer, bound when the PeerConnection is created, so every callback knows its
     * peer id.
     */
    private class PeerObserver implements PeerConnection.Observer {
        private final Peer p;

        PeerObserver(Peer p) { this.p = p; }

        @Override public void onSignalingChange(PeerConnection.SignalingState s) {
            Log.i(TAG, p.id + " signaling=" + s);
        }

        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.i(TAG, p.id + " ice=" + state);
            // The enum name is forwarded as the state text.
            listener.onPeerState(p.id, state.name());
            // FAILED and DISCONNECTED both trigger an ICE restart on the signal thread: restartIce
            // only marks it, and the new offer that carries it goes out through renegotiate. The
            // PeerConnection is null-checked again there because the peer may have been closed
            // meanwhile.
            if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.DISCONNECTED) {
                // 连接失败或断开时重启 ICE，重新收集候选
                postToSignal(() -> {
                    try {
                        if (p.pc != null) { p.pc.restartIce(); renegotiate(p); }
                    } catch (Throwable t) {
                        Log.w(TAG, "restartIce 失败", t);
                    }
                });
            }
        }

        @Override public void onIceCandidate(IceCandidate c) {
            // Each gathered candidate goes to the listener with this peer's id so it can be
            // signaled.
            if (c == null) return;
            listener.onLocalIce(p.id, c.sdpMid, c.sdpMLineIndex, c.sdp);
        }

        /**
         * These callbacks are not needed here. Offers are started explicitly rather than from
         * onRenegotiationNeeded.
         */
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel dataChannel) {}
        @Override public void onRenegotiationNeeded() {}

        /**
         * onTrack and onAddTrack can both fire for the same receiver. The attached flag ensures
         * only the first remote video track is reported. Audio receivers are ignored here.
         */
        @Override public void onTrack(RtpTransceiver transceiver) {
            RtpReceiver r = transceiver != null ? transceiver.getReceiver() : null;
            attachRemoteVideo(r);
        }

        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            attachRemoteVideo(receiver);
        }

        private void attachRemoteVideo(RtpReceiver r) {
            if (r == null || p.remoteVideoAttached) return;
            MediaStreamTrack track = r.track();
            if (track instanceof VideoTrack) {
                p.remoteVideoAttached = true;
                listener.onRemoteVideo(p.id, (VideoTrack) track);
            }
        }
    }
}
