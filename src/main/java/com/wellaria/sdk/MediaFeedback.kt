package com.wellaria.sdk

/**
 * Media stream feedback metrics: receive rate, bandwidth estimate, loss, timing,
 * cumulative counters and egress pipeline state.
 */
data class MediaFeedback(
    val receiveRateKbps: Int,
    val estimatedBandwidthKbps: Int,
    val recommendedBitrateKbps: Int,
    val lossRatePermille: Int,
    val rttMs: Int,
    val jitterUs: Int,
    val totalBytesReceived: Long,
    val totalPacketsReceived: Long,
    val packetsLost: Long,
    val congestionLevel: Int,
    val receiveRatePps: Int,
    val egressBytesPushed: Long = 0,
    val egressBytesSent: Long = 0,
    val egressPacketsDropped: Long = 0,
    val egressPipelineErrors: Int = 0,
    val egressBufferDepthMs: Int = 0,
    val egressReorderDepth: Int = 0,
    val packetsRecoveredInterval: Int = 0, // FEC packets recovered since last feedback
    val packetsUnrecoveredInterval: Int = 0, // Packets lost since last feedback
    val targetBitrateKbps: Int = 0, // Client ABR target at the time of this feedback (set by the facade)
) {
    /** Permille to percentage: 10 permille -> 1.0% */
    val lossPercent: Double get() = lossRatePermille / 10.0

    /** Whether the egress pipeline has sent any data */
    val isEgressActive: Boolean get() = egressBytesSent > 0

    companion object {
        /**
         * Arguments are positional, so reordering constructor parameters changes this value.
         * Everything is zero, and lossPercent is 0.0, except recommendedBitrateKbps at 2000.
         * Egress fields take their zero defaults, so isEgressActive is false.
         */
        val EMPTY = MediaFeedback(0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0)
    }
}
