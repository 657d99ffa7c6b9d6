/*
 * Immutable snapshot of a service's active flag and its Long packet counters.
 */
package com.wellaria.sdk

data class BoosterServiceStats(
    val active: Boolean,
    val packetsReceived: Long,
    val packetsUploaded: Long,
    val packetsFiltered: Long
)
