/*
 * Holds the SDK's connection, bonding, streaming and error-correction settings in one immutable
 * value, where only serverHost and apiKey lack defaults.
 */
package com.wellaria.sdk

/**
 * Being a data class, equality covers every field, and copy() yields variants that change single
 * settings.
 */
data class BondConfig(
    val serverHost: String,
    val serverPort: Int = 28000,
    val apiKey: String,
    val apiPort: Int = 28080,

    val keepaliveIntervalMs: Long = 50,
    val reconnectDelayMs: Long = 3000,
    val autoReconnect: Boolean = true,

    val tunnelMode: TunnelMode = TunnelMode.SPLIT_TUNNEL,
    val bondingMode: BondingMode = BondingMode.WIFI_PREFERRED,
    val sessionType: WellaRiaSessionType = WellaRiaSessionType.MEDIA,

    val arqWindowMs: Int = 3500,
    val maxBitrateKbps: Int = 0,
    val srtIngestPort: Int = 9100,
    val srtLatencyMs: Int = 3000,
    val hitlessMergeBufferMs: Int = 500,

    /** Sockets per link. */
    val socketsPerPath: Int = 1,

    /** Groups per socket before a burst. */
    val groupsPerSocketBurst: Int = 4,
    val mergeBufferMs: Int = 0,
    val mtu: Int = 1400,

    val fecEnabled: Boolean = true,
    val fecColumns: Int = 10,
    val fecRows: Int = 5
) {
    fun apiBaseURL(): String = "https://$serverHost:$apiPort"
}
