package com.wellaria.sdk

import android.net.Network
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Manages multiple sockets for a single logical path.
 */
class MultiSocketPath(
    val pathType: PathId,
    private val host: String,
    private val port: Int,
) {
    var onReceive: ((ByteArray) -> Unit)? = null
    var onReconnect: (() -> Unit)? = null

    /** Wire header path ID; used instead of pathType's value when non-zero */
    @Volatile
    var wirePathIdOverride: Int = 0

    /**
     * Copy-on-write keeps iteration safe. The lock still groups multi-step reads and the
     * clear-and-refill in connect().
     */
    private val sockets = CopyOnWriteArrayList<ManagedSocket>()
    private val socketLock = Object()

    // --- Per-path traffic counters ---
    private val _bytesSent = AtomicLong(0)
    private val _bytesReceived = AtomicLong(0)
    val bytesSent: Long get() = _bytesSent.get()
    val bytesReceived: Long get() = _bytesReceived.get()

    // Per-socket failover
    /** Time of the last socket error; the path reports itself disconnected for 500 ms after it. */
    @Volatile var lastSendErrorTimeUs = 0L

    /** True while dead sockets are being recovered after the path was lost */
    @Volatile var isRecovering = false
    var recovering: Boolean
        @JvmName("getRecoveringFlag") get() = isRecovering
        @JvmName("setRecoveringFlag") set(value) { isRecovering = value }
    var onPathLost: (() -> Unit)? = null

    /**
     * Create and connect the sockets of this path on the given network.
     * The first socket connects directly; the rest connect in parallel.
     */
    suspend fun connect(network: Network, socketCount: Int = DEFAULT_SOCKET_COUNT) {
        withContext(Dispatchers.IO) {
            // Capped at MAX_SOCKETS_PER_PATH. There is no lower bound here.
            val count = minOf(socketCount, MAX_SOCKETS_PER_PATH)
            Log.i(TAG, "[$pathType] Connecting $count sockets to $host:$port...")
            val newSockets = (0 until count).map { i ->
                ManagedSocket(i, pathType, host, port, network).also { socket ->
                    socket.onDisconnect = { socketId -> handleSocketDisconnect(socketId) }
                }
            }
            synchronized(socketLock) {
                sockets.clear()
                sockets.addAll(newSockets)
            }
            // Socket 0 connects outside the try/catch, so its failure aborts connect() before the
            // other sockets are tried. Socket 0 is indexed unconditionally, so count must be at
            // least 1.
            sockets[0].connect()
            val results = sockets.drop(1).map { socket ->
                async {
                    try {
                        socket.connect()
                        Log.i(TAG, "[$pathType] Socket ${socket.id} connected")
                        true
                    } catch (e: Exception) {
                        Log.e(TAG, "[$pathType] Socket ${socket.id} failed: ${e.message}")
                        false
                    }
                }
            }.awaitAll()
            val connected = results.count { it }
            // The +1 is socket 0. Reaching this line means its connect() did not throw.
            Log.i(TAG, "[$pathType] ${connected + 1}/$count sockets connected")
        }
    }

    private fun handleSocketDisconnect(socketId: Int) {
        val sock = synchronized(socketLock) {
            // The socket id is its list index, assigned in connect(). The bounds check covers a
            // disconnect reported after the list was cleared or shrunk.
            if (socketId in sockets.indices) sockets[socketId] else null
        }
        val reason = sock?.diagLastError ?: "unknown"
        Log.e(TAG, "[$pathType] Socket $socketId disconnected — reason: $reason")
        // Stored in microseconds. isConnected reports false for 500 ms after this.
        lastSendErrorTimeUs = System.nanoTime() / 1000  // Record error time to suppress sends
        val activeNow = getActiveSocketCount()
        val totalNow = synchronized(socketLock) { sockets.size }
        Log.w(TAG, "[$pathType] Socket health: $activeNow/$totalNow active, isRecovering=$isRecovering")
        // The threshold 2 matches MIN_SOCKETS_PER_PATH. This class sets isRecovering but never
        // clears it, so onPathLost fires once until a caller resets the flag.
        if (activeNow < 2 && !isRecovering) {
            isRecovering = true
            Log.w(TAG, "[$pathType] PATH LOST: active=$activeNow < min=2 — triggering recovery")
            onPathLost?.invoke()
        }
    }

    data class PathDiag(
        val connected: Boolean, val readySockets: Int, val totalSockets: Int,
        val sendsOk: Int, val sendsFail: Int, val recvs: Int,
        val socketSendsOk: String, val sendErrAgeMs: Long,
        val recovering: Boolean, val lastError: String?
    )

    fun collectDiagnostics(): PathDiag {
        val nowUs = System.nanoTime() / 1000
        val isUp = isConnected
        val ready = synchronized(socketLock) { sockets.count { it.isReady } }
        val total = synchronized(socketLock) { sockets.size }
        /**
         * -1 means no socket error has been recorded. Example: now 3_200_000 µs and error at
         * 1_000_000 µs give 2200 ms.
         */
        val lastErrMs = if (lastSendErrorTimeUs > 0) (nowUs - lastSendErrorTimeUs) / 1000 else -1L

        val parts = mutableListOf<String>()
        var totalOk = 0
        var totalFail = 0
        var totalRecv = 0
        var streamError: String? = null

        /**
         * Counters are reset as they are read, so each call reports activity since the previous
         * call. streamError keeps the last non-null error in list order.
         */
        synchronized(socketLock) {
            for (sock in sockets) {
                parts.add("${sock.id}:${sock.diagSendsOk}")
                totalOk += sock.diagSendsOk
                sock.diagSendsOk = 0

                totalFail += sock.diagSendsFail
                sock.diagSendsFail = 0

                totalRecv += sock.diagRecvsOk
                sock.diagRecvsOk = 0

                val sErr = sock.diagLastError
                if (sErr != null) {
                    streamError = sErr
                    sock.diagLastError = null
                }
            }
        }
        
        return PathDiag(isUp, ready, total, totalOk, totalFail, totalRecv, parts.joinToString(","), lastErrMs, isRecovering, streamError)
    }

    fun disconnect() {
        synchronized(socketLock) {
            for (sock in sockets) {
                sock.disconnect()
            }
            sockets.clear()
        }
    }

    /** Number of ready sockets right now. */
    fun getActiveSocketCount(): Int = synchronized(socketLock) {
        sockets.count { it.isReady }
    }

    companion object {
        private const val TAG = "MultiSocketPath"
        const val MIN_SOCKETS_PER_PATH = 2   // At least 2 sockets per path

        /** Default socket count if not specified. */
        const val DEFAULT_SOCKET_COUNT = 4

        /** Maximum sockets per path (safety limit). */
        const val MAX_SOCKETS_PER_PATH = 8
        private const val STALLED_SEND_WINDOW_US = 1_000_000L
        private const val STALLED_SEND_BACKLOG = 256
    }

    val isConnected: Boolean
        get() {
            val hasReady = synchronized(socketLock) { sockets.any { it.isReady } }
            if (!hasReady) return false
            if (lastSendErrorTimeUs <= 0) return true
            val nowUs = System.nanoTime() / 1000
            // Example: an error at 10_000_000 µs still reads disconnected at 10_400_000 and
            // connected again from 10_500_000.
            return nowUs - lastSendErrorTimeUs >= 500_000L
        }

    /** Path is transport-ready but send queues are deep enough to indicate a stalled lane. */
    fun isSendStalled(): Boolean {
        val pending = pendingSends
        if (pending < STALLED_SEND_BACKLOG) return false
        val lastSendOkUs = lastSendOkUs
        // A deep backlog with no successful send ever recorded counts as stalled immediately.
        if (lastSendOkUs == 0L) return true
        val nowUs = System.nanoTime() / 1000
        // Stalled means at least 256 pending sends and no success for more than 1 s.
        return nowUs - lastSendOkUs > STALLED_SEND_WINDOW_US
    }

    val isSendable: Boolean
        get() = isConnected && !isSendStalled()

    // ── EDPF socket selection ───────────────────────────────────
    // Round-robin counter for socket rotation
    private val roundRobinIndex = AtomicInteger(0)
    private val edpfLogCounter = AtomicLong(0L)  // log the first and every 100th selection

    // Per-socket group affinity: consecutive groups go to the same socket
    // for burstCount groups, then rotate.
    @Volatile private var affinitySocket: ManagedSocket? = null
    private var affinityBurstCount: Int = 0
    /** Groups sent on one socket before rotating; 0 selects by expected delivery time. */
    var groupsPerSocketBurst: Int = 4

    /** Highest monotonic microseconds at which a send succeeded on this path. */
    val lastSendOkUs: Long
        get() = synchronized(socketLock) {
            // 0 when there are no sockets or none has sent successfully.
            sockets.maxOfOrNull { it.lastSendOkUs } ?: 0L
        }

    val pendingSends: Int
        get() = synchronized(socketLock) {
            sockets.sumOf { it.health.pendingSends }
        }

    /** Convenience RTT in milliseconds (best across sockets) */
    val rttMs: Int
        get() = (rttUs / 1000).toInt()

    /** Average send latency across ready sockets (microseconds) */
    val avgSendLatencyUs: Long
        get() = synchronized(socketLock) {
            val healthy = sockets.filter { it.isReady }
            if (healthy.isEmpty()) return@synchronized 0L
            // Integer division. Example: 1_000 and 2_001 µs average to 1_500.
            healthy.sumOf { it.health.avgSendLatencyUs } / healthy.size
        }

    /** Highest max pending sends across sockets */
    val maxPendingSends: Int
        get() = synchronized(socketLock) {
            sockets.maxOfOrNull { it.health.maxPendingSends } ?: 0
        }

    /** Aggregate buffer stats for the path */
    fun getBufferStats(): BufferStats {
        synchronized(socketLock) {
            val activeSockets = sockets.filter { it.isReady }
            var count = 0
            var totalPending = 0
            var maxPending = 0
            var totalLatencyUs = 0L

            for (s in activeSockets) {
                totalPending += s.health.pendingSends
                maxPending = maxOf(maxPending, s.health.maxPendingSends)
                totalLatencyUs += s.health.avgSendLatencyUs
                count++
            }

            // Average send latency in milliseconds
            val avg = if (count > 0) totalLatencyUs.toDouble() / count / 1000.0 else 0.0
            return BufferStats(totalPending, maxPending, avg)
        }
    }

    /** Lowest network RTT across connected sockets (microseconds) */
    val networkRttUs: Long
        get() = synchronized(socketLock) {
            // Sockets reporting 0 have no measurement and are excluded. A result of 0 means none
            // measured.
            val connected = sockets.filter { it.isConnected && it.health.networkRttUs > 0 }
            if (connected.isEmpty()) 0L
            else connected.minOf { it.health.networkRttUs } // Best network path
        }

    /** Send health score (best among connected sockets) */
    val healthScore: Double
        get() = synchronized(socketLock) {
            val connected = sockets.filter { it.isConnected }
            if (connected.isEmpty()) 0.0
            else connected.maxOf { it.health.healthScore } // Best score among sockets
        }

    /** Lowest RTT across connected sockets (microseconds) */
    val rttUs: Long
        get() = synchronized(socketLock) {
            // As with networkRttUs, 0 readings are skipped and 0 means no measurement.
            val connected = sockets.filter { it.isConnected && it.health.rttUs > 0 }
            if (connected.isEmpty()) 0L
            else connected.minOf { it.health.rttUs } // Best RTT across sockets
        }

    /** Session ID for this path */
    @Volatile var sessionId: ByteArray? = null

    /**
     * Rebind all sockets to the given network.
     */
    fun reconnect(newNetwork: Network, scope: CoroutineScope) {
        val callback = onReceive
        var reconnected = 0
        synchronized(socketLock) {
            for (sock in sockets) {
                // The callback is captured once here. A later change to onReceive does not reach
                // rebound sockets, while startReceiving reads onReceive on every packet.
                val wrappedCallback: ((ByteArray) -> Unit)? = callback?.let { cb ->
                    { bytes: ByteArray -> _bytesReceived.addAndGet(bytes.size.toLong()); cb(bytes) }
                }
                if (sock.rebind(newNetwork, scope, wrappedCallback)) {
                    reconnected++
                }
            }
        }
        Log.i(TAG, "[$pathType] Reconnected $reconnected/${sockets.size} sockets to new network")
        
        // Notify listeners of the reconnect
        onReconnect?.invoke()
    }
    
    /**
     * Try to reconnect dead sockets.
     * @return number of sockets recovered
     */
    fun recoverSockets(): Int {
        var recovered = 0
        synchronized(socketLock) {
            for (sock in sockets) {
                // Only disconnected sockets are retried. Ready ones are left untouched.
                if (!sock.isConnected) {
                    if (sock.reconnectIfNeeded()) recovered++
                }
            }
        }
        if (recovered > 0) {
            Log.i(TAG, "[$pathType] Recovered $recovered dead sockets")
        }
        return recovered
    }
    
    /**
     * Re-evaluates the socket to route traffic through.
     * - groupsPerSocketBurst > 0: keep the affinity socket for a burst of groups, then rotate round-robin.
     * - groupsPerSocketBurst == 0: EDPF — the lowest expected delivery time wins when the spread is
     *   at least 10%, otherwise round-robin.
     */
    fun selectNewSocket() {
        synchronized(socketLock) {
            val healthy = sockets.filter { it.isReady && it.health.isHealthy() }
            if (healthy.isEmpty()) {
                affinitySocket = null
                return
            }
            if (healthy.size == 1) {
                affinitySocket = healthy[0]
                affinityBurstCount = 0
            } else if (groupsPerSocketBurst > 0) {
                val burst = groupsPerSocketBurst
                // Incremented before the check. With a burst of 4, the rotating call picks a
                // socket and the next three calls keep it, so each socket serves four selections.
                affinityBurstCount++
                if (affinityBurstCount >= burst || affinitySocket == null ||
                    affinitySocket?.isReady != true || affinitySocket?.health?.isHealthy() != true
                ) {
                    // Rotate affinity
                    affinityBurstCount = 0
                    affinitySocket = healthy[roundRobinIndex.getAndIncrement() % healthy.size]
                }
            } else {
                // EDPF — lowest expected delivery time wins.
                val sorted = healthy.sortedBy { it.health.expectedDeliveryUs }
                val bestEdpf = sorted[0].health.expectedDeliveryUs
                val worstEdpf = sorted.last().health.expectedDeliveryUs
                // Example: best 20_000 µs and worst 23_000 µs give threshold 2_000 and spread
                // 3_000, so sorted[0] wins. A worst of 21_000 gives spread 1_000, so round-robin
                // is used. A best of 0 always falls back to round-robin.
                val spreadThreshold = bestEdpf / 10
                val spread = if (worstEdpf > bestEdpf) worstEdpf - bestEdpf else 0L

                affinitySocket = if (bestEdpf != 0L && spread >= spreadThreshold) {
                    sorted[0]
                } else {
                    healthy[roundRobinIndex.getAndIncrement() % healthy.size]
                }
            }

            // Counts every selection except when no socket is healthy, which returns before this
            // point.
            val count = edpfLogCounter.incrementAndGet()
            if (count == 1L || count % 100 == 0L) {
                Log.i(TAG, "[Socket/$pathType] #$count -> socket ${affinitySocket?.id} (of ${healthy.size} healthy, burst=$affinityBurstCount/$groupsPerSocketBurst)")
            }
        }
    }

    /**
     * Start receiving on all ready sockets.
     * @param scope  Scope used by the sockets' receive loops
     */
    fun startReceiving(scope: CoroutineScope) {
        synchronized(socketLock) {
            for (sock in sockets) {
                // Sockets not ready at this moment get no receive loop from this call.
                if (sock.isReady) {
                    sock.startReceiving(scope) { data ->
                        _bytesReceived.addAndGet(data.size.toLong())
                        // onReceive is read per packet, so reassigning it takes effect at once.
                        onReceive?.invoke(data)
                    }
                }
            }
        }
    }
    
    /**
     * Send data via the current affinity socket.
     * Falls back to the first healthy socket when the affinity socket is missing or unhealthy.
     */
    fun send(data: ByteArray) {
        var socket = affinitySocket
        // affinitySocket is read without the lock. The fallback is always the first healthy socket
        // in list order.
        if (socket == null || !socket.isReady || !socket.health.isHealthy()) {
            val fallback = synchronized(socketLock) {
                sockets.firstOrNull { it.isReady && it.health.isHealthy() }
            }
            if (fallback == null) {
                Log.e(TAG, "[$pathType] No healthy sockets available!")
                return
            }
            affinitySocket = fallback
            socket = fallback
        }

        // Counted before the send and regardless of its outcome. sendOnSocket and sendReliable
        // count only after success.
        _bytesSent.addAndGet(data.size.toLong())
        socket!!.send(data)
    }
    
    /**
     * Send data on a specific socket.
     * @return true if the socket was ready and still is after the send
     */
    fun sendOnSocket(socketId: Int, data: ByteArray): Boolean {
        val sock = synchronized(socketLock) { 
            if (socketId < sockets.size) sockets[socketId] else null 
        }
        // A failed send marks the socket not ready, so isReady is checked again after send().
        if (sock != null && sock.isReady) {
            sock.send(data)
            // A failed send marks the socket not ready, so check again after send().
            if (sock.isReady) {
                _bytesSent.addAndGet(data.size.toLong())
                return true
            } else {
                Log.w(TAG, "[$pathType] sendOnSocket($socketId) failed: socket died during send")
                return false
            }
        }
        return false
    }
    
    /**
     * Try ready sockets in order until one send succeeds.
     *
     * @return true if data was delivered on at least one socket.
     */
    fun sendReliable(data: ByteArray): Boolean {
        // Sends run outside the lock on a snapshot, so a slow trySend does not block other users
        // of socketLock.
        val sockSnapshot = synchronized(socketLock) { sockets.filter { it.isReady } }
        if (sockSnapshot.isEmpty()) {
            Log.e(TAG, "[$pathType] sendReliable: No connected sockets!")
            return false
        }
        // Try sockets in order; stop after first success.
        for (sock in sockSnapshot) {
            // Stops at the first socket that accepts the data. Later sockets are tried only after
            // a failure.
            if (sock.trySend(data)) {
                _bytesSent.addAndGet(data.size.toLong())
                Log.i(TAG, "[$pathType] sendReliable: sent ${data.size}B on socket ${sock.id}")
                return true
            }
            Log.w(TAG, "[$pathType] sendReliable: socket ${sock.id} failed, trying next...")
        }
        Log.e(TAG, "[$pathType] sendReliable: ALL ${sockSnapshot.size} sockets failed!")
        return false
    }

    fun updateRtt(rttUs: Long) {
        synchronized(socketLock) {
            for (sock in sockets) {
                if (sock.isReady) {
                    // One path-level RTT sample is applied to every ready socket alike.
                    sock.health.updateRtt(rttUs)
                }
            }
        }
    }

    /**
     * Get the wire-level path ID.
     * Uses the override if set, otherwise the standard PathId.
     */
    fun wirePathHeaderId(): Int {
        // 0 means no override, so an override cannot force a wire ID of 0.
        return if (wirePathIdOverride != 0) wirePathIdOverride else pathType.value
    }

    fun getSocketStats(): List<SocketStats> {
        synchronized(socketLock) {
            return sockets.map { sock ->
                SocketStats.from(sock.id, sock.isConnected, sock.health)
            }
        }
    }

    /** Aggregate path info for SDK */
    fun getPathInfo(): PathInfo {
        val congestion = synchronized(socketLock) {
            // The highest socket jitter serves as the congestion figure. It is in µs and truncated
            // to ms below.
            sockets.maxOfOrNull { it.health.jitterUs } ?: 0L
        }
        return PathInfo(
            pathType,
            isConnected,
            rttMs,
            (congestion / 1000).toInt(),
            0,
            bytesSent,
            bytesReceived
        )
    }
}
