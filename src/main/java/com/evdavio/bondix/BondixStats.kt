/*
 * Holds tunnel connection state, global latency and loss, and per-interface stats; every count and
 * total below is recomputed from interfaces on each read, so assigning a new map updates them all.
 */
package com.evdavio.bondix

/**
 * Bondix tunnel statistics
 */
data class BondixStats(
    // 接続状態
    var connected: Boolean = false,
    var tunnelState: String = "unknown",
    var serverHost: String = "",

    // グローバル統計
    var latencyMs: Double = 0.0,
    var packetLoss: Double = 0.0,

    // インターフェース別統計
    var interfaces: Map<String, InterfaceStats> = LinkedHashMap()
) {
    /** アクティブなインターフェース数 */
    val activeInterfaceCount: Int
        get() = interfaces.values.count { it.active }

    /** 合計送信ビットレート (bps) */
    val totalTxBitrate: Double
        get() = interfaces.values.sumOf { it.txBitrate }

    /** 合計受信ビットレート (bps) */
    val totalRxBitrate: Double
        get() = interfaces.values.sumOf { it.rxBitrate }

    /** 合計送信バイト数 */
    val totalTxBytes: Long
        get() = interfaces.values.sumOf { it.txBytes }

    /** 合計受信バイト数 */
    val totalRxBytes: Long
        get() = interfaces.values.sumOf { it.rxBytes }

    /** フォーマット済み送信ビットレート */
    val formattedTxBitrate: String
        get() {
            val bps = totalTxBitrate
            return when {
                // Thresholds are inclusive and decimal, so exactly 1_000_000 bps gives "1.0 Mbps".
                bps >= 1_000_000 -> "%.1f Mbps".format(bps / 1_000_000)
                // Rounding can reach the next unit: 999_999 bps gives "1000 Kbps". Formatting
                // follows the default locale.
                bps >= 1_000 -> "%.0f Kbps".format(bps / 1_000)
                else -> "%.0f bps".format(bps)
            }
        }
}
