/*
 * Holds latency, jitter and loss values, plus an optional path that defaults to null.
 */
package com.wellaria.sdk

data class NetworkTestStatusConfig(
    val latencyMs: Int,
    val jitterMs: Int,
    val lossPercent: Int,
    val path: String? = null
)
