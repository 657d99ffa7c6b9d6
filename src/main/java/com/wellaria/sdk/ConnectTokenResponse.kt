/*
 * Immutable holder for a connection token and its target server.
 */
package com.wellaria.sdk

data class ConnectTokenResponse(
    val token: String,
    val host: String,
    val port: Int,
    val regionId: String,
    val serverName: String,
    val expiresAt: String,
)
