/*
 * Plain value type grouping an identifier, display text and integer latency, jitter and loss
 * settings.
 */
package com.wellaria.sdk

data class ScenarioInfo(
    val id: String,
    val name: String,
    val description: String,
    val latencyMs: Int,
    val jitterMs: Int,
    val lossPercent: Int
)
