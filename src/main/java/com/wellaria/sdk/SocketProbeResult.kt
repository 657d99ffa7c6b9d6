package com.wellaria.sdk

/**
 * Result from probing a single socket.
 */
data class SocketProbeResult(
    val socketIndex: Int,
    val capacityKbps: Int,
    val rttMs: Int,
    val lossRate: Float
)
