// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public enum DegradationPreference { MAINTAIN_FRAMERATE_AND_RESOLUTION, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED, DISABLED }

    public static class Encoding {
        /**
         * Only two of the fields of WebRTC's Encoding, which also has others such as active and
         * scaleResolutionDownBy.
         */
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        Encoding() {}

        Encoding(Encoding other) {
            maxBitrateBps = other.maxBitrateBps;
            maxFramerate = other.maxFramerate;
        }
    }

    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings;

    RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings) {
        this.degradationPreference = degradationPreference;
        this.encodings = encodings;
    }
}
