package com.wellaria.sdk

/**
 * Per-path probe result.
 */
data class PathProbeResult(
    val pathName: String,
    val capacityKbps: Int,
    val avgRttMs: Int,
    val lossRate: Float,
    val socketResults: List<SocketProbeResult> = emptyList(),
)
