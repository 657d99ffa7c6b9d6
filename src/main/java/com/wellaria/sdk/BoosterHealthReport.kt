/*
 * Immutable snapshot of one phone's cellular link, battery, packet counters, server connection
 * flag and signal reading.
 */
package com.wellaria.sdk

/**
 * Being a data class, equality and copy() cover all nine fields.
 */
data class BoosterHealthReport(
    val phoneId: String,
    val cellularRttUs: Int,
    val cellularLossPermille: Int,
    val cellularCapacityKbps: Int,
    val batteryPercent: Int,
    val packetsUploaded: Int,
    val packetsReceivedMulticast: Int,
    val serverConnected: Boolean,
    val signalDbm: Int
)
