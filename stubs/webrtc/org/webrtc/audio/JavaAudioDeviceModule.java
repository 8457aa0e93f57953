// Stand-in for WebRTC's engine and devices.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/** The settings only matter to real audio hardware, so they are taken as given. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private JavaAudioDeviceModule() {}
    /**
     * The context is ignored here, whereas WebRTC's builder keeps it to reach the audio manager.
     */
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setUseLowLatency(boolean use) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
