package com.wellaria.sdk

/**
 * Response from region discovery.
 */
internal data class RegionDiscoveryResponse(
    val regions: List<RegionInfo>,
    val count: Int,
    val timestamp: Long,
    val version: String
)
