package com.wellaria.sdk

/**
 * Server discovery response.
 */
data class ServerDiscoveryResponse(
    val servers: List<ServerInfo>,
    val count: Int,
    val timestamp: Long,
    val version: String
)
