package com.wellaria.sdk

/**
 * Video codec, with its string name and its protocol value.
 */
enum class VideoCodec(val value: String, val protocolValue: Int) {
    /**
     * Protocol values are set explicitly, so reordering entries does not change them.
     */
    H264("h264", 0),
    HEVC("hevc", 1)
}
