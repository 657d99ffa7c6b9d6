package com.evdavio.wellaria

import com.evdavio.wellaria.WellaRiaManager.WellaRiaProbeResult
import app.logging.FileLogger

private const val TAG = "WellaRiaManager"

/**
 * Probe available bandwidth on configured paths.
 * Requires an active connection.
 *
 * @param timeoutMs Maximum probe duration in milliseconds (default 10000)
 * @return Probe results with recommended bitrate and bonding mode, or null if not connected or the probe failed
 */
suspend fun WellaRiaManager.runBandwidthProbeBlock(timeoutMs: Long = 10000L): WellaRiaProbeResult? {
    FileLogger.info(TAG, "Running bandwidth probe (timeout: ${timeoutMs}ms)...")

    // The SDK probe is only run while connected.
    if (!_isConnected.value) {
        FileLogger.warn(TAG, "Cannot run probe - not connected")
        return null
    }

    // Any exception also yields null, so callers cannot tell a failure from not being connected.
    // Failures here are only logged, never put in _lastError or sent to onError.
    return try {
        val sdkResult = wellaria.runBandwidthProbe(timeoutMs)

        val result = WellaRiaProbeResult(
            recommendedBitrateKbps = sdkResult.recommendedBitrateKbps,
            wifiCapacityKbps = sdkResult.wifiCapacityKbps,
            cellularCapacityKbps = sdkResult.cellularCapacityKbps,
            totalCapacityKbps = sdkResult.totalCapacityKbps,
            probeDurationMs = sdkResult.probeDurationMs,
            recommendedBondingMode = sdkResult.recommendedBondingMode
        )

        FileLogger.info(TAG, "Bandwidth probe complete: ${result.recommendedBitrateKbps} kbps recommended")
        result
    } catch (e: Exception) {
        FileLogger.error(TAG, "Bandwidth probe failed: ${e.message}")
        null
    }
}
