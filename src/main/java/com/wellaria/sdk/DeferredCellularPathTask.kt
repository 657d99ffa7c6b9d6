package com.wellaria.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Adds cellular as a secondary path after a delay.
 */
internal class DeferredCellularPathTask(
    private val session: BondSession,
    private val config: BondConfig,
    private val network: Network,
    private val clientId: ByteArray,
    private val cm: ConnectivityManager,
) {

    /**
     * The 500ms delay comes before the existence check, so a cellular path added during the delay
     * is not duplicated.
     */
    suspend fun run() {
        // Brief settle delay
        delay(500)

        // Skip if a cellular path already exists
        if (session.cellularPath != null) return

        val cellPath = MultiSocketPath(PathId.CELLULAR, config.serverHost, config.serverPort)
        try {
            // Clamped to 1..8: 0 gives 1, 12 gives 8.
            val cellSockets = config.socketsPerPath.coerceIn(1, 8)
            cellPath.connect(network, cellSockets)
            cellPath.groupsPerSocketBurst = config.groupsPerSocketBurst
            // This is a new scope, not session.scope, so cancelling the session scope does not
            // stop this loop.
            cellPath.startReceiving(CoroutineScope(Dispatchers.IO))
            // Short stagger delay before handshake
            delay(50)

            // Handshake on cellular
            val handshake = WellaRiaCore.buildHandshake(
                config.apiKey, PathId.CELLULAR, clientId,
                config.arqWindowMs, config.maxBitrateKbps, session.sessionId,
                bondingMode = config.bondingMode.ordinal,
                sessionType = config.sessionType.wireValue,
                mergeBufferMs = config.mergeBufferMs
            ) ?: throw BondError.ConnectionFailed("Failed to build cellular handshake")
            cellPath.sendOnSocket(0, handshake)

            // Wait for handshake response before adding the path
            BondSession.waitForHandshakeResponse(cellPath, 5000, handshake)

            // Share the session's sessionId
            cellPath.sessionId = session.sessionId

            // Published only after the handshake reply; any earlier failure leaves cellularPath
            // null and restarts the monitor.
            session.cellularPath = cellPath
            Log.i("BondSession", "[DeferredCell] ✅ Deferred cellular path added — dual-path bonding active!")

            // Start network availability monitoring for cellular drops
            session.startCellularNetworkMonitor()
        } catch (e: Exception) {
            cellPath.disconnect()
            Log.w("BondSession", "[DeferredCell] Deferred cellular failed: ${e.message} — retrying monitor")
            // Retry monitor will try again
            session.startDeferredCellularMonitor(cm, config, clientId)
        }
    }
}
