/*
 * Immutable snapshot of per-path transfer metrics. EMPTY holds the all-zero defaults a path
 * reports before its first poll.
 */
package com.wellaria.sdk

/**
 * Real-time SRT per-path statistics.
 */
data class SRTStats(
    val rttMs: Double = 0.0,
    val lossRate: Double = 0.0,
    val bandwidthMbps: Double = 0.0,
    val retransmitRate: Double = 0.0,
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,
    val packetsLost: Long = 0,
    val packetsRetransmitted: Long = 0
) {
    companion object {
        val EMPTY = SRTStats()
    }
}
