/*
 * Holds an immutable per-socket snapshot, built by reading a live SocketHealth's smoothed RTT,
 * pending count, score and counters once each.
 */
package com.wellaria.sdk

/**
 * Socket statistics.
 */
data class SocketStats(
    val id: Int,
    val connected: Boolean,
    val rttMs: Double,
    val pendingSends: Int,
    val healthScore: Double,
    val totalSends: Long,
    val sendErrors: Long
) {
    companion object {
        /**
         * Converts the microsecond RTT to fractional milliseconds, so 2500 µs becomes 2.5; each
         * property is read separately from health.
         */
        fun from(id: Int, connected: Boolean, health: SocketHealth) = SocketStats(
            id = id,
            connected = connected,
            rttMs = health.rttUs / 1000.0,
            pendingSends = health.pendingSends,
            healthScore = health.healthScore,
            totalSends = health.totalSends,
            sendErrors = health.sendErrors
        )
    }
}
