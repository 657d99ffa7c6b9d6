/*
 * Reacts to the loss of one bonded path by telling the session, then asking ConnectivityManager
 * for an internet-capable network of the given transport. When one appears, a coroutine on the
 * session scope rebuilds the path's sockets, re-sends a handshake carrying the existing session
 * id, restarts receiving and reports recovery. It makes up to three attempts, and clears the
 * recovering flag on success, final failure, timeout or registration error.
 */
package com.wellaria.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Path recovery handler: registers for network availability after a path is lost
 * and reconnects the path with fresh sockets when the network returns.
 *
 * Uses [pathId] to identify which path is being recovered.
 */
internal class RecoverPathAction(
    private val session: BondSession,
    private val pathId: PathId,
    private val transportType: Int,
    private val cm: ConnectivityManager,
    private val path: MultiSocketPath,
    private val config: BondConfig,
    private val clientId: ByteArray,
) : Function0<Unit> {

    /**
     * Each invocation runs the whole sequence once and registers a new network request.
     */
    override fun invoke() = recover()

    private fun recover() {

        // Handle path lost in session
        session.handlePathLost(pathId)

        Log.i("BondSession", "[$pathId] Path lost — registering for network availability...")

        val networkRequest = NetworkRequest.Builder()
            .addTransportType(transportType)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val availableCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i("BondSession", "[$pathId] 🔄 Network available again — reconnecting with fresh sockets...")
                // Unregisters before launching work so that later availability events on this
                // callback do not start parallel reconnects; a failure to unregister is ignored.
                try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}

                session.scope.launch {
                    // Brief delay before reconnecting
                    delay(500)
                    var reconnected = false
                    for (attempt in 1..3) {
                        try {
                            // Non-positive counts become 1 and larger ones are capped at 8, e.g. 0
                            // gives 1, 4 stays 4, 12 gives 8.
                            val socketCount = if (config.socketsPerPath > 0) config.socketsPerPath.coerceAtMost(8) else 1
                            path.disconnect()
                            path.connect(network, socketCount)
                            path.groupsPerSocketBurst = config.groupsPerSocketBurst
                            Log.i("BondSession", "[$pathId] ✅ ${path.getActiveSocketCount()} sockets connected (attempt $attempt)")

                            // Fresh handshake on recovered path
                            Log.i("BondSession", "[$pathId] 🤝 Re-handshaking to rejoin session...")
                            // The handshake carries 1 only in REDUNDANT mode and 0 otherwise, and
                            // the merge buffer is sent only in that mode; WEIGHTED, for instance,
                            // sends 0 and 0.
                            val isRedundant = if (session.bondingMode == BondingMode.REDUNDANT) 1 else 0
                            val hsMergeMs = if (session.bondingMode == BondingMode.REDUNDANT) config.mergeBufferMs else 0
                            val handshake = WellaRiaCore.buildHandshake(
                                config.apiKey, pathId, clientId,
                                config.arqWindowMs, config.maxBitrateKbps, session.sessionId,
                                bondingMode = isRedundant,
                                sessionType = config.sessionType.wireValue,
                                mergeBufferMs = hsMergeMs
                            ) ?: throw BondError.ConnectionFailed("Failed to build handshake")
                            path.sendOnSocket(0, handshake)
                            // Waits a fixed half second after sending the handshake rather than
                            // reading a reply.
                            delay(500)

                            // Fresh receive loop
                            path.onReceive = { data -> session.handleReceivedPacket(data, pathId) }
                            path.startReceiving(session.scope)

                            // Cleared only after the handshake and the new receive loop are in
                            // place.
                            path.recovering = false
                            Log.i("BondSession", "[$pathId] ✅ Path recovered! Resuming data flow.")

                            // Notify session of recovery
                            session.handlePathRecovered(pathId)
                            session.onPathRecovered?.invoke(pathId)
                            reconnected = true
                            break
                        } catch (e: Exception) {
                            // Cancellation of the session scope is rethrown so it ends the loop
                            // instead of counting as a failed attempt.
                            if (e is CancellationException) throw e
                            Log.w("BondSession", "[$pathId] Recovery attempt $attempt failed: ${e.message}")
                            // Pauses 1000 ms after attempt 1 and 2000 ms after attempt 2; a failed
                            // third attempt goes straight to the failure branch.
                            if (attempt < 3) delay(1000L * attempt) // Backoff: 1s, 2s
                        }
                    }

                    if (!reconnected) {
                        Log.e("BondSession", "[$pathId] ❌ Recovery failed after 3 attempts — re-registering for availability")
                        path.recovering = false
                        // Hands the path back to its loss handler, which the log expects to
                        // register for availability again.
                        path.onPathLost?.invoke()
                    }
                }
            }

            // Called when no matching network appears within the 30 s timeout; the same callback
            // is requested again with the same timeout.
            override fun onUnavailable() {
                Log.w("BondSession", "[$pathId] Network unavailable after 30s — re-registering")
                path.recovering = false
                // Re-register for availability
                try {
                    cm.requestNetwork(networkRequest, this, 30_000)
                } catch (e: Exception) {
                    Log.e("BondSession", "[$pathId] Failed to re-register: ${e.message}")
                }
            }
        }

        try {
            cm.requestNetwork(networkRequest, availableCallback, 30_000) // 30s timeout
        } catch (e: Exception) {
            Log.e("BondSession", "[$pathId] Failed to register recovery callback: ${e.message}")
            // If registration throws, no callback will ever clear the flag, so it is reset here.
            path.recovering = false
        }
    }
}
