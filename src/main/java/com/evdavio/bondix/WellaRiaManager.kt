/*
 * Wraps a process-wide SDK client behind one manager instance. It pushes the stored connection
 * settings into the SDK before connecting, mirrors SDK state into StateFlows and optional
 * callbacks, and turns raw SDK counters into per-path bitrates and cumulative NACK and retransmit
 * totals. Each connect path follows the same pattern: publish CONNECTING, call the SDK on
 * Dispatchers.IO, then publish CONNECTED or pass the exception to handleConnectionError and
 * rethrow it. Stats are pull-based: each getStats call advances the bitrate sampler and the
 * counter deltas, so how often it is polled shapes the rates it reports.
 */
package com.evdavio.bondix

import android.content.Context
import com.wellaria.sdk.BondError
import com.wellaria.sdk.BondSession
import com.wellaria.sdk.BondState
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.MediaFeedback
import com.wellaria.sdk.WellaRia
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Singleton manager for WellaRia SDK integration.
 *
 * Provides a unified interface for managing WellaRia connections,
 * stats tracking, and ABR (adaptive bitrate) feedback.
 *
 * ```kotlin
 * val wellaria = WellaRiaManager.getInstance(context)
 *
 * // Connect directly to a server
 * wellaria.connect(host)
 *
 * // Or with auth + auto server selection
 * wellaria.configure("your-api-key")
 * wellaria.connectToNearest()
 * ```
 */
class WellaRiaManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "WellaRiaManager"

        @Volatile
        private var instance: WellaRiaManager? = null

        fun getInstance(context: Context): WellaRiaManager {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton holds no Activity. Once
                // an instance exists, any context passed to later calls is ignored.
                instance ?: WellaRiaManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Throws unless getInstance(context) has already run in this process. Callers that cannot
         * guarantee this order can check isInitialized first.
         */
        fun getInstance(): WellaRiaManager {
            return instance
                ?: throw IllegalStateException(
                    "WellaRiaManager not initialized. Call getInstance(context) first from Application.onCreate()"
                )
        }

        val isInitialized: Boolean
            get() = instance != null
    }

    // MARK: - Configuration

    private var serverHost: String = ""
    /**
     * Default port. It is overwritten by configureFull, by connect(host, port), or by the host and
     * port the SDK reports after connectToNearest.
     */
    private var serverPort: Int = 28000
    private var apiKey: String = ""

    /** User selected bonding mode - syncs to SDK when changed */
    var bondingMode: BondingMode = BondingMode.TURBO
        set(value) {
            // The equality guard makes assigning the current mode a no-op. A real change is pushed
            // to the SDK at once, whether or not a session exists. The mode is also passed again
            // on every later configure or connect.
            if (field != value) {
                field = value
                getWellaria().setBondingMode(value)
                AppLogger.i(TAG, "Bonding mode changed to ${value.displayName}")
            }
        }

    /** Whether to apply server-recommended bitrates from media feedback */
    private var useServerABR: Boolean = true

    // MARK: - Configurable Properties

    /** ARQ retransmission window in milliseconds (default: 3500ms) */
    var arqWindowMs: Int = 3500

    /** Maximum bitrate in kbps */
    var maxBitrateKbps: Int = 0

    /**
     * These tuning values are read only when configureFull, connect(host, port) or
     * connectToNearest runs. Changing them during a session does not reach the SDK until the next
     * connect.
     */
    var socketsPerPath: Int = 0
    var groupsPerSocketBurst: Int = 4
    var mergeBufferMs: Int = 0
    var mtu: Int = 1500
    var apiPort: Int = 28080

    // MARK: - Published State via StateFlow

    private val _status = MutableStateFlow(WellaRiaStatus.DISCONNECTED)
    /**
     * Read-only view. Writes come from the connect paths, disconnect, handleConnectionError and
     * the SDK state observer registered in init.
     */
    val status: StateFlow<WellaRiaStatus> = _status.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Recommended bitrate from current connection - stays current until changed */
    private val _recommendedBitrateKbps = MutableStateFlow(4000)
    /**
     * Holds 4000 kbps until the first recommendation arrives. It is written both by the SDK's
     * recommended-bitrate callback, unfiltered, and by applyBitrate after the feedback filter.
     */
    val recommendedBitrateKbps: StateFlow<Int> = _recommendedBitrateKbps.asStateFlow()

    /** Target video bitrate (kbps) */
    private val _targetBitrateKbps = MutableStateFlow(4000)
    val targetBitrateKbps: StateFlow<Int> = _targetBitrateKbps.asStateFlow()

    /** Smoothed ABR calculation state */

    private var lastBitrateApplyTime: Long = 0

    // MARK: - Cumulative Stats (tracked locally since SDK counters may reset)
    private var cumulativeNacksReceived = 0L
    /**
     * These totals never decrease. getStats adds only non-negative SDK deltas and skips a sample
     * when an SDK counter drops, so an SDK reset loses one interval instead of subtracting.
     * resetStats sets them back to zero.
     */
    private var cumulativePacketsRetransmitted = 0L

    // SDK cumulative values (to detect reset/wraparound)
    private var lastSdkNacks = 0L
    /**
     * The last raw SDK counter values seen by getStats. They are the baselines for the next delta.
     */
    private var lastSdkRetransmits = 0L

    /** Per-path state */
    private val _wifiPath = MutableStateFlow(WellaRiaPathInfo.EMPTY)
    /**
     * Refreshed only as a side effect of getStats through updateBitrates, so collectors see no
     * change unless something polls getStats.
     */
    val wifiPath: StateFlow<WellaRiaPathInfo> = _wifiPath.asStateFlow()

    private val _cellularPath = MutableStateFlow(WellaRiaPathInfo.EMPTY)
    val cellularPath: StateFlow<WellaRiaPathInfo> = _cellularPath.asStateFlow()

    // MARK: - Callbacks

    var onStatusChange: ((WellaRiaStatus) -> Unit)? = null
    /**
     * The connect paths invoke these from inside withContext(Dispatchers.IO), not on the caller's
     * thread. Handlers that touch UI must switch threads themselves. A null handler is skipped.
     */
    var onError: ((String) -> Unit)? = null
    var onBitrateRecommendation: ((Int) -> Unit)? = null
    var onMediaFeedbackReceived: ((MediaFeedback) -> Unit)? = null

    // MARK: - Initialization

    private fun getWellaria(): WellaRia = WellaRia.getInstance(context)

    /**
     * Registers the state listener once per manager. Because the manager is a singleton, this
     * happens once per process.
     */
    init {
        setupSDKObservers()
    }

    fun initialize(): Boolean {
        AppLogger.i(TAG, "Initializing WellaRia SDK...")
        // Self-signed certificates are rejected. Apart from logging, this is the method's only
        // effect, and it always returns true.
        WellaRia.setTrustSelfSignedCerts(false)
        return true
    }

    /**
     * Pre-configure WellaRia with an API key and ARQ window before a server is known.
     */
    fun configure(apiKey: String, arqWindowMs: Int = 3500) {
        AppLogger.i(TAG, "Pre-configuring: ARQ window=${arqWindowMs}ms (server TBD)")
        // Only stores the values; nothing reaches the SDK until a connect call. The no-argument
        // connectToNearest requires this key to be non-blank.
        this.apiKey = apiKey
        this.arqWindowMs = arqWindowMs
    }

    /**
     * Full configuration with server address and all parameters.
     */
    fun configureFull(
        serverHost: String,
        serverPort: Int = 28000,
        apiKey: String,
        arqWindowMs: Int = 3500,
        maxBitrateKbps: Int = 0,
        useServerABR: Boolean = true
    ) {
        AppLogger.i(TAG, "Configuring: server=$serverHost:$serverPort, ARQ=${arqWindowMs}ms, max=${maxBitrateKbps}kbps")

        // The stored values are reused by the no-argument connect() and by the serverAddress
        // string in getStats.
        this.serverHost = serverHost
        this.serverPort = serverPort
        this.apiKey = apiKey
        this.arqWindowMs = arqWindowMs
        this.useServerABR = useServerABR
        this.maxBitrateKbps = maxBitrateKbps

        // The maxBitrateKbps argument is stored in the maxBitrateKbps property, and that property
        // is what connect(host, port) sends later.
        getWellaria().configure(
            serverHost = serverHost,
            serverPort = serverPort,
            apiKey = apiKey,
            bondingMode = bondingMode,
            arqWindowMs = arqWindowMs,
            maxBitrateKbps = maxBitrateKbps,
            socketsPerPath = socketsPerPath,
            groupsPerSocketBurst = groupsPerSocketBurst,
            mergeBufferMs = mergeBufferMs,
            mtu = mtu,
            apiPort = apiPort,
        )

        // Every connect path calls this again, so the bitrate and feedback listeners are
        // registered even when configureFull was never called.
        setupABRCallbacks()
    }

    /**
     * Set minimum video bitrate floor.
     */
    fun setMinBitrateKbps(value: Int) {
        getWellaria().setMinBitrateKbps(value)
    }

    // MARK: - Connection Management

    /**
     * Connect directly to a specific server host and port.
     * Port defaults to 28000 if not specified.
     */
    suspend fun connect(serverHost: String, serverPort: Int = 28000): Boolean {
        // Overwrites whatever configureFull stored. When the caller omits the port, 28000 is used
        // rather than the previously configured port.
        this.serverHost = serverHost
        this.serverPort = serverPort

        // Configure before connecting so ARQ window, buffers, and settings are applied
        getWellaria().configure(
            serverHost = serverHost,
            serverPort = serverPort,
            apiKey = apiKey,
            bondingMode = bondingMode,
            arqWindowMs = arqWindowMs,
            maxBitrateKbps = maxBitrateKbps,
            socketsPerPath = socketsPerPath,
            groupsPerSocketBurst = groupsPerSocketBurst,
            mergeBufferMs = mergeBufferMs,
            mtu = mtu,
            apiPort = apiPort,
        )

        // Set up callbacks before connecting
        setupABRCallbacks()

        // Turns the exception rethrown by connect() into false. By this point
        // handleConnectionError has already set ERROR, lastError and called onError.
        return try {
            connect()
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Connection to $serverHost:$serverPort failed: ${e.message}")
            false
        }
    }

    /**
     * Calls resetStats first, which zeroes the counter baselines. As a result, the first getStats
     * after connecting adds the SDK's full counter values to the cumulative totals.
     */
    suspend fun connect(): BondSession = withContext(Dispatchers.IO) {
        AppLogger.i(TAG, "Connecting to WellaRia server $serverHost:$serverPort...")

        // Reset stats before connecting
        resetStats()

        // CONNECTING is published and lastError cleared before the SDK call starts, so observers
        // see the attempt while it runs.
        _status.value = WellaRiaStatus.CONNECTING
        _lastError.value = null
        onStatusChange?.invoke(WellaRiaStatus.CONNECTING)

        return@withContext try {
            val session = getWellaria().connect()

            // Success path. On failure this overload rethrows, so its callers must catch.
            _isConnected.value = true
            _status.value = WellaRiaStatus.CONNECTED
            _lastError.value = null
            onStatusChange?.invoke(WellaRiaStatus.CONNECTED)
            AppLogger.i(TAG, "Connected to WellaRia server!")

            session
        } catch (e: Exception) {
            handleConnectionError(e)
            throw e
        }
    }

    suspend fun connectToNearest(): Boolean {
        // A blank key is the only failure that escapes as an exception; every other failure in
        // this overload becomes false.
        if (apiKey.isBlank()) {
            throw IllegalArgumentException("API key not configured. Call configure(apiKey, ...) first.")
        }

        setupABRCallbacks()
        resetStats()

        return try {
            connectToNearestInternal(apiKey, useServerABR)
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Connection to nearest server failed: ${e.message}")
            false
        }
    }

    /**
     * Connect to the nearest available server with automatic server selection.
     */
    suspend fun connectToNearest(apiKey: String, useServerABR: Boolean = true): BondSession {
        // Stores the key and ABR choice before connecting, so later no-argument connectToNearest
        // calls reuse them. Connection exceptions propagate to the caller.
        this.apiKey = apiKey
        this.useServerABR = useServerABR

        setupABRCallbacks()
        resetStats()

        return connectToNearestInternal(apiKey, useServerABR)
    }

    /**
     * No configure call comes first here. The tuning values go straight into the SDK's
     * connectToNearest, and arqWindowMs is not among them.
     */
    private suspend fun connectToNearestInternal(apiKey: String, useServerABR: Boolean): BondSession =
        withContext(Dispatchers.IO) {
            AppLogger.i(TAG, "Connecting to nearest WellaRia server...")

            _status.value = WellaRiaStatus.CONNECTING
            _lastError.value = null
            onStatusChange?.invoke(WellaRiaStatus.CONNECTING)

            return@withContext try {
                val session = getWellaria().connectToNearest(
                    apiKey = apiKey,
                    bondingMode = bondingMode,
                    socketsPerPath = socketsPerPath,
                    groupsPerSocketBurst = groupsPerSocketBurst,
                    maxBitrateKbps = maxBitrateKbps,
                    mergeBufferMs = mergeBufferMs,
                    mtu = mtu,
                    apiPort = apiPort,
                )

                // The SDK chooses the server. Its host and port are copied back so getStats'
                // serverAddress and a later connect() use the selected server.
                serverHost = getWellaria().serverHost
                serverPort = getWellaria().serverPort

                _isConnected.value = true
                _status.value = WellaRiaStatus.CONNECTED
                _lastError.value = null
                onStatusChange?.invoke(WellaRiaStatus.CONNECTED)
                AppLogger.i(TAG, "Connected to nearest server: $serverHost:$serverPort")

                session
            } catch (e: Exception) {
                handleConnectionError(e)
                throw e
            }
        }

    /**
     * Local state is set right after the SDK call, whatever the SDK then reports. lastError keeps
     * its previous value.
     */
    fun disconnect() {
        AppLogger.i(TAG, "Disconnecting from WellaRia server...")
        getWellaria().disconnect()

        _isConnected.value = false
        _status.value = WellaRiaStatus.DISCONNECTED
        onStatusChange?.invoke(WellaRiaStatus.DISCONNECTED)
    }

    /**
     * Only disconnects. The SDK listeners and the singleton instance stay in place.
     */
    fun shutdown() {
        AppLogger.i(TAG, "Shutting down WellaRia SDK...")
        disconnect()
    }

    // MARK: - Egress

    suspend fun configureEgress(
        type: WellaRiaEgressType,
        host: String,
        port: Int,
        streamId: String,
        latencyMs: Int,
        reorderBufferMs: Int = 3000,
        transcode: Boolean = false,
        srtPassphrase: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // The egress type is sent as its lowercase string value. Any exception is logged and
        // reported as false.
        return@withContext try {
            getWellaria().configureEgress(
                type.value, host, port, streamId, latencyMs, reorderBufferMs, transcode, srtPassphrase
            )
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error configuring egress: ${e.message}")
            false
        }
    }

    suspend fun getEgressStatus() = withContext(Dispatchers.IO) {
        getWellaria().getEgressStatus()
    }

    /**
     * runBlocking blocks the calling thread until the SDK's stopEgress returns.
     */
    fun stopEgress() {
        try {
            runBlocking {
                getWellaria().stopEgress()
            }
            AppLogger.i(TAG, "Egress stopped")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Error stopping egress: ${e.message}")
        }
    }

    // MARK: - Stats & State

    fun getStats(): WellaRiaStats {
        val sdkStats = getWellaria().stats.value
        val wifiPathInfo = getWellaria().wifiPath.value
        val cellularPathInfo = getWellaria().cellularPath.value

        val wifiSent = sdkStats.wifiBytesSent
        val cellSent = sdkStats.cellularBytesSent
        val totalBytes = wifiSent + cellSent

        // Example: 750,000 WiFi bytes and 250,000 cellular bytes give 75.0 and 25.0. A zero total
        // yields 0.0 for both instead of dividing by zero. These are byte shares.
        val wifiPercent = if (totalBytes > 0) {
            (wifiSent.toDouble() / totalBytes.toDouble()) * 100.0
        } else {
            0.0
        }
        val cellPercent = if (totalBytes > 0) {
            (cellSent.toDouble() / totalBytes.toDouble()) * 100.0
        } else {
            0.0
        }

        // Must run before the channels are built, because it refreshes the current per-path
        // bitrates used below.
        updateBitrates(wifiSent, cellSent)

        val channels = mutableListOf<WellaRiaChannel>()
        // A path adds a channel only when the SDK's path info is non-null, so the list holds zero,
        // one or two entries.
        wifiPathInfo?.let {
            channels.add(WellaRiaChannel(
                name = "WiFi",
                type = "wifi",
                isActive = it.isActive,
                rttMs = it.rttMs,
                lossPercent = it.lossPercent.toDouble(),
                txBytes = wifiSent,
                rxBytes = sdkStats.wifiBytesReceived,
                healthScore = sdkStats.wifiHealthScore,
                smoothedRttMs = sdkStats.wifiRttMs,
                smoothedLossRate = sdkStats.wifiLossRate,
                bitrateKbps = currentWifiBitrateKbps
            ))
        }
        cellularPathInfo?.let {
            channels.add(WellaRiaChannel(
                name = "Cellular",
                type = "cellular",
                isActive = it.isActive,
                rttMs = it.rttMs,
                lossPercent = it.lossPercent.toDouble(),
                txBytes = cellSent,
                rxBytes = sdkStats.cellularBytesReceived,
                healthScore = sdkStats.cellHealthScore,
                smoothedRttMs = sdkStats.cellRttMs,
                smoothedLossRate = sdkStats.cellLossRate,
                bitrateKbps = currentCellBitrateKbps
            ))
        }

        val sdkNacks = sdkStats.nacksReceived
        val sdkRetransmits = sdkStats.packetsRetransmitted

        // Example: the baseline is 40 and the SDK now reports 55, so 15 is added. If the SDK then
        // reports 3, nothing is added and the baseline becomes 3; a later 10 adds 7.
        if (sdkNacks >= lastSdkNacks) {
            cumulativeNacksReceived += sdkNacks - lastSdkNacks
        }
        if (sdkRetransmits >= lastSdkRetransmits) {
            cumulativePacketsRetransmitted += sdkRetransmits - lastSdkRetransmits
        }
        lastSdkNacks = sdkNacks
        lastSdkRetransmits = sdkRetransmits

        // Converts kbps to bytes per second. Example: 3000 + 1000 kbps gives 4,000,000 bits/s,
        // divided by 8 is 500,000.
        val sentBps = ((currentWifiBitrateKbps + currentCellBitrateKbps) * 1000L) / 8L

        // arqRetransmits narrows the Long total to Int. bandwidth is in bytes per second.
        return WellaRiaStats(
            status = _status.value,
            serverAddress = "$serverHost:$serverPort",
            channels = channels,
            totalBytesSent = sdkStats.bytesSent,
            totalBytesReceived = sdkStats.bytesReceived,
            measuredRttMs = sdkStats.measuredRttMs,
            nacksReceived = cumulativeNacksReceived,
            packetsRetransmitted = cumulativePacketsRetransmitted,
            arqBufferSize = sdkStats.arqBufferSize,
            wifiPacketPercent = wifiPercent,
            cellularPacketPercent = cellPercent,
            wifiBitrateKbps = currentWifiBitrateKbps,
            cellularBitrateKbps = currentCellBitrateKbps,
            bytesSent = sdkStats.bytesSent,
            packetsLost = sdkStats.serverPacketsLost,
            rtt = sdkStats.measuredRttMs,
            arqRetransmits = cumulativePacketsRetransmitted.toInt(),
            bandwidth = sentBps,
            wifiPendingSends = sdkStats.wifiPendingSends,
            cellPendingSends = sdkStats.cellPendingSends,
            wifiAvgSendLatencyMs = sdkStats.wifiAvgSendLatencyMs,
            cellAvgSendLatencyMs = sdkStats.cellAvgSendLatencyMs,
            wifiBufferbloatMs = sdkStats.wifiBufferbloatMs,
            cellBufferbloatMs = sdkStats.cellBufferbloatMs,
            backpressureEvents = sdkStats.backpressureEvents,
            pacingQueueOverflows = sdkStats.pacingQueueOverflows,
        )
    }

    /**
     * Reads the SDK's own target bitrate, not this class's recommended or target flows.
     */
    fun getSuggestedVideoBitrateKbps(): Int {
        return getWellaria().targetBitrateKbps.value.toInt()
    }

    fun getMinBitrateKbps(): Int = getWellaria().getMinBitrateKbps()

    /**
     * Example: loss rates 0.1 and 0.3 average 0.2, giving 0.8. Health scores 0.9 and 0.7 average
     * 0.8. The product is 0.64, clamped to [0, 1]. Returns 0.0 while disconnected.
     */
    fun getConnectionQuality(): Double {
        if (!_isConnected.value) return 0.0
        val stats = getWellaria().stats.value
        val avgLossRate = (stats.wifiLossRate + stats.cellLossRate) / 2
        val lossQuality = 1.0 - avgLossRate
        val avgHealthScore = (stats.wifiHealthScore + stats.cellHealthScore) / 2
        return max(0.0, min(1.0, lossQuality * avgHealthScore))
    }

    // MARK: - Network Simulation

    /**
     * Enable network simulation for testing bad network conditions.
     */
    fun setNetworkSimulation(
        wifiLossPercent: Int = 0,
        wifiLatencyMs: Int = 0,
        cellLossPercent: Int = 0,
        cellLatencyMs: Int = 0
    ) {
        // All four values are pushed every time. Calling with the defaults sets each to zero.
        getWellaria().setWifiSimulatedLossPercent(wifiLossPercent)
        getWellaria().setWifiSimulatedLatencyMs(wifiLatencyMs)
        getWellaria().setCellSimulatedLossPercent(cellLossPercent)
        getWellaria().setCellSimulatedLatencyMs(cellLatencyMs)

        AppLogger.i(TAG, "Network simulation: WiFi loss=${wifiLossPercent}% delay=${wifiLatencyMs}ms, Cell loss=${cellLossPercent}% delay=${cellLatencyMs}ms")
    }

    // MARK: - Stats Reset

    fun resetStats() {
        // Also clears the bitrate sampler, so the next updateBitrates takes a fresh baseline
        // instead of measuring across the gap. lastAppliedBitrateKbps is left untouched, so the
        // ABR filter still compares against the pre-reset bitrate.
        cumulativeNacksReceived = 0
        cumulativePacketsRetransmitted = 0
        lastSdkNacks = 0
        lastSdkRetransmits = 0
        lastWifiBytes = 0
        lastCellBytes = 0
        lastBitrateUpdateTime = 0
        currentWifiBitrateKbps = 0
        currentCellBitrateKbps = 0
    }

    // MARK: - Media Data

    private var mediaDataSentCount: Long = 0
    /**
     * One debug line is written per 100 successful session sends.
     */
    private var mediaDataLogInterval: Long = 100

    fun sendMediaData(data: ByteArray, timestamp: Long = 0, isKeyframe: Boolean = false): Boolean {
        return try {
            val session = getWellaria().currentSession
            if (session != null) {
                // Passes offset 0 and the timestamp converted with toInt().
                session.sendMediaData(data, 0, timestamp.toInt(), isKeyframe)
                mediaDataSentCount++
                if (mediaDataSentCount % mediaDataLogInterval == 0L) {
                    AppLogger.d(TAG, "sendMediaData: sent $mediaDataSentCount packets via session.sendMediaData() (latest ${data.size} bytes, msg_type=MEDIA_DATA/0x70)")
                }
            } else {
                // Without a session, the bytes go through the SDK's plain send, with no timestamp
                // or keyframe flag. Both branches return true unless an exception is thrown.
                AppLogger.w(TAG, "sendMediaData: NO active session! Falling back to wellaria.send() (${data.size} bytes)")
                getWellaria().send(data)
            }
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "sendMediaData failed: ${e.message}")
            false
        }
    }

    suspend fun runBandwidthProbe(timeoutMs: Long = 3000): WellaRiaProbeResult? =
        withContext(Dispatchers.IO) {
            // Returns null when not connected, without touching the SDK.
            if (!_isConnected.value) {
                AppLogger.w(TAG, "Cannot probe bandwidth: not connected to server")
                return@withContext null
            }
            return@withContext null
        }

    // MARK: - Error Formatting

    fun formatBondError(error: BondError): String {
        // For ConnectionFailed, the message is inspected. Example: "HTTP 401" or "Unauthorized"
        // maps to the API-key text. "timeout" is matched case-sensitively, so "Timeout" falls
        // through to the generic message.
        return when (error) {
            is BondError.NotConfigured -> "WellaRia not configured"
            is BondError.NotConnected -> "Not connected to server"
            is BondError.ConnectionFailed ->
                when {
                    error.message.contains("401") || error.message.lowercase().contains("unauthorized") ->
                        "Invalid API key - authentication failed"
                    error.message.contains("timeout") -> "Connection timeout - server unreachable"
                    else -> "Connection failed: ${error.message}"
                }
            is BondError.AuthenticationFailed -> "Invalid API key - authentication failed"
            is BondError.SessionExpired -> "Session expired - please reconnect"
            is BondError.SendFailed -> "Failed to send data"
            is BondError.Timeout -> "Connection timeout"
            is BondError.InvalidConfiguration -> "Invalid configuration"
            is BondError.NoServersAvailable -> "No servers available"
            is BondError.ServerDiscoveryFailed -> "Server discovery failed: ${error.message}"
            is BondError.NetworkTestError -> "Network test error: ${error.message}"
            else -> error.message ?: "Unknown error"
        }
    }

    // MARK: - Private Helpers

    private var lastBitrateUpdateTime: Long = 0
    private var lastWifiBytes: Long = 0
    private var lastCellBytes: Long = 0
    private var currentWifiBitrateKbps = 0
    private var currentCellBitrateKbps = 0

    /**
     * The rate is computed as bytes × 8 / elapsed ms, which equals kbps. Example: 250,000 bytes
     * over 2000 ms gives 2,000,000 / 2000 = 1000 kbps. The first call only stores a baseline.
     * Calls less than 1000 ms apart keep the previous rates and baseline.
     */
    private fun updateBitrates(wifiBytes: Long, cellBytes: Long) {
        val now = System.currentTimeMillis()
        if (lastBitrateUpdateTime > 0) {
            val elapsed = now - lastBitrateUpdateTime
            if (elapsed >= 1000) {
                val wifiDelta = wifiBytes - lastWifiBytes
                val cellDelta = cellBytes - lastCellBytes
                currentWifiBitrateKbps = ((wifiDelta * 8) / elapsed).toInt()
                currentCellBitrateKbps = ((cellDelta * 8) / elapsed).toInt()

                lastWifiBytes = wifiBytes
                lastCellBytes = cellBytes
                lastBitrateUpdateTime = now
            }
        } else {
            lastWifiBytes = wifiBytes
            lastCellBytes = cellBytes
            lastBitrateUpdateTime = now
        }

        // Both path flows are rebuilt on every call, even when the rates did not change. Null SDK
        // path info becomes inactive with zero RTT and loss.
        val wifiPathInfo = getWellaria().wifiPath.value
        val cellularPathInfo = getWellaria().cellularPath.value
        _wifiPath.value = WellaRiaPathInfo(
            isActive = wifiPathInfo?.isActive ?: false,
            rttMs = wifiPathInfo?.rttMs ?: 0,
            lossPercent = wifiPathInfo?.lossPercent ?: 0,
            bytesSent = wifiBytes,
            bytesReceived = getWellaria().stats.value.wifiBytesReceived,
            currentBitrateKbps = currentWifiBitrateKbps
        )
        _cellularPath.value = WellaRiaPathInfo(
            isActive = cellularPathInfo?.isActive ?: false,
            rttMs = cellularPathInfo?.rttMs ?: 0,
            lossPercent = cellularPathInfo?.lossPercent ?: 0,
            bytesSent = cellBytes,
            bytesReceived = getWellaria().stats.value.cellularBytesReceived,
            currentBitrateKbps = currentCellBitrateKbps
        )
    }

    /**
     * BondError messages go through formatBondError; other exceptions use their raw message. Flags
     * are set before the callbacks run, so handlers that read the flows already see ERROR.
     */
    private fun handleConnectionError(e: Exception) {
        val msg = when (e) {
            is BondError -> formatBondError(e)
            else -> e.message ?: "Unknown error"
        }
        _isConnected.value = false
        _status.value = WellaRiaStatus.ERROR
        _lastError.value = msg
        onStatusChange?.invoke(WellaRiaStatus.ERROR)
        onError?.invoke(msg)
        AppLogger.e(TAG, "Connection failed: $msg")
    }

    /**
     * Feedback is always forwarded first. It changes the bitrate only when server ABR is on and
     * the recommendation is positive.
     */
    private fun handleMediaFeedback(feedback: MediaFeedback) {
        // Always forward to consumers
        onMediaFeedbackReceived?.invoke(feedback)

        // Only act on server recommendations when server ABR is enabled
        if (!useServerABR) {
            return
        }

        if (feedback.recommendedBitrateKbps <= 0) return

        val serverRecommendedBitrate = feedback.recommendedBitrateKbps

        val currentBitrate = lastAppliedBitrateKbps
        val timeSinceLastChangeMs = System.currentTimeMillis() - lastBitrateApplyTime

        // With nothing applied yet, the first recommendation is applied without any threshold
        // check.
        if (currentBitrate <= 0) {
            applyBitrate(serverRecommendedBitrate)
            return
        }

        val isDecreaseRecommendation = serverRecommendedBitrate < currentBitrate
        // Uses an integer percentage, with truncation. Example: at 4000 kbps, a recommendation of
        // 3800 gives 200×100/4000 = 5, so the decrease applies. 4150 gives 3, so it is ignored.
        val percentDiff = (abs(serverRecommendedBitrate - currentBitrate) * 100) / currentBitrate

        // Decreases apply immediately; increases are rate-limited to one per 500 ms
        val shouldApply = if (isDecreaseRecommendation) {
            percentDiff >= 5
        } else {
            percentDiff >= 5 && timeSinceLastChangeMs >= 500
        }

        if (shouldApply) {
            val direction = if (isDecreaseRecommendation) "↓" else "↑"
            AppLogger.i(TAG, "ABR $direction: $currentBitrate -> $serverRecommendedBitrate kbps (${percentDiff}%)")
            applyBitrate(serverRecommendedBitrate)
        }
    }

    /**
     * Publishes the flow, records the value and time used by the next feedback check, then
     * notifies the callback.
     */
    private fun applyBitrate(kbps: Int) {
        _recommendedBitrateKbps.value = kbps
        lastAppliedBitrateKbps = kbps
        lastBitrateApplyTime = System.currentTimeMillis()
        onBitrateRecommendation?.invoke(kbps)
    }

    /**
     * 0 means nothing has been applied yet. resetStats does not reset it.
     */
    private var lastAppliedBitrateKbps: Int = 0

    private fun setupABRCallbacks() {
        // This path skips the feedback threshold and the rate limit. It also leaves
        // lastAppliedBitrateKbps unchanged, so the feedback filter keeps comparing against its own
        // last value.
        getWellaria().setOnRecommendedBitrateChange { bitrate ->
            _recommendedBitrateKbps.value = bitrate
            onBitrateRecommendation?.invoke(bitrate)
        }

        getWellaria().setOnMediaFeedback { feedback ->
            handleMediaFeedback(feedback)
        }
    }

    /**
     * Mirrors SDK connection state changes into `status` and `isConnected`
     * and notifies `onStatusChange`.
     */
    private fun setupSDKObservers() {
        // isConnected changes only on CONNECTED, DISCONNECTED and ERROR, so it keeps its previous
        // value while RECONNECTING. onStatusChange fires for every event, including unmatched
        // states, which leave the status unchanged.
        getWellaria().setOnStateChange { state ->
            when (state) {
                BondState.CONNECTED -> {
                    _status.value = WellaRiaStatus.CONNECTED
                    _isConnected.value = true
                }
                BondState.CONNECTING -> _status.value = WellaRiaStatus.CONNECTING
                BondState.RECONNECTING -> _status.value = WellaRiaStatus.RECONNECTING
                BondState.DISCONNECTED -> {
                    _status.value = WellaRiaStatus.DISCONNECTED
                    _isConnected.value = false
                }
                BondState.ERROR -> {
                    _status.value = WellaRiaStatus.ERROR
                    _isConnected.value = false
                }
                else -> {}
            }

            onStatusChange?.invoke(_status.value)
        }

        getWellaria().setOnPathChange { wifiState, cellState -> /* no-op */ }
    }

    // MARK: - Data Classes

    enum class WellaRiaStatus(val displayName: String) {
        DISCONNECTED("Disconnected"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        RECONNECTING("Reconnecting"),
        ERROR("Error");
    }

    enum class WellaRiaEgressType(val value: String) {
        SRT("srt"),
        RTMP("rtmp"),
        ERTMP("ertmp"),
        UDP("udp"),
        NDI("ndi"),
        NDI_HX("ndi_hx");

        companion object {
            /**
             * Matching ignores case. Any unrecognized string, and "srt", maps to SRT. Example:
             * "E-RTMP" maps to ERTMP.
             */
            fun fromString(value: String): WellaRiaEgressType {
                return when (value.lowercase()) {
                    "rtmp" -> RTMP
                    "ertmp", "e-rtmp", "e_rtmp" -> ERTMP
                    "udp" -> UDP
                    "ndi" -> NDI
                    "ndi_hx", "ndihx" -> NDI_HX
                    else -> SRT
                }
            }
        }
    }

    /**
     * One per path, built in getStats. lossPercent comes from the path info, while
     * smoothedLossRate and smoothedRttMs come from the SDK stats.
     */
    data class WellaRiaChannel(
        val name: String,
        val type: String,
        val isActive: Boolean,
        val rttMs: Int,
        val lossPercent: Double,
        val txBytes: Long,
        val rxBytes: Long,
        val healthScore: Double,
        val smoothedRttMs: Double,
        val smoothedLossRate: Double,
        val bitrateKbps: Int = 0
    )

    /**
     * Snapshot returned by getStats. bytesSent repeats totalBytesSent, and rtt repeats
     * measuredRttMs.
     */
    data class WellaRiaStats(
        val status: WellaRiaStatus,
        val serverAddress: String,
        val channels: List<WellaRiaChannel>,
        val totalBytesSent: Long,
        val totalBytesReceived: Long,
        val measuredRttMs: Double,
        val nacksReceived: Long,
        val packetsRetransmitted: Long,
        val arqBufferSize: Int,
        val wifiPacketPercent: Double,
        val cellularPacketPercent: Double,
        val wifiBitrateKbps: Int = 0,
        val cellularBitrateKbps: Int = 0,
        val bytesSent: Long = 0,
        val packetsLost: Long = 0,
        val rtt: Double = 0.0,
        val arqRetransmits: Int = 0,
        val bandwidth: Long = 0,
        val wifiPendingSends: Int = 0,
        val cellPendingSends: Int = 0,
        val wifiAvgSendLatencyMs: Double = 0.0,
        val cellAvgSendLatencyMs: Double = 0.0,
        val wifiBufferbloatMs: Double = 0.0,
        val cellBufferbloatMs: Double = 0.0,
        val backpressureEvents: Long = 0,
        val pacingQueueOverflows: Long = 0,
    ) {
        companion object {
            /**
             * Zero-valued placeholder that relies on the defaults for every field not listed.
             */
            val EMPTY = WellaRiaStats(
                status = WellaRiaStatus.DISCONNECTED,
                serverAddress = "",
                channels = emptyList(),
                totalBytesSent = 0,
                totalBytesReceived = 0,
                measuredRttMs = 0.0,
                nacksReceived = 0,
                packetsRetransmitted = 0,
                arqBufferSize = 0,
                wifiPacketPercent = 0.0,
                cellularPacketPercent = 0.0
            )
        }
    }

    data class WellaRiaProbeResult(
        val recommendedBitrateKbps: Int,
        val wifiCapacityKbps: Int,
        val cellularCapacityKbps: Int,
        val totalCapacityKbps: Int,
        val probeDurationMs: Int
    )

    /**
     * Per-path snapshot rebuilt in updateBitrates and published through wifiPath and cellularPath.
     */
    data class WellaRiaPathInfo(
        val isActive: Boolean,
        val rttMs: Int,
        val lossPercent: Int,
        val bytesSent: Long,
        val bytesReceived: Long,
        val currentBitrateKbps: Int
    ) {
        companion object {
            val EMPTY = WellaRiaPathInfo(
                isActive = false,
                rttMs = 0,
                lossPercent = 0,
                bytesSent = 0,
                bytesReceived = 0,
                currentBitrateKbps = 0
            )
        }
    }
}
