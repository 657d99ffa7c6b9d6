/*
 * Bundles every setting a streaming session needs into one immutable value, covering transport,
 * destination and credentials, video and audio encoding, proxy, encoder tuning and debugging. Only
 * srtHost has no default, so every construction must supply it.
 */
package com.evdavio.streaming

data class StreamConfig(
    val transport: TransportMode = TransportMode.SRT,

    // SRT destination
    val srtHost: String,
    val srtPort: Int = 9000,
    val streamId: String? = null,
    val passphrase: String? = null,
    val rtmpStreamKey: String? = null,

    // Video encoding
    val videoWidth: Int = 1920,
    val videoHeight: Int = 1080,
    val videoBitrate: Int = 4_000_000,
    val frameRate: Int = 30,
    val frameRateNumerator: Int = 30,
    val frameRateDenominator: Int = 1,
    val audioBitrate: Int = 128_000,
    val sampleRate: Int = 48_000,

    // Network settings
    val proxyHost: String? = null,
    val proxyPort: Int = 0,
    val useProxy: Boolean = false,

    // Encoder settings
    val encoderPreset: EncoderPreset = EncoderPreset.ULTRAFAST,
    val keyframeInterval: Int = 2,
    val bFrames: Int = 0,            // B-frames (0 = disabled)
    val useHardwareEncoder: Boolean = true,
    val videoCodec: VideoCodec = VideoCodec.H264,

    // SRT tuning
    val tsPacketsPerIpPacket: Int = 6,

    // Advanced encoder tuning
    val videoSourceFormat: String = "nv21",
    val encoderColorFormat: String = "auto",
    val encoderColorSpace: String = "auto",
    val encoderBitDepth: Int = 8,
    val encoderExtraOptions: String = "",

    // Debug
    val debugLogging: Boolean = false
) {
    /**
     * Only 24000/1001 gets a fractional label. Other rates use integer division, so 30000/1001
     * shows "29fps". A denominator of zero or less is raised to 1, so 30/0 gives "30fps" instead
     * of throwing. The separate frameRate field is not read here.
     */
    val frameRateLabel: String
        get() = if (frameRateNumerator == 24000 && frameRateDenominator == 1001) {
            "23.976fps"
        } else {
            "${frameRateNumerator / frameRateDenominator.coerceAtLeast(1)}fps"
        }
}
