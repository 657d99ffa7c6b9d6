/*
 * Holds the settings for one speed test as an immutable data class, with defaults and two
 * ready-made presets in its companion object.
 */
package com.wellaria.sdk

data class SpeedTestConfig(
    val durationSeconds: Double = 10.0,
    val targetBandwidthMbps: Int = 100,
    val parallelStreams: Int = 1,
    val packetSize: Int = 1400
) {
    companion object {
        val DEFAULT = SpeedTestConfig()
        /**
         * Differs from DEFAULT in all four fields, and sets targetBandwidthMbps to zero.
         */
        val AGGRESSIVE = SpeedTestConfig(
            durationSeconds = 30.0,
            targetBandwidthMbps = 0,
            parallelStreams = 4,
            packetSize = 1472
        )
    }
}
