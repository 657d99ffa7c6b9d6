/*
 * Describes one deployment region's position, health and load.
 */
package com.wellaria.sdk

/**
 * Information about a deployment region.
 */
data class RegionInfo(
    val regionId: String,
    val displayName: String,
    val lat: Double,
    val lng: Double,
    val healthyCount: Int,
    val avgLoad: Double,
    val totalLoad: Double
) {
    /**
     * False when healthyCount is zero or negative, whatever the load.
     */
    val hasCapacity: Boolean get() = healthyCount > 0
}
