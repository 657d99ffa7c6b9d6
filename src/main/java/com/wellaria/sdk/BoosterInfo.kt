/*
 * Holds one booster's fixed id and name plus mutable link, battery, traffic-share and state
 * fields, which default to zero, empty or DISCOVERING.
 */
package com.wellaria.sdk

/**
 * Only id and name are val, but the var fields also count in equals and hashCode, so both change
 * whenever those fields are updated.
 */
data class BoosterInfo(
    val id: String,
    val name: String,
    var wifiSignalStrength: Int = 0,
    var cellularCarrier: String = "",
    var cellularTechnology: String = "",
    var uplinkCapacityKbps: Int = 0,
    var assignedTrafficPercent: Double = 0.0,
    var state: BoosterState = BoosterState.DISCOVERING,
    var batteryPercent: Int = 0,
    var cellularRttMs: Int = 0,
    var cellularLossPermille: Int = 0
)
