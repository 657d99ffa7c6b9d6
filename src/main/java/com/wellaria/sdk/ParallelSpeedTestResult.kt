/*
 * Holds upload results from two concurrent streams: their rates, packet and byte counts, and
 * summed rate.
 */
package com.wellaria.sdk

// Result data class
data class ParallelSpeedTestResult(
    val stream1: StreamResult,
    val stream2: StreamResult,
    val combinedUploadMbps: Double,
    val durationSeconds: Double
) {
    data class StreamResult(
        val uploadMbps: Double,
        val packetsSent: Int,
        val bytesSent: Int
    )
}
