/*
 * Carries one snapshot of a running test's rate, bytes, elapsed time and packet rate.
 */
package com.wellaria.sdk

data class SpeedTestProgress(
    val currentMbps: Double,
    val bytesSent: Int,
    val elapsedSeconds: Double,
    val packetsPerSecond: Int
)
