package com.wellaria.sdk

/** The name the facade's decompiled probe pieces use for [BandwidthProbeResult]. */
typealias BandwidthStats = BandwidthProbeResult

/**
 * Outcome of a [BandwidthProbe] run: per-path capacities, the recommended initial bitrate and
 * the bonding mode that suits them.
 */
data class BandwidthProbeResult(
    val recommendedKbps: Int,
    val wifiKbps: Int,
    val cellularKbps: Int,
    val totalKbps: Int,
    val durationMs: Int,
    val pathResults: List<PathProbeResult>,
    val recommendedMode: BondingMode,
) {
    /** The facade's form: mode derived from the path results. */
    constructor(
        recommendedBitrateKbps: Int,
        wifiCapacityKbps: Int,
        cellularCapacityKbps: Int,
        totalCapacityKbps: Int,
        durationMs: Int,
        paths: List<PathProbeResult>,
    ) : this(
        recommendedBitrateKbps, wifiCapacityKbps, cellularCapacityKbps, totalCapacityKbps, durationMs,
        paths, recommendMode(paths, recommendedBitrateKbps),
    )

    // The names the facade and the app read.
    val recommendedBitrateKbps: Int get() = recommendedKbps
    val wifiCapacityKbps: Int get() = wifiKbps
    val cellularCapacityKbps: Int get() = cellularKbps
    val totalCapacityKbps: Int get() = totalKbps
    val probeDurationMs: Int get() = durationMs
    val recommendedBondingMode: BondingMode get() = recommendedMode
    val paths: List<PathProbeResult> get() = pathResults

    companion object {
        /**
         * One usable path: WiFi preferred. Two paths that each carry the bitrate alone: redundant.
         * Two paths that need each other: smart balance.
         */
        fun recommendMode(paths: List<PathProbeResult>, recommendedKbps: Int): BondingMode {
            val usable = paths.filter { it.capacityKbps > 0 }
            if (usable.size < 2) return BondingMode.WIFI_PREFERRED
            return if (usable.all { it.capacityKbps >= recommendedKbps }) BondingMode.REDUNDANT
            else BondingMode.SMART_BALANCE
        }
    }
}
