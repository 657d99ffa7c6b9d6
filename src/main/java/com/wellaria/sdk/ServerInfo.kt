package com.wellaria.sdk

/**
 * Information about an available server from the discovery endpoint.
 */
data class ServerInfo(
    val region: String,
    val serverName: String,
    val host: String,
    val ip: String? = null,
    val port: Int = 28000,
    val status: String,         // e.g. "healthy"
    val load: Double? = null,
    val version: String? = null
) {
    /**
     * Check if this server is currently healthy.
     */
    val isHealthy: Boolean
        get() = status == "healthy"
}
