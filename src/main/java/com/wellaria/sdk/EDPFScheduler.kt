package com.wellaria.sdk

import android.util.Log

import java.util.concurrent.atomic.AtomicLong

/**
 * Packet scheduler that splits traffic between a WiFi and a cellular path
 * based on their measured network RTT.
 */
object EDPFScheduler {

    private const val TAG = "EDPFScheduler"
    private const val LOG_INTERVAL_MS = 10_000L
    private var lastLogTimeMs = 0L

    /** System-wide packet counter for ratio-based splitting */
    private var packetCounter = AtomicLong(0)

    /** Cached split ratio (recalculated periodically based on RTT) */
    private var cachedWifiRatio = 0.5
    private var lastSplitCalcMs = 0L
    private const val SPLIT_RECALC_INTERVAL_MS = 500L // Recalculate split every 500ms
    private val splitLock = Any()

    /**
     * Calculate optimal traffic split ratio based on RTT.
     * Uses inverse RTT weighting: lower RTT → higher share.
     *
     * @return Pair of (wifiRatio, cellRatio) that sums to 1.0
     */
    fun calculateTrafficSplit(wifiPath: MultiSocketPath?, cellularPath: MultiSocketPath?): Pair<Double, Double> {
        val wifiOk = wifiPath?.isConnected ?: false
        val cellOk = cellularPath?.isConnected ?: false

        // Single path = 100%
        if (wifiOk && !cellOk) return Pair(1.0, 0.0)
        if (!wifiOk && cellOk) return Pair(0.0, 1.0)
        if (!wifiOk && !cellOk) return Pair(0.5, 0.5) // Shouldn't happen, fail-open

        // Both paths up - use asymmetric weighting for clear preference
        val wifiRtt = wifiPath!!.networkRttUs.toDouble()
        val cellRtt = cellularPath!!.networkRttUs.toDouble()

        // A zero RTT gets a fixed split and never reaches the 1.0 / rtt weighting below.
        if (wifiRtt == 0.0 && cellRtt == 0.0) return Pair(0.6, 0.4) // Default: prefer WiFi
        if (wifiRtt == 0.0) return Pair(0.4, 0.6)
        if (cellRtt == 0.0) return Pair(0.6, 0.4)

        val wifiRatio: Double
        val cellRatio: Double

        // Fixed splits when one path's RTT is more than 2x, 3x or 4x the other's:
        // - Cell RTT above 4x WiFi → WiFi 95%, Cell 5%
        // - Cell RTT above 3x WiFi → WiFi 90%, Cell 10%
        // - Cell RTT above 2x WiFi → WiFi 80%, Cell 20%
        when {
            // Checked from the largest factor down, so 100 ms cell vs 20 ms WiFi (5x) takes the
            // 95/5 branch, not 80/20.
            cellRtt > wifiRtt * 4 -> {
                wifiRatio = 0.95
                cellRatio = 0.05
                logRttDifference(wifiRtt, cellRtt, wifiRatio)
            }
            cellRtt > wifiRtt * 3 -> {
                wifiRatio = 0.90
                cellRatio = 0.10
                logRttDifference(wifiRtt, cellRtt, wifiRatio)
            }
            cellRtt > wifiRtt * 2 -> {
                wifiRatio = 0.80
                cellRatio = 0.20
                logRttDifference(wifiRtt, cellRtt, wifiRatio)
            }
            // Reversed cases: WiFi is notably slower
            wifiRtt > 4 * cellRtt -> {
                wifiRatio = 0.05
                cellRatio = 0.95
            }
            wifiRtt > 3 * cellRtt -> {
                wifiRatio = 0.10
                cellRatio = 0.90
            }
            wifiRtt > 2 * cellRtt -> {
                wifiRatio = 0.20
                cellRatio = 0.80
            }
            // Similar RTTs - use inverse ratio
            else -> {
                // Inverse weighting, e.g. WiFi 20 ms and cell 30 ms give 1/20 and 1/30, so WiFi
                // 0.6 and cell 0.4.
                val rawWifiWeight = 1.0 / wifiRtt
                val rawCellWeight = 1.0 / cellRtt
                val total = rawWifiWeight + rawCellWeight
                wifiRatio = rawWifiWeight / total
                cellRatio = rawCellWeight / total
            }
        }

        // Ensure minimum 5% for each path when both are available
        val minPathWeight = 0.05
        val adjustedWifi = wifiRatio.coerceIn(minPathWeight, 1.0 - minPathWeight)
        val adjustedCell = cellRatio.coerceIn(minPathWeight, 1.0 - minPathWeight)

        // Normalize to ensure sum = 1.0
        val total = adjustedWifi + adjustedCell
        // Dividing by the clamped sum makes the pair add up to 1.0 again.
        return Pair(adjustedWifi / total, adjustedCell / total)
    }

