package com.evdavio.streaming

/**
 * x264-style encoder speed preset and its stored integer value.
 */
enum class EncoderPreset(val value: Int) {
    ULTRAFAST(0),
    SUPERFAST(1),
    VERYFAST(2),
    FASTER(3),
    FAST(4),
    MEDIUM(5),
    SLOW(6),
    SLOWER(7),
    VERYSLOW(8);

    companion object {
        /** Values equal ordinals; unknown values give ULTRAFAST. */
        fun fromValue(value: Int): EncoderPreset = entries.getOrElse(value) { ULTRAFAST }
    }
}
