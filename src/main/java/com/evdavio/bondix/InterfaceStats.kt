/*
 * Immutable per-interface snapshot whose formatted properties turn counters into 1000-based unit
 * strings for display.
 */
package com.evdavio.bondix

/**
 * インターフェース別統計
 */
data class InterfaceStats(
    val id: String,
    val name: String,
    val active: Boolean = false,
    val txBytes: Long = 0,
    val rxBytes: Long = 0,
    val txBitrate: Double = 0.0,
    val rxBitrate: Double = 0.0,
    val rtt: Double = 0.0,
    val loss: Double = 0.0
) {
    /** バイト数フォーマット */
    val formattedBytes: String
        get() {
            // Adds both directions, e.g. 700_000 tx + 400_000 rx = 1_100_000 gives "1.1 MB".
            val total = txBytes + rxBytes
            return when {
                // Dividing by a Double literal keeps the fraction that Long division would drop.
                total >= 1_000_000_000 -> "%.1f GB".format(total / 1_000_000_000.0)
                total >= 1_000_000 -> "%.1f MB".format(total / 1_000_000.0)
                total >= 1_000 -> "%.0f KB".format(total / 1_000.0)
                else -> "$total B"
            }
        }

    /** ビットレートフォーマット */
    val formattedTxBitrate: String
        get() = when {
            // Mirrors the whole-tunnel transmit formatting but for this interface alone.
            txBitrate >= 1_000_000 -> "%.1f Mbps".format(txBitrate / 1_000_000)
            txBitrate >= 1_000 -> "%.0f Kbps".format(txBitrate / 1_000)
            else -> "%.0f bps".format(txBitrate)
        }
}
