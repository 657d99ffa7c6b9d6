/*
 * Immutable snapshot of the pending count, its maximum, and the average latency in milliseconds.
 */
package com.wellaria.sdk

data class BufferStats(
    val pending: Int,
    val maxPending: Int,
    val avgLatencyMs: Double
)
