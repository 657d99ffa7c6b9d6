package com.wellaria.sdk

import android.net.Network
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Wraps a DatagramSocket bound to a specific Android [Network].
 * Uses [Network.bindSocket] so the OS routes traffic through that network.
 *
 * - [health] tracks connection quality and is updated directly on operations
 * - [onDisconnect] fires (with socketId) when send/receive fails unexpectedly
 * - [rebind] rebinds to a new network without changing socket identity
 *
 * Debug instrumentation: tracks send/receive counts and last error for diagnostics.
 */
class ManagedSocket(
    val id: Int,
    val pathType: PathId,
    private val host: String,
    private val port: Int,
    @Volatile private var network: Network
) {
    private val TAG = "ManagedSocket"
    private var socket: DatagramSocket? = null
    private var receiveJob: Job? = null
    private val _isConnected = AtomicBoolean(false)
    private val address = InetSocketAddress(host, port)

    /**
     * Health metrics for this socket's connection quality.
     * Updated directly when send/receive operations complete.
     */
    val health = SocketHealth()

    /**
     * Callback invoked when send or receive detects a connection failure.
     * Receives the socketId that disconnected.
     */
    var onDisconnect: ((socketId: Int) -> Unit)? = null

    /** Debug: how many packets were successfully sent on this socket */
    @Volatile var diagSendsOk = 0
    /** Debug: how many send attempts failed */
    @Volatile var diagSendsFail = 0
    /** Debug: how many packets successfully received */
    @Volatile var diagRecvsOk = 0
    /** Debug: last error message (send or receive) */
    @Volatile var diagLastError: String? = null
    /** Debug: monotonic timestamp (micros) of last successful send. 0 if never. */
    @Volatile var lastSendOkUs: Long = 0

    /** True while the socket is marked as connected */
    val isConnected: Boolean get() = _isConnected.get()

    /** Returns true if socket is connected AND has a valid underlying socket ref */
    val isReady: Boolean get() = _isConnected.get() && socket != null

    /** Bind the socket to the assigned Network and mark as connected */
    fun connect() {
        try {
            // DatagramSocket() binds an ephemeral local port; bindSocket must run before any send
            // so the OS routes this socket's traffic over network.
            val sock = DatagramSocket()
            try { network.bindSocket(sock) } catch (e: Exception) { sock.close(); throw e }
            socket = sock
            _isConnected.set(true)
            health.markHealthy()
            health.reset()
            if (WellaRiaDebugLog.enabled) {
                Log.i(TAG, "[DEBUG] [$pathType/$id] Connected to $host:$port")
            }
        } catch (e: Exception) {
            // Clearing state keeps isReady false so reconnectIfNeeded can retry. Only the message
            // of the cause survives in ConnectionFailed.
            socket = null
            _isConnected.set(false)
            health.markUnhealthy()
            throw BondError.ConnectionFailed("Socket bind failed: ${e.message}")
        }
    }

    /** Close socket and cancel receive loop */
    fun disconnect() {
        // Cancel before close: closing makes a blocked receive throw, and the loop skips
        // onDisconnect once its job is cancelled.
        receiveJob?.cancel()
        receiveJob = null
        _isConnected.set(false)
        health.markUnhealthy()
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }

    /**
     * Rebind this socket to a NEW network without destroying the socket identity
     * (same id/pathType).
     *
     * If [receiveScope] and [onReceive] are provided, the receive loop is restarted
     * on the new socket automatically.
     */
    fun rebind(
        newNetwork: Network,
        receiveScope: kotlinx.coroutines.CoroutineScope? = null,
        onReceive: ((ByteArray) -> Unit)? = null
    ): Boolean {
        // Same order as disconnect, so tearing down the old socket does not fire onDisconnect.
        receiveJob?.cancel()
        receiveJob = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null

        return try {
            // Assigned before binding, so a later reconnectIfNeeded uses the new network even if
            // this bind fails.
            network = newNetwork
            val sock = DatagramSocket()
            try { newNetwork.bindSocket(sock) } catch (e: Exception) { sock.close(); throw e }
            socket = sock
            _isConnected.set(true)
            health.markHealthy()
            health.reset()

            // Restart receive loop on the new socket if caller wants it
            if (receiveScope != null && onReceive != null) {
                startReceiving(receiveScope, onReceive)
            }
            Log.i(TAG, "[$pathType/$id] Rebound to new network")
            true
        } catch (e: Exception) {
            // Unlike connect, failure is reported by returning false, not by throwing; socket
            // stays null.
            _isConnected.set(false)
            health.markUnhealthy()
            Log.e(TAG, "[$pathType/$id] Rebind failed: ${e.message}")
            false
        }
    }

    /**
     * Attempt to reconnect a disconnected socket (for failover/retry loop).
     * Returns true if the socket is now connected.
     */
    fun reconnectIfNeeded(): Boolean {
        // Returns at once when already usable; otherwise a fresh socket is bound via connect.
        if (_isConnected.get() && socket != null) return true
        // Clean up any stale socket
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        return try {
            connect()
            Log.i(TAG, "[$pathType/$id] Socket recovered")
            true
        } catch (e: Exception) {
            Log.w(TAG, "[$pathType/$id] Socket recovery failed: ${e.message}")
            false
        }
    }

    /**
     * Send encrypted bytes over this socket.
     * On failure, marks socket as disconnected so the failover/retry loop can recover it.
     * Also updates [health] metrics and fires [onDisconnect] on failure.
     */
    fun send(data: ByteArray) {
        // nanoTime is monotonic, so the latency stays valid across wall-clock changes; values are
        // in microseconds.
        val sendStartUs = System.nanoTime() / 1000
        health.onSendStart()
        try {
            // A missing socket goes through the same failure path as an I/O error.
            val sock = socket ?: throw SocketException("Socket unavailable")
            sock.send(DatagramPacket(data, data.size, address))
            val sendEndUs = System.nanoTime() / 1000
            health.onSendComplete(sendEndUs - sendStartUs, success = true)
            diagSendsOk++
            lastSendOkUs = System.nanoTime() / 1000
        } catch (e: Exception) {
            // Failed sends are recorded with zero latency.
            health.onSendComplete(0, success = false)
            diagSendsFail++
            val name = e.javaClass.simpleName
            val msg = e.message ?: "null"
            diagLastError = "$name: $msg"
            Log.e(TAG, "[$pathType/$id] Send FAILED ($name): $msg \u2014 marking disconnected")
            // Mark as disconnected so retry loop will attempt reconnection
            val failed = socket
            socket = null
            try { failed?.close() } catch (_: Exception) {}
            // With socket cleared, isReady turns false, so the receive loop stops and
            // reconnectIfNeeded rebuilds the socket.
            _isConnected.set(false)
            health.markUnhealthy()
            // Runs on the sender's thread, once per failed send.
            onDisconnect?.invoke(id)
        }
    }

    /**
     * Start reading inbound packets on a background coroutine.
     * Received payloads are passed to [onReceive].
     * On failure, marks socket as disconnected so the retry loop can recover it.
     */
    fun startReceiving(scope: CoroutineScope, onReceive: (ByteArray) -> Unit) {
        receiveJob?.cancel()
        // Replaces any earlier loop. Runs on IO because receive blocks.
        receiveJob = scope.launch(Dispatchers.IO) {
            // One buffer is reused across receives; each payload is copied out before onReceive,
            // so callers own their array.
            val buf = ByteArray(RECEIVE_BUFFER_SIZE)
            val packet = DatagramPacket(buf, buf.size)
            while (isActive && isReady) {
                try {
                    val sock = socket ?: throw SocketException("Socket unavailable")
                    // The 1 s timeout wakes the loop so it rechecks isActive and isReady at least
                    // once per second.
                    sock.soTimeout = 1000
                    sock.receive(packet)
                    // Zero-length datagrams are dropped without calling onReceive.
                    if (packet.length > 0) {
                        diagRecvsOk++
                        onReceive(buf.copyOf(packet.length))
                    }
                } catch (_: SocketTimeoutException) {
                    // Expected — try again
                } catch (e: SocketException) {
                    // A cancelled job, or a socket a failed send already cleared, exits quietly;
                    // only failures on a live socket mark it disconnected.
                    if (isActive && isReady) {
                        val name = e.javaClass.simpleName
                        diagLastError = "recv/$name: ${e.message}"
                        Log.e(TAG, "[$pathType/$id] Receive FAILED ($name): ${e.message} \u2014 marking disconnected")
                        try { socket?.close() } catch (_: Exception) {}
                        socket = null
                        _isConnected.set(false)
                        health.markUnhealthy()
                        onDisconnect?.invoke(id)
                    }
                    break
                } catch (e: Exception) {
                    if (isActive && isReady) {
                        val name = e.javaClass.simpleName
                        diagLastError = "recv/$name: ${e.message}"
                        Log.e(TAG, "[$pathType/$id] Receive FAILED ($name): ${e.message} \u2014 marking disconnected")
                        try { socket?.close() } catch (_: Exception) {}
                        socket = null
                        _isConnected.set(false)
                        health.markUnhealthy()
                        onDisconnect?.invoke(id)
                    }
                    break
                }
            }
        }
    }

    /** Non-blocking send attempt. Returns false if socket unavailable. */
    fun trySend(data: ByteArray): Boolean {
        // Touches no health or diag counters, and a failure does not mark the socket disconnected.
        if (!isReady) return false
        return try {
            val sock = socket ?: return false
            sock.send(DatagramPacket(data, data.size, address))
            true
        } catch (e: Exception) {
            Log.w(TAG, "[$pathType/$id] trySend failed: ${e.message}")
            false
        }
    }

    companion object {
        /**
         * Datagrams longer than this are truncated by DatagramPacket.
         */
        private const val RECEIVE_BUFFER_SIZE = 2048
    }
}
