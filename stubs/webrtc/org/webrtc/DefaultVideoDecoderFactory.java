// Stand-in for WebRTC's engine and devices.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * The context is ignored; WebRTC uses it for hardware decoding.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
