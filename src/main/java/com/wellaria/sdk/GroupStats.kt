package com.wellaria.sdk

/**
 * Aggregate statistics for the bonding group this streamer belongs to.
 *
 * @property totalUplinkKbps Total uplink of the group (kbps).
 * @property streamerUplinkKbps This streamer's own uplink (kbps).
 * @property boosterCount Number of boosters in the group.
 * @property boosters Per-booster status list.
 * @property aggregateCapacityKbps Aggregate capacity (kbps).
 * @property abrTargetKbps Suggested ABR target bitrate (kbps).
 */
data class GroupStats(
    val totalUplinkKbps: Int,
    val streamerUplinkKbps: Int,
    val boosterCount: Int,
    val boosters: List<BoosterInfo>,
    val aggregateCapacityKbps: Int,
    val abrTargetKbps: Int
)
