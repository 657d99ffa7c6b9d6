package com.wellaria.sdk

/**
 * The first ten fields have no default and must always be passed. Every field after them defaults
 * to zero, so callers may set only the groups they track. As a data class, equality covers every
 * field, so two snapshots differing in any one counter compare unequal.
 */
data class BondStats(
    val bytesSent: Long,
    val bytesReceived: Long,
    val packetsSent: Long,
    val packetsReceived: Long,
    val wifiBytesSent: Long,
    val wifiBytesReceived: Long,
    val cellularBytesSent: Long,
    val cellularBytesReceived: Long,
    val connectionTimeMs: Long,
    val currentBitrate: Double,

    // === Path statistics ===
    val wifiPacingMbps: Double = 0.0,
    val cellPacingMbps: Double = 0.0,
    val packetsSentTotal: Long = 0L,
    val queuedPackets: Int = 0,

    // === Per-path health metrics ===
    val wifiHealthScore: Double = 0.0,
    val cellHealthScore: Double = 0.0,
    val wifiLossRate: Double = 0.0,      // Loss rate on WiFi
    val cellLossRate: Double = 0.0,      // Loss rate on cellular
    val wifiRttMs: Double = 0.0,         // WiFi RTT in ms
    val cellRttMs: Double = 0.0,         // Cellular RTT in ms

    // === ARQ stats ===
    val nacksReceived: Long = 0L,
    val packetsRetransmitted: Long = 0L,
    val arqBufferSize: Int = 0,

    // === Server-side stats ===
    val serverPacketsLost: Long = 0L,           // Packets lost (server detected)
    val serverPacketsReordered: Long = 0L,      // Out-of-order arrivals
    val serverPacketsInvalid: Long = 0L,        // Invalid packets
    val serverReceiveRateKbps: Long = 0L,       // Server's receive rate
    val serverEstimatedBandwidthKbps: Long = 0L, // Server's bandwidth estimate
    val serverJitterUs: Int = 0,                // Server's jitter measurement
    val serverReportIntervalMs: Int = 0,        // Server's report interval

    // Derived metrics
    val measuredRttMs: Double = 0.0,
    val lossRate: Double = 0.0,

    // === Protocol Health (Client-side error tracking) ===
    val clientChecksumErrors: Long = 0L,        // Checksum failures
    val clientParseErrors: Long = 0L,           // Parse errors
    val clientNackInvalid: Long = 0L,           // Invalid NACKs
    val clientReorderDrops: Long = 0L,          // Packets dropped during reordering

    // === Send Buffer Stats ===
    val wifiPendingSends: Int = 0,
    val cellPendingSends: Int = 0,
    val wifiMaxPendingSends: Int = 0,
    val cellMaxPendingSends: Int = 0,
    val wifiAvgSendLatencyMs: Double = 0.0,
    val cellAvgSendLatencyMs: Double = 0.0,

    // === Bufferbloat Metrics ===
    val wifiBufferbloatMs: Double = 0.0,
    val cellBufferbloatMs: Double = 0.0,

    // === Overflow Tracking ===
    val backpressureEvents: Long = 0L,
    val pacingQueueOverflows: Long = 0L
) {
    companion object {
        /**
         * Only the ten fields without defaults are given here. Every other field defaults to zero,
         * so EMPTY is all-zero throughout. Since every field is a val, this one shared instance
         * can't be altered; a caller builds changed stats with copy(...).
         */
        val EMPTY = BondStats(
            bytesSent = 0,
            bytesReceived = 0,
            packetsSent = 0,
            packetsReceived = 0,
            wifiBytesSent = 0,
            wifiBytesReceived = 0,
            cellularBytesSent = 0,
            cellularBytesReceived = 0,
            connectionTimeMs = 0,
            currentBitrate = 0.0
        )
    }
}
