package com.wellaria.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.SubscriptionManager
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * One bonded connection to the bond server: a [MultiSocketPath] per network (WiFi, cellular, ...),
 * each handshaken into the same server session, with keepalives, data/media sending with a
 * shared sequence space, a small retransmit buffer answered on NACK, and dispatch of the
 * server's feedback, probe acks and close.
 */
class BondSession private constructor(
    private val context: Context,
    val config: BondConfig,
    val isBooster: Boolean,
    private val clientId: ByteArray,
) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val paths = ConcurrentHashMap<PathId, MultiSocketPath>()
    private val pacing = ConcurrentHashMap<PathId, PathPacing>()

    /** Session id assigned by the server in the first HANDSHAKE_ACK (or the streamer's, for a booster). */
    @Volatile var sessionId: ByteArray? = null
        private set

    /** Token the server hands a streamer so its boosters can join the same session. */
    @Volatile var serverBoosterToken: ByteArray? = null
        private set

    @Volatile var bondingMode: BondingMode = config.bondingMode

    @Volatile var stats: BondStats = BondStats.EMPTY
        private set

    // Callbacks
    var onStatsUpdate: ((BondStats) -> Unit)? = null
    var onPathChange: ((PathInfo, Boolean) -> Unit)? = null
    var onMediaFeedback: ((MediaFeedback) -> Unit)? = null
    var onDisconnect: ((String) -> Unit)? = null
    var onPathRecovered: ((PathId) -> Unit)? = null
    var onEgressStatusChange: ((EgressStatus) -> Unit)? = null
    var onMediaDataSent: ((ByteArray, Long) -> Unit)? = null
    /** Payloads of DATA packets the server sends (e.g. OBUP ACK/DONE frames). */
    var onDataReceived: ((ByteArray) -> Unit)? = null

    // ABR state shared with the facade
    @Volatile var currentAbrTargetBps: Double = 0.0
    @Volatile var brainTargetCap: Double = 0.0
        private set
    @Volatile var brainRecommendation: BrainRecommendation = BrainRecommendation.CAN_INCREASE
        private set
    /** Server receive rate over our send rate (1.0 = everything we send arrives). */
    @Volatile var congestionRatio: Double = 1.0
        private set
    @Volatile var lastMediaFeedback: MediaFeedback = MediaFeedback.EMPTY
        private set

    internal var bandwidthProbe: BandwidthProbe? = null
    @Volatile var cachedSpsPpsTsData: ByteArray? = null

    // Simulated impairments (percent / ms), applied on send
    @Volatile var wifiSimulatedLossPercent: Int = 0
    @Volatile var cellSimulatedLossPercent: Int = 0
    @Volatile var wifiSimulatedLatencyMs: Int = 0
    @Volatile var cellSimulatedLatencyMs: Int = 0

    enum class BrainRecommendation { CAN_INCREASE, HOLD, SHOULD_DECREASE, MUST_DECREASE, SUSPENDED }

    private val nextSeq = AtomicLong(0)
    private val packetsSent = AtomicLong(0)
    private val packetsReceived = AtomicLong(0)
    private val nacksReceived = AtomicLong(0)
    private val retransmitted = AtomicLong(0)
    private val parseErrors = AtomicLong(0)
    private val startTimeMs = System.currentTimeMillis()
    private var lastRateBytes = 0L
    private var lastRateTimeMs = startTimeMs
    @Volatile private var sendRateKbps = 0.0

    /** Recently sent packets by sequence number, kept for ARQ repair. */
    private val retransmitBuffer = object : LinkedHashMap<Long, ByteArray>(1024, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?): Boolean =
            size > RETRANSMIT_BUFFER_PACKETS
    }
    private var roundRobin = 0
    private var cellMonitorCallback: ConnectivityManager.NetworkCallback? = null
    private var deferredCellCallback: ConnectivityManager.NetworkCallback? = null
    private var loopsJob: Job? = null
    @Volatile private var closed = false
    private val random = java.util.Random()

    var cellularPath: MultiSocketPath?
        get() = paths[PathId.CELLULAR]
        set(value) {
            if (value == null) {
                paths.remove(PathId.CELLULAR)?.disconnect()
                return
            }
            value.sessionId = sessionId
            value.onReceive = AddPathReceiver(this, PathId.CELLULAR)
            attachPathLost(value, NetworkCapabilities.TRANSPORT_CELLULAR)
            paths[PathId.CELLULAR] = value
            pacing.getOrPut(PathId.CELLULAR) { PathPacing(PathId.CELLULAR) }
            onPathChange?.invoke(value.getPathInfo(), true)
        }

    val wifiPath: MultiSocketPath? get() = paths[PathId.WIFI]
    val hasWiFiPath: Boolean get() = paths[PathId.WIFI]?.isConnected == true
    val hasCellularPath: Boolean get() = paths[PathId.CELLULAR]?.isConnected == true
    val isSinglePath: Boolean get() = paths.values.count { it.isConnected } <= 1

    fun getActivePaths(): List<PathId> = paths.filterValues { it.isConnected }.keys.toList()

    @JvmName("applyBondingMode")
    fun setBondingMode(mode: BondingMode) {
        bondingMode = mode
    }

    fun clearBrainTargetCap() {
        brainTargetCap = 0.0
    }

    fun seedPacingRates(wifiKbps: Int, cellKbps: Int) {
        if (wifiKbps > 0) pacing.getOrPut(PathId.WIFI) { PathPacing(PathId.WIFI) }.seedRate(wifiKbps * 1000.0)
        if (cellKbps > 0) pacing.getOrPut(PathId.CELLULAR) { PathPacing(PathId.CELLULAR) }.seedRate(cellKbps * 1000.0)
    }

    // ------------------------------------------------------------------
    // Paths
    // ------------------------------------------------------------------

    /** Connects a new path on [network], handshakes it into this session and starts using it. */
    suspend fun addPath(pathId: PathId, network: Network, socketCount: Int = 1) {
        val path = MultiSocketPath(pathId, config.serverHost, config.serverPort)
        val ack = try {
            path.connect(network, socketCount.coerceIn(1, MultiSocketPath.MAX_SOCKETS_PER_PATH))
            path.groupsPerSocketBurst = config.groupsPerSocketBurst
            path.startReceiving(scope)
            handshakePath(path, pathId, sessionId, null)
        } catch (e: Exception) {
            path.disconnect()
            throw e
        }
        if (sessionId == null) adoptAck(ack)
        path.sessionId = sessionId
        path.onReceive = AddPathReceiver(this, pathId)
        attachPathLost(path, transportFor(pathId))
        paths.put(pathId, path)?.disconnect()
        pacing.getOrPut(pathId) { PathPacing(pathId) }
        onPathChange?.invoke(path.getPathInfo(), true)
    }

    fun removePath(pathId: PathId) {
        val path = paths.remove(pathId) ?: return
        path.onPathLost = null
        path.disconnect()
        pacing.remove(pathId)
        onPathChange?.invoke(path.getPathInfo(), false)
    }

    private suspend fun handshakePath(
        path: MultiSocketPath,
        pathId: PathId,
        existingSessionId: ByteArray?,
        boosterToken: ByteArray?,
    ): HandshakeAck {
        val handshake = WellaRiaCore.buildHandshake(
            config.apiKey, pathId, clientId,
            config.arqWindowMs, config.maxBitrateKbps, existingSessionId,
            bondingMode = bondingMode.ordinal,
            sessionType = config.sessionType.wireValue,
            mergeBufferMs = config.mergeBufferMs,
            boosterToken = boosterToken
        )
        // The response receiver goes in before the handshake leaves, so a fast answer is not missed.
        return coroutineScope {
            val response = async(start = CoroutineStart.UNDISPATCHED) {
                waitForHandshakeResponse(path, HANDSHAKE_TIMEOUT_MS, handshake)
            }
            path.sendOnSocket(0, handshake)
            response.await()
        }
    }

    private fun adoptAck(ack: HandshakeAck) {
        sessionId = ack.sessionId
        if (ack.boosterToken.isNotEmpty()) serverBoosterToken = ack.boosterToken
        Log.i(TAG, "Session ${WellaRiaCore.formatSessionId(ack.sessionId)} established (keepalive ${ack.keepaliveInterval} ms)")
    }

    private fun transportFor(pathId: PathId): Int = when (pathId) {
        PathId.CELLULAR -> NetworkCapabilities.TRANSPORT_CELLULAR
        PathId.ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
        else -> NetworkCapabilities.TRANSPORT_WIFI
    }

    private fun attachPathLost(path: MultiSocketPath, transportType: Int) {
        path.onPathLost = RecoverPathAction(this, path.pathType, transportType, cm, path, config, clientId)
    }

    fun handlePathLost(pathId: PathId) {
        Log.w(TAG, "[$pathId] path lost")
        paths[pathId]?.let { onPathChange?.invoke(it.getPathInfo(), false) }
    }

    fun handlePathRecovered(pathId: PathId) {
        paths[pathId]?.let { onPathChange?.invoke(it.getPathInfo(), true) }
        val recovered = pacing.getOrPut(pathId) { PathPacing(pathId) }
        val surviving = pacing.entries.firstOrNull { it.key != pathId }?.value ?: return
        val total = (recovered.getRateMbps() + surviving.getRateMbps()) * 1_000_000.0
        scope.launch { rampPathTraffic(pathId, recovered, total, surviving) }
    }

    /** Watches the cellular network; when it goes away, the cellular path goes into recovery. */
    fun startCellularNetworkMonitor() {
        if (cellMonitorCallback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                val path = cellularPath ?: return
                if (!path.isRecovering) {
                    path.isRecovering = true
                    path.onPathLost?.invoke()
                }
            }
        }
        try {
            cm.registerNetworkCallback(request, callback)
            cellMonitorCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "Cellular monitor not registered: ${e.message}")
        }
    }

    /** Waits for a cellular network and then adds it as a second path (DeferredCellularPathTask). */
    fun startDeferredCellularMonitor(cm: ConnectivityManager, config: BondConfig, clientId: ByteArray) {
        if (closed) return
        deferredCellCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
                if (deferredCellCallback === this) deferredCellCallback = null
                if (closed) return
                scope.launch { DeferredCellularPathTask(this@BondSession, config, network, clientId, cm).run() }
            }
        }
        try {
            cm.requestNetwork(request, callback)
            deferredCellCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "Deferred cellular monitor not registered: ${e.message}")
        }
    }

    // ------------------------------------------------------------------
    // Sending
    // ------------------------------------------------------------------

    /** Sends [data] as one DATA packet. Returns its sequence number, or -1 when nothing could send. */
    fun send(data: ByteArray): Long {
        val sid = sessionId ?: return -1
        val seq = nextSeq.getAndIncrement()
        return if (dispatch(seq) { path -> WellaRiaCore.buildData(sid, seq, path.wirePathHeaderId(), data) }) seq else -1
    }

    /** Sends one media chunk (MEDIA_DATA) and reports it to [onMediaDataSent]. */
    fun sendMediaData(data: ByteArray, offset: Int, timestamp: Int, isKeyframe: Boolean): Long {
        val sid = sessionId ?: return -1
        val payload = if (offset == 0) data else data.copyOfRange(offset, data.size)
        val seq = nextSeq.getAndIncrement()
        val sent = dispatch(seq) { path ->
            WellaRiaCore.nativeBuildGenericPacket(sid, seq, path.wirePathHeaderId(), WellaRiaCore.MSG_MEDIA_DATA, payload)
        }
        if (!sent) return -1
        onMediaDataSent?.invoke(payload, seq)
        return seq
    }

    /**
     * Booster side: forwards a media chunk the streamer multicast, under the streamer's sequence
     * number, so the server merges it into the streamer's session.
     */
    fun sendRelay(data: ByteArray, seq: Long) {
        val sid = sessionId ?: return
        dispatch(seq) { path ->
            WellaRiaCore.nativeBuildGenericPacket(sid, seq, path.wirePathHeaderId(), WellaRiaCore.MSG_MEDIA_DATA, data)
        }
    }

    /** Sends a probe (or other control) packet on one path only. */
    fun sendProbePacket(msgType: Int, payload: ByteArray, pathId: PathId) {
        val sid = sessionId ?: throw BondError.NotConnected
        val path = paths[pathId] ?: throw BondError.NotConnected
        path.send(WellaRiaCore.nativeBuildGenericPacket(sid, 0L, path.wirePathHeaderId(), msgType, payload))
    }

    /**
     * Picks the path(s) for one packet by bonding mode, builds it per path (the path id is in the
     * header) and sends it. REDUNDANT and HITLESS_MERGE send on every path.
     */
    private fun dispatch(seq: Long, build: (MultiSocketPath) -> ByteArray): Boolean {
        val usable = paths.values.filter { it.isSendable }
        if (usable.isEmpty()) return false
        val targets = when (bondingMode) {
            BondingMode.REDUNDANT, BondingMode.HITLESS_MERGE -> usable
            BondingMode.WIFI_PREFERRED -> listOf(usable.firstOrNull { it.pathType == PathId.WIFI } ?: usable.first())
            BondingMode.ROUND_ROBIN -> listOf(usable[(roundRobin++ and Int.MAX_VALUE) % usable.size])
            else -> listOf(pickWeighted(usable))
        }
        var sent = false
        for (path in targets) {
            val packet = build(path)
            synchronized(retransmitBuffer) { retransmitBuffer[seq] = packet }
            pacing[path.pathType]?.consumeTokens(packet.size)
            if (sendImpaired(path, packet)) sent = true
        }
        if (sent) packetsSent.incrementAndGet()
        return sent
    }

    /** Splits traffic in proportion to the paths' pacing rates, falling back to the lower RTT. */
    private fun pickWeighted(usable: List<MultiSocketPath>): MultiSocketPath {
        if (usable.size == 1) return usable[0]
        val rates = usable.map { pacing[it.pathType]?.getRateMbps() ?: 0.0 }
        val total = rates.sum()
        if (total <= 0.0) return usable.minByOrNull { it.rttMs.takeIf { r -> r > 0 } ?: Int.MAX_VALUE }!!
        var r = random.nextDouble() * total
        for (i in usable.indices) {
            r -= rates[i]
            if (r <= 0) return usable[i]
        }
        return usable.last()
    }

    private fun sendImpaired(path: MultiSocketPath, packet: ByteArray): Boolean {
        val isCell = path.pathType == PathId.CELLULAR
        val loss = if (isCell) cellSimulatedLossPercent else wifiSimulatedLossPercent
        if (loss > 0 && random.nextInt(100) < loss) return true
        val latency = if (isCell) cellSimulatedLatencyMs else wifiSimulatedLatencyMs
        if (latency > 0) {
            scope.launch {
                delay(latency.toLong())
                path.send(packet)
            }
            return true
        }
        path.send(packet)
        return true
    }

    // ------------------------------------------------------------------
    // Receiving
    // ------------------------------------------------------------------

    fun handleReceivedPacket(packet: ByteArray, pathId: PathId) {
        val pkt = try {
            WellaRiaCore.parsePacket(packet)
        } catch (e: Exception) {
            null
        }
        if (pkt == null) {
            parseErrors.incrementAndGet()
            return
        }
        packetsReceived.incrementAndGet()
        val path = paths[pathId]
        when (pkt.msgType) {
            WellaRiaCore.MSG_KEEPALIVE_ACK -> {
                // The ack echoes our keepalive timestamp.
                val rttUs = WellaRiaCore.timestampUs() - pkt.timestamp
                if (rttUs in 1..10_000_000) {
                    path?.updateRtt(rttUs)
                    pacing[pathId]?.updateRtt(rttUs)
                }
            }
            WellaRiaCore.MSG_KEEPALIVE -> {
                val sid = sessionId ?: return
                path?.send(WellaRiaCore.nativeBuildKeepaliveAck(sid, path.wirePathHeaderId(), pkt.timestamp, 0L, packetsReceived.get()))
            }
            WellaRiaCore.MSG_NACK -> handleNack(pkt.payload, path)
            WellaRiaCore.MSG_DATA -> onDataReceived?.invoke(pkt.payload)
            WellaRiaCore.MSG_MEDIA_FEEDBACK -> parseMediaFeedback(pkt.payload)?.let { handleMediaFeedback(it) }
            MessageTypes.PROBE_ACK -> handleProbeAck(pkt.payload)
            WellaRiaCore.MSG_CLOSE, WellaRiaCore.MSG_ERROR -> {
                val reason = if (pkt.payload.isNotEmpty()) {
                    String(pkt.payload.takeWhile { it != 0.toByte() }.toByteArray(), Charsets.UTF_8)
                } else "Server closed the session"
                Log.w(TAG, "Server closed session: $reason")
                onDisconnect?.invoke(reason)
            }
            else -> {}
        }
    }

    /** NACK payload: a list of u64 sequence numbers to resend. */
    private fun handleNack(payload: ByteArray, path: MultiSocketPath?) {
        nacksReceived.incrementAndGet()
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        while (buf.remaining() >= 8) {
            val seq = buf.long
            val packet = synchronized(retransmitBuffer) { retransmitBuffer[seq] } ?: continue
            val target = paths.values.filter { it.isSendable }.minByOrNull { it.rttMs } ?: path ?: continue
            target.send(packet)
            retransmitted.incrementAndGet()
        }
    }

    /** PROBE_ACK payload: probeId u32, received u16, gotLast u16, throughputKbps u32. */
    private fun handleProbeAck(payload: ByteArray) {
        if (payload.size < 12) return
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        val probeId = buf.int
        val received = buf.short.toInt() and 0xFFFF
        val gotLast = buf.short.toInt() and 0xFFFF
        val kbps = buf.int
        bandwidthProbe?.handleProbeAck(probeId, received, gotLast, kbps)
    }

    /**
     * MEDIA_FEEDBACK payload, big-endian: receiveRateKbps u32, estimatedBandwidthKbps u32,
     * recommendedBitrateKbps u32, lossRatePermille u16, rttMs u16, jitterUs u32,
     * totalBytesReceived u64, totalPacketsReceived u64, packetsLost u64, congestionLevel u8,
     * receiveRatePps u32.
     */
    private fun parseMediaFeedback(payload: ByteArray): MediaFeedback? {
        if (payload.size < 49) return null
        val b = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN)
        return MediaFeedback(
            receiveRateKbps = b.int,
            estimatedBandwidthKbps = b.int,
            recommendedBitrateKbps = b.int,
            lossRatePermille = b.short.toInt() and 0xFFFF,
            rttMs = b.short.toInt() and 0xFFFF,
            jitterUs = b.int,
            totalBytesReceived = b.long,
            totalPacketsReceived = b.long,
            packetsLost = b.long,
            congestionLevel = b.get().toInt() and 0xFF,
            receiveRatePps = b.int,
        )
    }

    private fun handleMediaFeedback(feedback: MediaFeedback) {
        lastMediaFeedback = feedback
        if (sendRateKbps > 0) congestionRatio = feedback.receiveRateKbps / sendRateKbps
        brainRecommendation = when {
            feedback.congestionLevel >= 3 || feedback.lossRatePermille > 200 -> BrainRecommendation.MUST_DECREASE
            feedback.congestionLevel == 2 || feedback.lossRatePermille > 50 -> BrainRecommendation.SHOULD_DECREASE
            feedback.congestionLevel == 1 || feedback.lossRatePermille > 10 -> BrainRecommendation.HOLD
            else -> BrainRecommendation.CAN_INCREASE
        }
        if (brainRecommendation == BrainRecommendation.MUST_DECREASE && feedback.estimatedBandwidthKbps > 0) {
            brainTargetCap = feedback.estimatedBandwidthKbps * 1000.0
        }
        val loss = feedback.lossRatePermille / 1000.0
        pacing.values.forEach { it.updateAimd(loss) }
        onMediaFeedback?.invoke(feedback)
    }

    // ------------------------------------------------------------------
    // Background loops
    // ------------------------------------------------------------------

    private fun startLoops() {
        loopsJob = scope.launch {
            launch {
                val interval = config.keepaliveIntervalMs.coerceAtLeast(10L)
                while (isActive) {
                    val sid = sessionId
                    if (sid != null) {
                        for (path in paths.values) {
                            if (path.isConnected) path.send(WellaRiaCore.buildKeepalive(sid, path.wirePathHeaderId()))
                        }
                    }
                    delay(interval)
                }
            }
            launch {
                while (isActive) {
                    delay(1000)
                    updateStats()
                }
            }
        }
    }

    private fun updateStats() {
        val wifi = paths[PathId.WIFI]
        val cell = paths[PathId.CELLULAR]
        val sent = paths.values.sumOf { it.bytesSent }
        val received = paths.values.sumOf { it.bytesReceived }
        val now = System.currentTimeMillis()
        val dt = (now - lastRateTimeMs).coerceAtLeast(1)
        sendRateKbps = (sent - lastRateBytes) * 8.0 / dt
        lastRateBytes = sent
        lastRateTimeMs = now
        val fb = lastMediaFeedback
        stats = BondStats(
            bytesSent = sent,
            bytesReceived = received,
            packetsSent = packetsSent.get(),
            packetsReceived = packetsReceived.get(),
            wifiBytesSent = wifi?.bytesSent ?: 0L,
            wifiBytesReceived = wifi?.bytesReceived ?: 0L,
            cellularBytesSent = cell?.bytesSent ?: 0L,
            cellularBytesReceived = cell?.bytesReceived ?: 0L,
            connectionTimeMs = now - startTimeMs,
            currentBitrate = sendRateKbps,
            wifiPacingMbps = pacing[PathId.WIFI]?.getRateMbps() ?: 0.0,
            cellPacingMbps = pacing[PathId.CELLULAR]?.getRateMbps() ?: 0.0,
            packetsSentTotal = packetsSent.get(),
            wifiHealthScore = wifi?.healthScore ?: 0.0,
            cellHealthScore = cell?.healthScore ?: 0.0,
            wifiRttMs = wifi?.rttMs?.toDouble() ?: 0.0,
            cellRttMs = cell?.rttMs?.toDouble() ?: 0.0,
            nacksReceived = nacksReceived.get(),
            packetsRetransmitted = retransmitted.get(),
            arqBufferSize = synchronized(retransmitBuffer) { retransmitBuffer.size },
            serverPacketsLost = fb.packetsLost,
            serverReceiveRateKbps = fb.receiveRateKbps.toLong(),
            serverEstimatedBandwidthKbps = fb.estimatedBandwidthKbps.toLong(),
            serverJitterUs = fb.jitterUs,
            measuredRttMs = fb.rttMs.toDouble(),
            lossRate = fb.lossRatePermille / 1000.0,
            clientParseErrors = parseErrors.get(),
            wifiPendingSends = wifi?.pendingSends ?: 0,
            cellPendingSends = cell?.pendingSends ?: 0,
            wifiMaxPendingSends = wifi?.maxPendingSends ?: 0,
            cellMaxPendingSends = cell?.maxPendingSends ?: 0,
        )
        onStatsUpdate?.invoke(stats)
    }

    /** Sends CLOSE on every path, stops the loops and releases sockets and network callbacks. */
    fun close() {
        if (closed) return
        closed = true
        val sid = sessionId
        for (path in paths.values) {
            path.onPathLost = null
            if (sid != null) {
                try { path.sendReliable(WellaRiaCore.buildClose(sid)) } catch (_: Exception) {}
            }
            path.disconnect()
        }
        paths.clear()
        listOfNotNull(cellMonitorCallback, deferredCellCallback).forEach {
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        cellMonitorCallback = null
        deferredCellCallback = null
        loopsJob?.cancel()
        scope.cancel()
    }

    companion object {
        private const val TAG = "BondSession"
        private const val HANDSHAKE_TIMEOUT_MS = 5000L
        private const val RETRANSMIT_BUFFER_PACKETS = 4096
        private const val NETWORK_WAIT_MS = 3000L

        /**
         * Opens the first path (WiFi, else cellular, else the default network), handshakes it
         * (a booster joins the streamer's session with [streamerSessionId] and [boosterToken]),
         * then adds cellular later when the first path is WiFi.
         */
        suspend fun create(
            context: Context,
            config: BondConfig,
            isBooster: Boolean,
            streamerSessionId: ByteArray? = null,
            boosterToken: ByteArray? = null,
        ): BondSession {
            val clientId = ByteArray(8).also { SecureRandom().nextBytes(it) }
            val session = BondSession(context.applicationContext ?: context, config, isBooster, clientId)
            val cm = session.cm

            // A booster uploads over cellular; a streamer starts on WiFi.
            val order = if (isBooster) {
                listOf(PathId.CELLULAR to NetworkCapabilities.TRANSPORT_CELLULAR)
            } else {
                listOf(
                    PathId.WIFI to NetworkCapabilities.TRANSPORT_WIFI,
                    PathId.CELLULAR to NetworkCapabilities.TRANSPORT_CELLULAR,
                )
            }
            var first: Pair<PathId, Network>? = null
            for ((pathId, transport) in order) {
                val network = connectedNetwork(cm, transport)
                    ?: withTimeoutOrNull(NETWORK_WAIT_MS) { requestNetwork(cm, transport, pathId.name) }
                if (network != null) {
                    first = pathId to network
                    break
                }
            }
            if (first == null) {
                val active = cm.activeNetwork ?: throw BondError.ConnectionFailed("No network available")
                first = (if (isBooster) PathId.CELLULAR else PathId.WIFI) to active
            }
            val (pathId, network) = first

            val path = MultiSocketPath(pathId, config.serverHost, config.serverPort)
            try {
                path.connect(network, config.socketsPerPath.coerceIn(1, MultiSocketPath.MAX_SOCKETS_PER_PATH))
                path.groupsPerSocketBurst = config.groupsPerSocketBurst
                path.startReceiving(session.scope)
                val ack = session.handshakePath(
                    path, pathId,
                    if (isBooster) streamerSessionId else null,
                    if (isBooster) boosterToken else null,
                )
                session.adoptAck(ack)
                // A booster's packets belong to the streamer's session.
                if (isBooster && streamerSessionId != null) session.sessionId = streamerSessionId
            } catch (e: Exception) {
                path.disconnect()
                session.scope.cancel()
                throw e
            }
            path.sessionId = session.sessionId
            path.onReceive = AddPathReceiver(session, pathId)
            session.attachPathLost(path, session.transportFor(pathId))
            session.paths[pathId] = path
            session.pacing[pathId] = PathPacing(pathId)
            session.startLoops()

            if (pathId == PathId.WIFI && !isBooster) {
                session.startDeferredCellularMonitor(cm, config, clientId)
            }
            return session
        }

        /**
         * Sends nothing itself: the handshake was already sent once; this resends it every 2 s and
         * resolves on HANDSHAKE_ACK, fails on HANDSHAKE_DENY (as the mapped BondError) or on timeout.
         */
        suspend fun waitForHandshakeResponse(path: MultiSocketPath, timeoutMs: Long, handshake: ByteArray): HandshakeAck =
            coroutineScope {
                val resumed = Ref.BooleanRef()
                val originalReceiver = path.onReceive
                val retry = launch { retryHandshake(timeoutMs, resumed, path, handshake) }
                var timeout: Job? = null
                try {
                    suspendCancellableCoroutine { cont ->
                        path.onReceive = HandshakeResponseReceiver(resumed, path, originalReceiver, cont)
                        timeout = launch { timeoutHandshake(timeoutMs, resumed, path, originalReceiver, cont) }
                        cont.invokeOnCancellation {
                            if (!resumed.element) {
                                resumed.element = true
                                path.onReceive = originalReceiver
                            }
                        }
                    }
                } finally {
                    retry.cancel()
                    timeout?.cancel()
                }
            }

        /** An already connected network of this transport with internet, if there is one. */
        @Suppress("DEPRECATION")
        private fun connectedNetwork(cm: ConnectivityManager, transportType: Int): Network? = try {
            cm.allNetworks.firstOrNull { n ->
                cm.getNetworkCapabilities(n)?.let {
                    it.hasTransport(transportType) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                } == true
            }
        } catch (_: Exception) {
            null
        }

        /** Requests a network of one transport with internet; resumes with it when available. */
        private suspend fun requestNetwork(cm: ConnectivityManager, transportType: Int, name: String): Network =
            suspendCancellableCoroutine { cont ->
                val resumed = Ref.BooleanRef()
                val callback = NamedNetworkCallback(resumed, cont, name, cm)
                cont.invokeOnCancellation(NetworkUnregisterOnCancel(cm, callback))
                val request = NetworkRequest.Builder()
                    .addTransportType(transportType)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                cm.requestNetwork(request, callback)
            }

        /** Active SIM subscription ids (empty without READ_PHONE_STATE). */
        fun getAvailableSubscriptions(context: Context): List<Int> = try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            sm.activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }

        /** Requests the cellular network of one SIM subscription (30 s). */
        suspend fun requestCellularForSubscription(context: Context, cm: ConnectivityManager, subscriptionId: Int): Network =
            suspendCancellableCoroutine { cont ->
                val resumed = Ref.BooleanRef()
                val callback = CellularNetworkCallback(resumed, subscriptionId, cont, cm)
                cont.invokeOnCancellation(CellularUnregisterOnCancel(cm, callback))
                @Suppress("DEPRECATION")
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(subscriptionId.toString())
                    .build()
                cm.requestNetwork(request, callback, 30_000)
            }
    }
}
