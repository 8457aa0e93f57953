// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.audio.AudioDeviceModule;

/** Makes sources, tracks and connections; its connections call back on one signalling thread of its own. */
public class PeerConnectionFactory {
    private static volatile Context appContext;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(FrameFeeder.daemon("webrtc-signaling"));

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) { this.context = context; }
        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context context;

            private Builder(Context context) { this.context = context; }
            /**
             * Ignored in this stub, while WebRTC starts its internal tracer when this is enabled.
             */
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    public static class Builder {
        /**
         * These three setters ignore their argument in this stub, whereas WebRTC's factory uses
         * the given audio device module and codec factories.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (appContext == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}
    public static void initialize(InitializationOptions options) { appContext = options.context; }
    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    /** Fails as the microphone would when the app may not record audio. */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("microphone permission not granted");
        }
        return new AudioSource();
    }

    /**
     * The source is ignored here, so the track is not tied to it as it is in WebRTC.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

    /** Lets the callbacks already queued run, then ends the signalling thread. */
    public void dispose() { signaling.shutdown(); }

    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException disposed) {
            // nobody is left to call back
        }
    }
}
