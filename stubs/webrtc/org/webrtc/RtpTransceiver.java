// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/**
 * Holds only the receiver, while WebRTC's transceiver also gives its sender, mid and direction.
 */
public class RtpTransceiver {
    private final RtpReceiver receiver;
    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }
    public RtpReceiver getReceiver() { return receiver; }
}
