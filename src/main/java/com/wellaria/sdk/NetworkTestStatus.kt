/*
 * Holds a network test's active flag, scenario, timing and condition values.
 */
package com.wellaria.sdk

data class NetworkTestStatus(
    val active: Boolean,
    val scenario: String,
    val appliedAt: Long,
    val uptimeSeconds: Int,
    val config: NetworkTestStatusConfig
)
