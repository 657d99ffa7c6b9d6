/*
 * Describes one streamer by identity, control endpoint, server endpoint and apiKey.
 */
package com.wellaria.sdk

data class StreamerInfo(
    val id: String,
    val name: String,
    val host: String,
    val controlPort: Int,
    val serverHost: String,
    val serverPort: Int,
    val apiKey: String = ""
)
