// Stand-in for WebRTC's engine and devices.
package org.webrtc.audio;

/**
 * Declares no methods here, unlike WebRTC's interface, which has release and mute setters.
 */
public interface AudioDeviceModule {}
