package com.wellaria.sdk

/**
 * Parsed probe acknowledgement payload.
 */
internal data class ProbeAckData(
    val packetsReceived: Int,
    val packetsExpected: Int,
    val avgRttUs: Int,
)
