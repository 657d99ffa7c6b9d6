/*
 * Holds the settings for one outgoing media stream. Only egressUrl must be given, and the defaults
 * give RTMP egress with H264 video at 1920x1080, 30 fps and 4000 kbps.
 */
package com.wellaria.sdk

data class MediaConfig(
    val streamId: Int = 0,
    val egressType: MediaEgressType = MediaEgressType.RTMP,
    val videoCodec: VideoCodec = VideoCodec.H264,
    val egressUrl: String,
    val streamKey: String? = null,
    val srtLatencyMs: Int = 500,
    val srtPassphrase: String? = null,
    val videoBitrateKbps: Int = 4000,
    val audioBitrateKbps: Int = 128,
    val videoWidth: Int = 1920,
    val videoHeight: Int = 1080,
    val videoFps: Int = 30,
    val start: Boolean = true
) {
    // ERTMP egress always uses HEVC, whatever codec was configured.
    val effectiveVideoCodec: VideoCodec
        get() =
            if (egressType == MediaEgressType.ERTMP) {
                VideoCodec.HEVC
            } else {
                // Every egress type other than ERTMP keeps the configured videoCodec.
                videoCodec
            }
}
