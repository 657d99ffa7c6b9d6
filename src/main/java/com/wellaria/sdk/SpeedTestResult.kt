/*
 * Collects the final figures of one finished speed test, together with the mode it ran in.
 */
package com.wellaria.sdk

data class SpeedTestResult(
    val uploadMbps: Double,
    val downloadMbps: Double,
    val latencyMs: Double,
    val packetsSent: Int,
    val packetsReceived: Int,
    val packetLossPercent: Double,
    val durationSeconds: Double,
    val testMode: SpeedTestMode
) {
    companion object {
        /**
         * Zero in every numeric field, with testMode set to UPLOAD.
         */
        val EMPTY = SpeedTestResult(0.0, 0.0, 0.0, 0, 0, 0.0, 0.0, SpeedTestMode.UPLOAD)
    }
}
