/*
 * Sends transport-stream byte arrays as UDP datagrams to one host and port over a chosen Android
 * Network, and keeps counters for periodic stats. connect binds a new DatagramSocket to that
 * network and marks the path connected. send transmits only while connected, and disconnect
 * cancels the stats job and closes the socket. The atomic counters are shared between send callers
 * and the polling coroutine. startStatsPolling must follow connect, because its loop stops once
 * the path is not connected.
 */
package com.wellaria.sdk

import android.net.Network
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class SRTCallerPath(
    val pathType: PathId,
    private val host: String,
    private val port: Int,
    private val latencyMs: Int,
    private val streamId: String,
    private val network: Network
) {
    companion object {
        private const val TAG = "SRTCallerPath"
    }

    var onStatsUpdate: ((SRTStats) -> Unit)? = null

    private val _isConnected = AtomicBoolean(false)
    val isConnected: Boolean get() = _isConnected.get()

    private var statsJob: Job? = null
    @Volatile
    var stats: SRTStats = SRTStats.EMPTY
        private set

    private val totalBytesSent = AtomicLong(0)
    private val sendCount = AtomicLong(0)
    private val sendErrors = AtomicLong(0)
    private val startTimeMs = System.currentTimeMillis()

    private var socket: DatagramSocket? = null
    /**
     * Built once at construction, so the host name lookup happens when the object is created, not
     * on each send.
     */
    private val address = InetSocketAddress(host, port)

    fun connect() {
        Log.i(TAG, "[$pathType] Connecting to $host:$port (streamId=$streamId)")
        try {
            val s = DatagramSocket()
            // If binding fails, the new socket is closed before rethrowing so it is not leaked,
            // and the outer catch turns the failure into ConnectionFailed.
            try { network.bindSocket(s) } catch (e: Exception) { s.close(); throw e }
            socket = s
            _isConnected.set(true)
            Log.i(TAG, "[$pathType] Connected")
        } catch (e: Exception) {
            _isConnected.set(false)
            throw BondError.ConnectionFailed("SRT connect failed: ${e.message}")
        }
    }

    fun disconnect() {
        statsJob?.cancel()
        statsJob = null
        _isConnected.set(false)
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        Log.i(TAG, "[$pathType] Disconnected (sent=${totalBytesSent.get()} bytes)")
    }

    fun send(tsData: ByteArray) {
        if (!isConnected) return
        // Bytes and count are recorded before the send attempt, so failed datagrams still count
        // toward bytesSent and the bitrate.
        totalBytesSent.addAndGet(tsData.size.toLong())
        sendCount.incrementAndGet()
        try {
            val packet = DatagramPacket(tsData, tsData.size, address)
            socket?.send(packet)
        } catch (e: Exception) {
            val errors = sendErrors.incrementAndGet()
            Log.e(TAG, "[$pathType] Send error: ${e.message}")
            // On the eleventh failure the path marks itself disconnected and fires onDisconnect.
            // The error count is never reset, so the failures need not be consecutive.
            if (errors > 10) {
                _isConnected.set(false)
                onDisconnect?.invoke()
            }
        }
    }

    var onDisconnect: (() -> Unit)? = null

    private fun pollStats() {
        // Elapsed seconds since construction, floored at 1 to avoid dividing by zero. For example,
        // 2,500,000 bytes over 10 s gives 2,500,000*8/10/1,000,000 = 2.0 Mbps.
        val elapsed = max(1.0, (System.currentTimeMillis() - startTimeMs) / 1000.0)
        val bitrate = (totalBytesSent.get() * 8.0) / elapsed / 1_000_000
        val rttEstimate = 50.0 // UDP has no RTT; placeholder
        val count = sendCount.get()
        val errorCount = sendErrors.get()
        // Failed sends divided by attempted sends, so 3 errors in 300 sends gives 0.01. With no
        // sends it is 0.0.
        val lossRate = if (count > 0)
            errorCount.toDouble() / count.toDouble()
        else 0.0

        stats = SRTStats(
            rttMs = rttEstimate,
            lossRate = lossRate,
            bandwidthMbps = bitrate,
            retransmitRate = 0.0,
            bytesSent = totalBytesSent.get(),
            packetsLost = errorCount
        )

        // Invoked on whatever dispatcher runs the polling coroutine, not necessarily the main
        // thread.
        onStatsUpdate?.invoke(stats)
    }

    fun startStatsPolling(scope: CoroutineScope) {
        // The first poll runs one second after launch. The loop ends when the scope is cancelled
        // or isConnected turns false, so it does nothing if called before connect.
        statsJob = scope.launch {
            while (isActive && isConnected) {
                delay(1000)
                pollStats()
            }
        }
    }
}
