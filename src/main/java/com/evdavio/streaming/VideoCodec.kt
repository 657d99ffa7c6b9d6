package com.evdavio.streaming

/**
 * Video codec and its integer value.
 */
enum class VideoCodec(val value: Int) {
    H264(0),
    HEVC(1);

    companion object {
        /**
         * Values equal ordinals, so lookup is by index; unknown values such as 5 give H264.
         */
        fun fromValue(value: Int): VideoCodec = entries.getOrElse(value) { H264 }
    }
}
