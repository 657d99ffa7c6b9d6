/*
 * Holds one snapshot of streaming statistics and derives display values from it: megabit rates, an
 * hh:mm:ss duration and a frame-lag flag.
 */
package com.evdavio.streaming

data class StreamStats(
    val currentBitrate: Double = 0.0,
    val bytesSent: Long = 0,
    val packetsLost: Long = 0,
    val rtt: Double = 0.0,
    val streamTimeMs: Long = 0,
    val packetsRetransmitted: Long = 0,
    val packetsDropped: Long = 0,
    val bandwidth: Long = 0,
    val connectionState: SrtConnectionState = SrtConnectionState.DISCONNECTED,
    val inputFps: Double = 0.0,
    val outputFps: Double = 0.0,
    val framesDropped: Long = 0,
    val hardwareEncoderActive: Boolean = false
) {
    val bandwidthMbps: Double get() = bandwidth / 1_000_000.0
    val bitrateMbps: Double get() = currentBitrate / 1_000_000.0
    
    /**
     * For example, 3,725,000 ms gives 01:02:05; hours never wrap, so 100 or more hours print three
     * digits.
     */
    val formattedDuration: String get() {
        val hours = streamTimeMs / 3_600_000
        val minutes = (streamTimeMs / 60_000) % 60
        val seconds = (streamTimeMs / 1_000) % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }
    
    /**
     * True only for positive input below 90%, e.g. input 30 fps with output under 27.
     */
    val isDroppingFrames: Boolean get() = inputFps > 0 && outputFps < inputFps * 0.9
}
