// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/**
 * Holds no constraints in this stub, unlike WebRTC's, which has mandatory and optional key-value
 * lists.
 */
public class MediaConstraints {}