    /**
     * Select best path for a packet using ratio-based splitting.
     * Uses packet counter with calculated split ratio.
     *
     * @param wifiPath WiFi multi-socket path (may be null or disconnected)
     * @param cellularPath Cellular multi-socket path (may be null or disconnected)
     * @param preferWifi currently has no effect on the selection
     * @return Selected path, or null if neither path is available
     */
    fun selectPath(
        wifiPath: MultiSocketPath?,
        cellularPath: MultiSocketPath?,
        preferWifi: Boolean = true
    ): MultiSocketPath? {
        val wifiOk = wifiPath?.isConnected ?: false
        val cellOk = cellularPath?.isConnected ?: false

        // Single path scenarios
        if (wifiOk && !cellOk) return wifiPath
        if (!wifiOk && cellOk) return cellularPath
        if (!wifiOk && !cellOk) return null

        val nowMs = System.nanoTime() / 1_000_000

        // Recalculate split ratio periodically (or use cached)
        val wifiRatio: Double
        // Holding the lock while reading and updating keeps the ratio and its timestamp
        // consistent; the RTT split is recomputed at most every 500 ms.
        synchronized(splitLock) {
            if (nowMs - lastSplitCalcMs >= SPLIT_RECALC_INTERVAL_MS) {
                val (newWifi, _) = calculateTrafficSplit(wifiPath, cellularPath)
                cachedWifiRatio = newWifi
                lastSplitCalcMs = nowMs
            }
            wifiRatio = cachedWifiRatio
        }

        // Use packet counter for ratio-based selection
        val counter = packetCounter.getAndIncrement()
        // Each call takes the next counter value, so every run of 100 calls covers residues 0..99
        // once.
        val threshold = (counter % 100)
        // Truncates, e.g. a ratio of 0.667 gives 66, so 66 of every 100 packets go to WiFi.
        val wifiThreshold = (wifiRatio * 100).toLong()

        return if (threshold < wifiThreshold) {
            wifiPath // First wifiRatio*100 out of 100 packets → WiFi
        } else {
            cellularPath // Remaining packets → Cellular
        }
    }

    /**
     * Select a path for a whole FEC group, spreading groups across paths
     * by the RTT-based split. The group index is multiplied by 31 so that
     * consecutive groups are scattered over the 0..99 range.
     * Falls back to the other path if the chosen one is unavailable.
     */
    fun selectPathForFecGroup(
        wifiPath: MultiSocketPath?,
        cellularPath: MultiSocketPath?,
        groupIndex: Long
    ): MultiSocketPath? {
        val (wifiRatio, _) = calculateTrafficSplit(wifiPath, cellularPath)

        // 31 and 100 share no factor, so 100 consecutive groups hit each residue once, e.g. groups
        // 0, 1, 2 map to 0, 31, 62.
        return if ((groupIndex * 31) % 100 < (wifiRatio * 100).toLong()) {
            wifiPath?.takeIf { it.isConnected } ?: cellularPath
        } else {
            cellularPath?.takeIf { it.isConnected } ?: wifiPath
        }
    }

    private fun logRttDifference(wifiRtt: Double, cellRtt: Double, ratio: Double) {
        val nowMs = System.currentTimeMillis()
        // Logs at most once per 10 s; only the cell-slower branches call this.
        if (nowMs - lastLogTimeMs > LOG_INTERVAL_MS) {
            lastLogTimeMs = nowMs
            Log.i(TAG, "📶 [EDPF] RTT diff high: WiFi=${(wifiRtt/1000).toInt()}ms Cell=${(cellRtt/1000).toInt()}ms → WiFi=${(ratio*100).toInt()}%")
        }
    }
}
