package com.wellaria.sdk

/** Configuration for network scenario testing. */
data class NetworkTestConfig(
    val scenario: String,
    val latencyMs: Int? = null,
    val jitterMs: Int? = null,
    val lossPercent: Int? = null,
    val path: String? = null
)
