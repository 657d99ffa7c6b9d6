package com.wellaria.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Timer
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.abs

/**
 * WellaRia SDK - Android Kotlin API
 *
 * Orbi Bond provides multi-path transport (WiFi + Cellular) with automatic
 * failover for network-adaptive streaming.
 *
 * ## Example Usage
 *
 * ```kotlin
 * val bond = WellaRia.getInstance(context)
 *
 * // Configure with server details
 * bond.configure(
 *     serverHost = "bond.example",
 *     serverPort = 28000,
 *     apiKey = "your-api-key",
 *     sessionType = WellaRiaSessionType.MEDIA
 * )
 *
 * // Connect
 * val session = bond.connect()
 *
 * // Send data
 * session.send(packetData)
 * ```
 */
class WellaRia private constructor(private val context: Context) {

    var session: BondSession? = null
    internal var config: BondConfig? = null
    private var cachedApiKey: String? = null
    var networkTestManager: NetworkTestManager? = null
        private set

    // State flows
    internal val _state = MutableStateFlow(BondState.DISCONNECTED)
    val state: StateFlow<BondState> = _state

    private val _stats = MutableStateFlow(BondStats.EMPTY)
    val stats: StateFlow<BondStats> = _stats

    private val _wifiPath = MutableStateFlow<PathStatus?>(null)
    val wifiPath: StateFlow<PathStatus?> = _wifiPath

    private val _cellularPath = MutableStateFlow<PathStatus?>(null)
    val cellularPath: StateFlow<PathStatus?> = _cellularPath

    internal val _targetBitrateKbps = MutableStateFlow(4000)
    val targetBitrateKbps: StateFlow<Int> = _targetBitrateKbps

    /** Standalone bitrate recommendation, persists even after session closes. */
    private val _recommendedBitrateKbps = MutableStateFlow(4000)
    val recommendedBitrateKbps: StateFlow<Int> = _recommendedBitrateKbps

    // ── ABR State Machine ──────────────────

    enum class ABRPhase {
        STEADY,   // Controller adjusts proportional to congestion
        PROBING,  // Stepping the bitrate up while congestion stays low
        BACKOFF   // Recent congestion, keeping bitrate low for recovery
    }

    /** Minimum allowed bitrate (kbps). */
    var minBitrateKbps: Int = 1000
    /** Maximum allowed bitrate (kbps). Defaults to 15000; configure() overrides it with a positive cap. */
    var maxBitrateKbps: Int = 15000

    private var abrPhase = ABRPhase.STEADY
    private var abrPhaseEntryTime = System.currentTimeMillis()
    private var abrProvenCeiling = 0.0
    private var abrCeilingLastUpdated = 0L
    /** Time (ms) the ceiling was last set or relaxed (for the slow-relax timer). */
    private var abrCeilingLastRelaxTime = 0L
    private var abrProbeAnchor = 0
    private var abrStreamingStartTime = Long.MAX_VALUE
    private var smoothedReceiveRate: Double = 0.0
    private var highLossCount = 0
    private var emergencyLowCount = 0
    private var abrLastAdjustTime = 0L
    internal var abrReconnectGraceUntil = 0L
    /** Diagnostic: tracks why the last ceiling was applied ("loss", "cut", "probe-fail", "probe", "probe-timeout", "emergency") */
    private var abrCeilingSource = ""

    // Scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Multi-phone support
    internal var groupBrain: GroupBrain? = null
    internal var wifiControlChannel: WiFiControlChannel? = null
    var wifiMulticaster: WiFiMulticaster? = null
    var responsibilityFilter: ResponsibilityFilter? = null
    private var boosterDiscovery: BoosterDiscovery? = null
    private var groupBrainTimer: Timer? = null
    private var boosterHealthTimer: Timer? = null
    private var boosterPhoneId: String? = null
    /** Session ID of the streamer, used when connecting in booster mode. */
    @Volatile
    internal var streamerSessionId: ByteArray? = null
    /** 32-byte booster token received from the streamer. */
    @Volatile
    internal var streamerBoosterToken: ByteArray? = null
    @Volatile
    private var boosterPacketLogCounter: Long = 0

    /** Interface a booster uploads over. */
    var boosterUploadInterface: BoosterUploadInterface = BoosterUploadInterface.Cellular

    // Simulated impairments, applied to the current session and to sessions created later
    var wifiSimulatedLossPercent: Int = 0
        set(value) {
            field = value
            session?.wifiSimulatedLossPercent = value
        }
    var cellSimulatedLossPercent: Int = 0
        set(value) {
            field = value
            session?.cellSimulatedLossPercent = value
        }
    var wifiSimulatedLatencyMs: Int = 0
        set(value) {
            field = value
            session?.wifiSimulatedLatencyMs = value
        }
    var cellSimulatedLatencyMs: Int = 0
        set(value) {
            field = value
            session?.cellSimulatedLatencyMs = value
        }

    // Server discovery
    private val serverDiscovery = ServerDiscovery()

    companion object {
        private const val TAG = "WellaRia"

        /** Build stamp of this SDK release. */
        const val SDK_BUILD: Int = 20260430

        @Volatile
        private var instance: WellaRia? = null

        /** When true, HTTPS requests made by the SDK accept self-signed certificates. */
        var trustSelfSignedCerts: Boolean = false

        var serverDiscoveryURL: String = "https://discovery-api.example/v1/servers"
        var regionDiscoveryURL: String = "https://discovery-api.example/v2/servers"
        var mobileApiBaseURL: String = "https://mobile-api.example"

        private val trustAllManagers: Array<TrustManager> by lazy {
            arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
        }

        private val trustAllSslContext: SSLContext by lazy {
            SSLContext.getInstance("TLS").apply { init(null, trustAllManagers, SecureRandom()) }
        }

        /** Applies the self-signed trust settings to [connection] when [trustSelfSignedCerts] is on. */
        internal fun applyTrustIfNeeded(connection: HttpURLConnection) {
            if (trustSelfSignedCerts && connection is HttpsURLConnection) {
                connection.sslSocketFactory = trustAllSslContext.socketFactory
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
            }
        }

        /**
         * Get the singleton instance of WellaRia.
         *
         * @param context Application context
         * @return WellaRia instance
         */
        fun getInstance(context: Context): WellaRia {
            return instance ?: synchronized(this) {
                instance ?: WellaRia(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Get the SDK version string.
         */
        fun getVersion(): String {
            return try {
                WellaRiaCore.version
            } catch (e: UnsatisfiedLinkError) {
                "2.0.0-android"
            }
        }

        internal fun parseConnectTokenResponse(jsonText: String): ConnectTokenResponse {
            val json = JSONObject(jsonText)
            return ConnectTokenResponse(
                json.getString("token"),
                json.getString("host"),
                json.optInt("port", 28000),
                json.getString("region_id"),
                json.optString("server_name", ""),
                json.optString("expires_at", "")
            )
        }

        /**
         * Enable or disable all SDK and native debug/info logging.
         *
         * Example:
         * ```kotlin
         * WellaRia.debugLoggingEnabled = true
         * ```
         */
        var debugLoggingEnabled: Boolean
            get() = WellaRiaDebugLog.enabled
            set(value) {
                WellaRiaDebugLog.enabled = value
                Log.i(TAG, "SDK debug logging ${if (value) "enabled" else "disabled"}")
            }

        /** Same as setting [debugLoggingEnabled]. */
        @JvmStatic
        fun setDebugLogging(enabled: Boolean) {
            debugLoggingEnabled = enabled
        }
    }

    init {
        Log.i(TAG, "SDK version ${getVersion()} build=$SDK_BUILD")
    }

    /**
     * Configure the bonding session.
     *
     * @param serverHost Server hostname or IP
     * @param serverPort Server port (default 28000)
     * @param apiKey Authentication key or token
     * @param bondingMode Multi-path scheduler (default WiFi-preferred)
     * @param sessionType Session type (default MEDIA)
     * @param arqWindowMs ARQ window in ms (default 3000). Controls max retransmit delay.
     * @param maxBitrateKbps Maximum bitrate in kbps (default 0 = keep the current cap).
     *   ABR will never exceed this value.
     * @param socketsPerPath Pooled UDP sends per path per group.
     *   1 = one datagram per group per path (default). 0 = auto.
     * @param groupsPerSocketBurst Groups batched per socket queue pass (default 4, 0 = EDPF).
     * @param mergeBufferMs Media merge hold (ms) before merged send (0 = pass-through).
     * @param mtu Transport MTU/payload in bytes (default 1400).
     * @param apiPort REST API port for NetworkTestManager (default 28080).
     */
    fun configure(
        serverHost: String,
        serverPort: Int = 28000,
        apiKey: String,
        bondingMode: BondingMode = BondingMode.WIFI_PREFERRED,
        sessionType: WellaRiaSessionType = WellaRiaSessionType.MEDIA,
        arqWindowMs: Int = 3000,
        maxBitrateKbps: Int = 0,
        socketsPerPath: Int = 1,
        groupsPerSocketBurst: Int = 4,
        mergeBufferMs: Int = 0,
        mtu: Int = 1400,
        apiPort: Int = 28080
    ) {
        this.config = BondConfig(
            serverHost = serverHost,
            serverPort = serverPort,
            apiKey = apiKey,
            apiPort = apiPort,
            sessionType = sessionType,
            arqWindowMs = arqWindowMs,
            bondingMode = bondingMode,
            socketsPerPath = socketsPerPath,
            groupsPerSocketBurst = groupsPerSocketBurst,
            mergeBufferMs = mergeBufferMs,
            maxBitrateKbps = maxBitrateKbps,
            mtu = mtu
        )
        if (maxBitrateKbps > 0) {
            this.maxBitrateKbps = maxBitrateKbps
        }

        // Pre-create NetworkTestManager for latency testing
        this.networkTestManager = NetworkTestManager(
            serverHost = serverHost,
            useHttps = true,
            apiPort = apiPort
        )

        Log.i(TAG, "Configured for $serverHost:$serverPort with ${bondingMode.displayName} bonding, ARQ window=${arqWindowMs}ms, max bitrate=${maxBitrateKbps}kbps, sockets/path=${if (socketsPerPath == 0) "auto" else socketsPerPath}, groups/burst=${if (groupsPerSocketBurst == 0) "EDPF" else groupsPerSocketBurst}, merge buffer=${mergeBufferMs}ms")
    }

    // ── Egress / Restream ─────────────────────────────────────────────────────

    /**
     * Configure egress (restream) output after connecting.
     *
     * @param type Egress protocol
     * @param url Full egress URL
     * @param streamKey Optional stream key
     * @param latencyMs Latency in ms (default 500)
     * @param reorderBufferMs Reorder buffer in ms (default 3000)
     * @param transcode If true, the server transcodes the stream
     * @param srtPassphrase Optional SRT passphrase
     */
    suspend fun configureEgress(
        type: MediaEgressType,
        url: String,
        streamKey: String? = null,
        latencyMs: Int = 500,
        reorderBufferMs: Int = 3000,
        transcode: Boolean = false,
        srtPassphrase: String? = null
    ) = withContext(Dispatchers.IO) {
        configureEgressRequest(
            this@WellaRia,
            type,
            url,
            streamKey,
            latencyMs,
            reorderBufferMs,
            transcode,
            srtPassphrase
        )
    }

    /**
     * Stop egress output.
     */
    suspend fun stopEgress() {
        withContext(Dispatchers.IO) {
            this@WellaRia.stopEgressRequest()
        }
    }

    /**
     * Get current egress status.
     */
    suspend fun getEgressStatus(): EgressStatus {
        return withContext(Dispatchers.IO) { EgressStatusRequest(this@WellaRia).invoke(this) }
    }

    /**
     * Connect to the bonding server.
     *
     * @param forceReconnect If true, forces a new connection even if currently connected
     * @return Connected BondSession
     * @throws BondError if connection fails
     */
    suspend fun connect(forceReconnect: Boolean = false): BondSession {
        val cfg = this.config ?: throw BondError.NotConfigured

        // Apply SDK-level maxBitrateKbps override if set after configure
        if (cfg.maxBitrateKbps == 0 && maxBitrateKbps > 0 && maxBitrateKbps < 100_000) {
            this.config = cfg.copy(maxBitrateKbps = maxBitrateKbps)
            Log.i(TAG, "Synced maxBitrateKbps to config: $maxBitrateKbps kbps")
        }

        if (debugLoggingEnabled) {
            Log.i(TAG, "[DEBUG] 🔌 connect() called, forceReconnect=$forceReconnect, state=${_state.value}")
        }

        if (forceReconnect) {
            if (debugLoggingEnabled) {
                Log.i(TAG, "[DEBUG] 🔄 Force reconnecting - disconnecting existing session")
            }
            disconnect() // This will close and clear the existing session
        }

        if (_state.value == BondState.CONNECTED || _state.value == BondState.CONNECTING) {
            // If already connected (or connecting) and we have a session, return it
            if (debugLoggingEnabled) {
                Log.i(TAG, "[DEBUG] ⚠️ Already connected/connecting, returning existing session")
            }
            session?.let { return it }
        }

        // Booster mode requires the streamer session ID and booster token
        val isBooster = multiPhoneRole == MultiPhoneRole.BOOSTER
        if (isBooster) {
            val sid = streamerSessionId
            val tok = streamerBoosterToken
            if (sid == null || sid.size != 16 || tok == null || tok.size != 32) {
                throw BondError.ConnectionFailed(
                    "Booster: valid streamer session id and 32-byte booster token required. " +
                        "Call joinStreamer() and wait until it returns true before connect()."
                )
            }
        }

        if (debugLoggingEnabled) {
            Log.i(TAG, "[DEBUG] 🚀 Creating new BondSession...")
        }

        updateState(BondState.CONNECTING)

        try {
            val boosterSessionId = if (isBooster) streamerSessionId else null
            if (boosterSessionId != null) {
                val sessionHex = WellaRiaCore.formatSessionId(boosterSessionId)
                Log.i(TAG, "[MultiPhone] Booster connecting with streamer session ID: $sessionHex")
            }

            val newSession = BondSession.create(
                context, this.config!!, isBooster,
                streamerSessionId = boosterSessionId,
                boosterToken = streamerBoosterToken
            )
            if (debugLoggingEnabled) {
                Log.i(TAG, "[DEBUG] ✅ New BondSession created successfully!")
            }
            // A session still held here (the server closed it, or a connect failed after making it) is
            // closed with the components started for it; a booster keeps its join to the streamer.
            val oldSession = session
            if (oldSession != null) {
                oldSession.close()
                if (isBooster) { wifiMulticaster?.stop(); boosterHealthTimer?.cancel() } else stopMultiPhoneComponents()
            }
            session = newSession

            // Set up callbacks for new session
            newSession.onStatsUpdate = { statsUpdate ->
                _stats.value = statsUpdate
                onStatsUpdate?.invoke(statsUpdate)
                _wifiPath.value = newSession.wifiPath?.getPathInfo()
                _cellularPath.value = newSession.cellularPath?.getPathInfo()
            }
            newSession.onPathChange = { path, available ->
                onPathChange?.invoke(path.copy(isActive = available))
            }
            newSession.onMediaFeedback = { feedback ->
                handleMediaFeedback(feedback)
            }
            newSession.onEgressStatusChange = { status ->
                this.onEgressStatusChange?.invoke(status)
            }
            newSession.onDisconnect = { reason ->
                // Server notified us it's disconnecting
                updateState(BondState.DISCONNECTED)
                onError?.invoke(BondError.ConnectionFailed(reason))
            }
            newSession.onPathRecovered = { path ->
                // Give the ceiling some headroom again after a path comes back
                if (abrProvenCeiling > 0) {
                    val oldCeiling = abrProvenCeiling
                    abrProvenCeiling = abrProvenCeiling * 1.2
                    abrReconnectGraceUntil = 0L
                    abrPhase = ABRPhase.STEADY
                    abrPhaseEntryTime = System.currentTimeMillis()
                    if (debugLoggingEnabled) {
                        Log.i(TAG, "[ABR] ✅ Path recovered ($path) — ceiling increased: ${oldCeiling} → ${abrProvenCeiling} kbps")
                    }
                }
            }
            // Apply simulated loss if configured before session was created
            newSession.wifiSimulatedLossPercent = wifiSimulatedLossPercent
            newSession.cellSimulatedLossPercent = cellSimulatedLossPercent
            newSession.wifiSimulatedLatencyMs = wifiSimulatedLatencyMs
            newSession.cellSimulatedLatencyMs = cellSimulatedLatencyMs

            // Carry the previous session's cached SPS/PPS/TS over, if present.
            oldSession?.cachedSpsPpsTsData?.let { cached ->
                newSession.cachedSpsPpsTsData = cached
            }

            newSession.onMediaDataSent = { data, seqNum ->
                if (multiPhoneRole == MultiPhoneRole.BOOSTER) {
                    // Booster: relay media to the streamer
                    try {
                        session?.sendRelay(data, seqNum)
                    } catch (_: Exception) {
                    }
                }
            }

            // Start multi-phone components based on role
            when (multiPhoneRole) {
                MultiPhoneRole.STREAMER -> startStreamerComponents(newSession)
                MultiPhoneRole.BOOSTER -> startBoosterComponents()
                null -> { /* single-device mode, no extra components */ }
            }

            updateState(BondState.CONNECTED)
            return newSession

        } catch (e: Exception) {
            updateState(BondState.ERROR)
            val bondError = if (e is BondError) e else BondError.ConnectionFailed(e.message ?: "Unknown error")
            onError?.invoke(bondError)
            throw bondError
        }
    }

    internal fun updateState(state: BondState) {
        _state.value = state
        onStateChange?.invoke(state)
    }

    // MARK: - Connect Token API

    /**
     * Connect to a server using a backend-minted connect-token.
     * Calls the backend API to get a signed token for the server in the given region,
     * then configures and connects using the token.
     */
    suspend fun connectInRegion(
        region: String,
        apiKey: String,
        deviceId: String? = null,
        bondingMode: BondingMode = BondingMode.TURBO,
        socketsPerPath: Int = 1,
        groupsPerSocketBurst: Int = 4,
        maxBitrateKbps: Int = 0,
        mergeBufferMs: Int = 0,
        mtu: Int = 1400,
        apiPort: Int = 28080,
        mobileApiUrl: String? = null
    ): BondSession {
        cachedApiKey = apiKey
        val resp = mintConnectToken(region, apiKey, deviceId, mobileApiUrl)
        Log.i(TAG, "connect-token minted: region=${resp.regionId} server=${resp.serverName} host=${resp.host}:${resp.port} expires=${resp.expiresAt}")
        if (resp.port < 0 || resp.port >= 65536) {
            throw BondError.ConnectTokenFailed("invalid port ${resp.port} in connect-token (must be 0–65535)")
        }
        configure(
            serverHost = resp.host,
            serverPort = resp.port,
            apiKey = resp.token,
            bondingMode = bondingMode,
            socketsPerPath = socketsPerPath,
            groupsPerSocketBurst = groupsPerSocketBurst,
            maxBitrateKbps = maxBitrateKbps,
            mergeBufferMs = mergeBufferMs,
            mtu = mtu,
            apiPort = apiPort
        )
        return connect()
    }

    /**
     * Request a connect-token for [region] from the mobile API.
     *
     * @param mobileApiUrl Optional base URL; defaults to [mobileApiBaseURL]
     */
    suspend fun mintConnectToken(
        region: String,
        apiKey: String,
        deviceId: String? = null,
        mobileApiUrl: String? = null
    ): ConnectTokenResponse = withContext(Dispatchers.IO) {
        ConnectTokenRequest(mobileApiUrl, apiKey, region, deviceId).invoke()
    }

    /**
     * Auto-select nearest server and connect.
     * Fetches available servers, selects the nearest one, and connects to it.
     *
     * @param apiKey Authentication key
     * @param discoveryURL Optional custom server list URL
     * @param bondingMode Multi-path strategy (default TURBO)
     * @param socketsPerPath Pooled UDP sends per path. Default 1.
     * @param groupsPerSocketBurst Groups batched per socket queue pass. Default 4.
     * @param apiPort REST API port for NetworkTestManager (default 28080)
     * @return Connected BondSession
     * @throws BondError if server fetch or connection fails
     */
    suspend fun connectToNearest(
        apiKey: String,
        discoveryURL: String? = null,
        bondingMode: BondingMode = BondingMode.TURBO,
        socketsPerPath: Int = 1,
        groupsPerSocketBurst: Int = 4,
        maxBitrateKbps: Int = 0,
        mergeBufferMs: Int = 0,
        mtu: Int = 1400,
        apiPort: Int = 28080
    ): BondSession {
        cachedApiKey = apiKey

        // 1. Fetch available servers
        val servers = fetchServers(discoveryURL)
        if (servers.isEmpty()) {
            throw BondError.NoServersAvailable
        }

        // 2. Select nearest
        val nearest = selectNearestServer(servers)

        // 3. Configure
        configure(
            serverHost = nearest.host,
            serverPort = nearest.port,
            apiKey = apiKey,
            bondingMode = bondingMode,
            socketsPerPath = socketsPerPath,
            groupsPerSocketBurst = groupsPerSocketBurst,
            maxBitrateKbps = maxBitrateKbps,
            mergeBufferMs = mergeBufferMs,
            mtu = mtu,
            apiPort = apiPort
        )

        Log.i(TAG, "Connecting to nearest server: ${nearest.host} (${nearest.region})")

        // 4. Connect
        return connect()
    }

    /**
     * Disconnect from the bonding server.
     */
    fun disconnect() {
        // Tear down multi-phone components
        stopMultiPhoneComponents()

        session?.close()
        session = null
        updateState(BondState.DISCONNECTED)
        _stats.value = BondStats.EMPTY
        _wifiPath.value = null
        _cellularPath.value = null
    }

    /**
     * Get the current session.
     */
    val currentSession: BondSession?
        get() = session

    /**
     * Get the current configured bonding mode.
     */
    fun getBondingMode(): BondingMode {
        return config?.bondingMode ?: BondingMode.TURBO
    }

    /**
     * Get the current configured server host.
     */
    fun getServerHost(): String {
        return config?.serverHost ?: ""
    }

    /**
     * Get the current configured server port.
     */
    fun getServerPort(): Int {
        return config?.serverPort ?: 28000
    }

    /**
     * Change bonding mode at runtime.
     */
    fun setBondingMode(value: BondingMode) {
        config = config?.copy(bondingMode = value)
        // Update native session if active
        session?.setBondingMode(value)
        Log.i(TAG, "Bonding mode changed to ${value.displayName}")
    }

    // -- Per-Interface Manual Selection --

    /**
     * Add a network path with explicit OS binding.
     *
     * @param pathId Path identifier (WIFI, CELLULAR, etc.)
     * @param network The `Network` object for OS binding
     * @param socketCount Number of sockets to create for this path (default 1)
     */
    suspend fun addPath(pathId: PathId, network: Network, socketCount: Int = 1) {
        val s = session ?: throw BondError.NotConnected
        s.addPath(pathId, network, socketCount)
    }

    /**
     * Remove a network path from the bonding session.
     *
     * @param pathId Path identifier to remove
     */
    fun removePath(pathId: PathId) {
        val s = session ?: throw BondError.NotConnected
        s.removePath(pathId)
    }

    /**
     * Get currently active (bound) path IDs.
     */
    fun getActivePaths(): List<PathId> {
        return session?.getActivePaths() ?: emptyList()
    }

    // -- Multi-SIM support --

    /**
     * Get available cellular subscription IDs (multi-SIM).
     */
    fun getAvailableSubscriptions(): List<Int> = BondSession.getAvailableSubscriptions(context)

    /**
     * Request a cellular network for a specific subscription. The returned
     * Network can be passed into addPath(...).
     */
    suspend fun requestCellularForSubscription(subscriptionId: Int): Network =
        BondSession.requestCellularForSubscription(
            context,
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
            subscriptionId
        )

    // ── Bandwidth Probe ─────────────────────────────────────────────────

    /**
     * Run a bandwidth probe over active paths with a timeout.
     *
     * The probe's recommended bitrate becomes the ABR target. If the probe times out,
     * a conservative estimate based on the available paths is used instead.
     *
     * @param timeoutMs Timeout in milliseconds (default 3000)
     * @return BandwidthProbeResult with per-path and total capacity estimates
     * @throws BondError.NotConnected if session is not connected
     */
    suspend fun runBandwidthProbe(timeoutMs: Long = 3000): BandwidthProbeResult {
        val currentSession = session ?: throw BondError.NotConnected

        Log.i(TAG, "🔍 Starting bandwidth probe (timeout: ${timeoutMs}ms)...")

        val probe = BandwidthProbe(currentSession)
        currentSession.bandwidthProbe = probe

        return try {
            val result = withTimeout(timeoutMs) {
                probe.run()
            }

            _targetBitrateKbps.value = result.recommendedBitrateKbps
            _recommendedBitrateKbps.value = result.recommendedBitrateKbps
            session?.currentAbrTargetBps = result.recommendedBitrateKbps * 1000.0

            // Reset smoothing state for new probe
            smoothedReceiveRate = 0.0
            abrStreamingStartTime = System.currentTimeMillis()
            abrProvenCeiling = result.totalCapacityKbps / 1.5
            abrCeilingSource = "probe"
            abrCeilingLastUpdated = System.currentTimeMillis()

            // Seed pacing rates for fast ramp-up
            currentSession.seedPacingRates(result.wifiCapacityKbps, result.cellularCapacityKbps)

            Log.i(TAG, "✅ Bandwidth probe complete: ${result.recommendedBitrateKbps} kbps recommended " +
                    "(WiFi: ${result.wifiCapacityKbps}, Cell: ${result.cellularCapacityKbps}) " +
                    "ceiling: ${abrProvenCeiling.toInt()} kbps")

            result

        } catch (e: TimeoutCancellationException) {
            // Conservative estimate from the available paths
            val hasWiFi = currentSession.hasWiFiPath
            val hasCell = currentSession.hasCellularPath

            val wifiKbps = if (hasWiFi) 3000 else 0
            val cellKbps = if (hasCell) 1000 else 0
            val totalKbps = wifiKbps + cellKbps
            val recommended = maxOf((totalKbps * 0.4 / 1.3).toInt(), 500)

            Log.w(TAG, "⚠️ Bandwidth probe timed out after ${timeoutMs}ms, " +
                    "conservative: $recommended kbps (WiFi: $wifiKbps, Cell: $cellKbps)")

            _targetBitrateKbps.value = recommended
            _recommendedBitrateKbps.value = recommended
            session?.currentAbrTargetBps = recommended * 1000.0

            val totalCapKbps = totalKbps.toDouble()
            smoothedReceiveRate = 0.0
            abrStreamingStartTime = System.currentTimeMillis()
            abrProvenCeiling = totalCapKbps / 1.5
            abrCeilingSource = "probe-timeout"
            abrCeilingLastUpdated = System.currentTimeMillis()
            currentSession.seedPacingRates(wifiKbps, cellKbps)

            BandwidthProbeResult(
                recommendedBitrateKbps = recommended,
                wifiCapacityKbps = wifiKbps,
                cellularCapacityKbps = cellKbps,
                totalCapacityKbps = totalKbps,
                durationMs = timeoutMs.toInt(),
                paths = emptyList()
            )
        } finally {
            currentSession.bandwidthProbe = null
        }
    }

    // ── ABR Feedback Handler ──

    internal fun handleMediaFeedback(feedback: MediaFeedback) {
        // Enrich feedback with current ABR target
        val enriched = feedback.copy(targetBitrateKbps = _targetBitrateKbps.value)
        onMediaFeedback?.invoke(enriched)

        // Brain target cap: only ever lowers the ABR target here, and is consumed once applied.
        val brainCap = session?.brainTargetCap ?: 0.0
        if (brainCap > 0) {
            val capKbps = (brainCap / 1000.0).toInt()
            if (capKbps < _targetBitrateKbps.value) {
                _targetBitrateKbps.value = capKbps
                _recommendedBitrateKbps.value = capKbps
                onRecommendedBitrateChange?.invoke(capKbps)
                session?.clearBrainTargetCap()
            }
        }

        // ── Smoothed receive rate (EMA; the first nonzero sample seeds it) ──
        val rate = feedback.receiveRateKbps
        if (rate > 0) {
            smoothedReceiveRate = if (smoothedReceiveRate == 0.0) {
                rate.toDouble()
            } else {
                0.7 * smoothedReceiveRate + 0.3 * rate
            }
        }

        val now = System.currentTimeMillis()
        if (now - abrLastAdjustTime < 1000) return
        abrLastAdjustTime = now

        // ── Brain recommendation ──
        val brainRec = session?.brainRecommendation ?: BondSession.BrainRecommendation.CAN_INCREASE

        // ── Real-time congestion ratio ──
        val realTimeRatio = session?.congestionRatio ?: 1.0

        val currentTarget = _targetBitrateKbps.value.toDouble()

        // Seconds spent in the current phase, measured before this tick changes it
        val phaseAge = (now - abrPhaseEntryTime) / 1000.0

        var targetBps = currentTarget

        when (brainRec) {
            BondSession.BrainRecommendation.SUSPENDED -> {
                // Both paths suspended — force low ABR
                val emergencyKbps = maxOf(minBitrateKbps.toDouble(), currentTarget * 0.5)
                targetBps = emergencyKbps
                abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now
                Log.w(TAG, "[ABR] ↓ BRAIN-EMERGENCY (both paths suspended) ${currentTarget.toInt()}->${emergencyKbps.toInt()} kbps")
            }

            BondSession.BrainRecommendation.MUST_DECREASE -> {
                // Both paths degraded
                targetBps = maxOf(minBitrateKbps.toDouble(), currentTarget * 0.7)
                if (abrPhase != ABRPhase.BACKOFF) { abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now }
                Log.w(TAG, "[ABR] ↓ BRAIN-DECREASE (both paths degraded) ${currentTarget.toInt()}->${targetBps.toInt()} kbps")
            }

            BondSession.BrainRecommendation.CAN_INCREASE -> {
                // ── Phase-aware ABR logic ──
                // Slow relax: the ceiling creeps up 5% every 30s toward maxBitrateKbps.
                if (abrProvenCeiling > 0 && now - abrCeilingLastRelaxTime >= 30_000L) {
                    val oldCeiling = abrProvenCeiling
                    abrProvenCeiling = minOf(abrProvenCeiling * 1.05, maxBitrateKbps.toDouble())
                    abrCeilingLastRelaxTime = now
                    if (abrProvenCeiling > oldCeiling) {
                        Log.i(TAG, "[ABR] ⬆ CEILING-RELAX ${oldCeiling.toInt()}->${abrProvenCeiling.toInt()} kbps")
                    }
                }

                when (abrPhase) {
                    ABRPhase.STEADY -> {
                        when {
                            realTimeRatio > 1.5 -> {
                                // CUT
                                targetBps = maxOf(minBitrateKbps.toDouble(), currentTarget * (1.2 / realTimeRatio))
                                abrProvenCeiling = currentTarget
                                abrCeilingSource = "cut"
                                abrCeilingLastRelaxTime = now  // slow-relax timer resets on cut
                                abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now
                                Log.w(TAG, "[ABR] ↓ CUT ratio=${String.format("%.2f", realTimeRatio)} ${currentTarget.toInt()}->${targetBps.toInt()} kbps ceiling=${abrProvenCeiling.toInt()}")
                            }
                            realTimeRatio < 1.2 && phaseAge > 3.0 -> {
                                // PROBE
                                abrProbeAnchor = _targetBitrateKbps.value
                                abrPhase = ABRPhase.PROBING; abrPhaseEntryTime = now
                                val ceilingNote = if (abrProvenCeiling > 0) " ceiling=${abrProvenCeiling.toInt()}" else ""
                                Log.i(TAG, "[ABR] → PROBE ratio=${String.format("%.2f", realTimeRatio)} at ${currentTarget.toInt()} kbps$ceilingNote")
                            }
                        }
                    }
                    ABRPhase.PROBING -> {
                        when {
                            realTimeRatio > 1.5 -> {
                                // Probe failed — return to the pre-probe anchor
                                targetBps = abrProbeAnchor.toDouble()
                                abrProvenCeiling = currentTarget
                                abrCeilingSource = "probe-fail"
                                abrCeilingLastRelaxTime = now  // slow-relax timer resets on new ceiling
                                abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now
                                Log.w(TAG, "[ABR] ↓ PROBE-FAIL ratio=${String.format("%.2f", realTimeRatio)} ${currentTarget.toInt()}->${targetBps.toInt()} kbps ceiling=${abrProvenCeiling.toInt()}")
                            }
                            realTimeRatio < 1.3 -> {
                                // Progressive increase: 15% of current, at most 1000 kbps per step
                                val step = minOf(currentTarget * 0.15, 1000.0)
                                val cap = if (abrProvenCeiling > 0) minOf(maxBitrateKbps.toDouble(), abrProvenCeiling * 0.85) else maxBitrateKbps.toDouble()
                                val newKbps = minOf(currentTarget + step, cap)
                                if (newKbps > currentTarget) {
                                    Log.i(TAG, "[ABR] ↑ PROBE ratio=${String.format("%.2f", realTimeRatio)} ${currentTarget.toInt()}->${newKbps.toInt()} kbps")
                                }
                                targetBps = newKbps
                            }
                        }
                        if (phaseAge > 10.0) { abrPhase = ABRPhase.STEADY; abrPhaseEntryTime = now }
                    }
                    ABRPhase.BACKOFF -> run {
                        if (realTimeRatio > 1.5) {
                            targetBps = maxOf(minBitrateKbps.toDouble(), targetBps * 0.7)
                            abrPhaseEntryTime = now
                            Log.w(TAG, "[ABR] ↓ BACKOFF ratio=${String.format("%.2f", realTimeRatio)} ${currentTarget.toInt()}->${targetBps.toInt()} kbps")
                        } else if (realTimeRatio < 1.3 && phaseAge > 5.0) {
                            abrPhase = ABRPhase.STEADY; abrPhaseEntryTime = now
                            Log.i(TAG, "[ABR] → STEADY ratio=${String.format("%.2f", realTimeRatio)} at ${targetBps.toInt()} kbps")
                        }
                    }
                }
            }

            BondSession.BrainRecommendation.SHOULD_DECREASE -> {
                if (abrPhase == ABRPhase.BACKOFF && realTimeRatio < 1.3 && phaseAge > 3.0) {
                    abrPhase = ABRPhase.STEADY; abrPhaseEntryTime = now
                    Log.i(TAG, "[ABR] → STEADY (brain=hold, shift active) ratio=${String.format("%.2f", realTimeRatio)}")
                }
            }

            else -> {}
        }

        // ── Single-path loss-based safety ──
        val lossPermille = feedback.lossRatePermille.toDouble()
        val smoothed = smoothedReceiveRate
        if (session?.isSinglePath == true && lossPermille > 200 && smoothed > 0 && smoothed < currentTarget * 0.6) {
            highLossCount++
            if (highLossCount >= 2) {
                targetBps = maxOf(minBitrateKbps.toDouble(), currentTarget * 0.5)
                abrProvenCeiling = smoothed
                abrCeilingSource = "loss"
                abrCeilingLastRelaxTime = now  // slow-relax timer resets on new ceiling
                abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now; highLossCount = 0
                Log.w(TAG, "[ABR] ↓ LOSS-CUT loss=${lossPermille.toInt()}‰ recv=${smoothed.toInt()} ${currentTarget.toInt()}->${targetBps.toInt()} kbps ceiling=${smoothed.toInt()}")
            }
        } else highLossCount = 0

        // ── Emergency low-throughput safety ──
        val smoothedRate = smoothedReceiveRate
        if (now - abrStreamingStartTime > 5_000 && smoothedRate > 0 && smoothedRate < currentTarget * 0.4) {
            emergencyLowCount++
            if (emergencyLowCount >= 3) {
                abrProvenCeiling = currentTarget
                abrCeilingSource = "emergency"
                abrCeilingLastRelaxTime = now  // slow-relax timer resets on new ceiling
                targetBps = maxOf(minBitrateKbps.toDouble(), currentTarget * 0.5)
                abrPhase = ABRPhase.BACKOFF; abrPhaseEntryTime = now; emergencyLowCount = 0
                Log.w(TAG, "[ABR] ↓ EMERGENCY recv=${smoothedReceiveRate.toInt()} target=${currentTarget.toInt()} ${currentTarget.toInt()}->${targetBps.toInt()} kbps ceiling=${abrProvenCeiling.toInt()}")
            }
        } else emergencyLowCount = 0

        // ── Apply with min/max clamp; changes of 3% or less are ignored ──
        val newKbps = maxOf(minBitrateKbps.toDouble(), minOf(targetBps, maxBitrateKbps.toDouble()))
        val pctChange = if (currentTarget > 0) abs(newKbps - currentTarget) / currentTarget * 100 else 100.0
        if (pctChange > 3.0) {
            val newTarget = newKbps.toInt()
            _targetBitrateKbps.value = newTarget
            _recommendedBitrateKbps.value = newTarget
            session?.currentAbrTargetBps = newTarget * 1000.0
            onRecommendedBitrateChange?.invoke(newTarget)
        }
    }

    // ── Live-updatable callbacks ────────────────

    /** Fires when the recommended bitrate changes. */
    var onRecommendedBitrateChange: ((Int) -> Unit)? = null

    /** Fires when a connection error occurs. */
    var onError: ((BondError) -> Unit)? = null

    /** Fires on path availability changes. */
    var onPathChange: PathChangeCallback? = null

    /** Fires on connection state changes. */
    var onStateChange: ((BondState) -> Unit)? = null

    /** Fires on session stats updates. */
    var onStatsUpdate: ((BondStats) -> Unit)? = null

    /** Fires on streamer discovery results. */
    var onStreamerFound: ((StreamerInfo) -> Unit)? = null

    /** Fires on media feedback, enriched with the current ABR target. */
    var onMediaFeedback: ((MediaFeedback) -> Unit)? = null

    /** Fires when egress session state changes. */
    var onEgressStatusChange: ((EgressStatus) -> Unit)? = null

    /**
     * Fetch available server regions from the discovery endpoint.
     *
     * @param url Optional custom region discovery URL
     * @return List of available servers with metadata
     */
    suspend fun fetchRegions(url: String? = null): List<RegionInfo> {
        return serverDiscovery.fetchRegions(url ?: regionDiscoveryURL)
    }

    /**
     * Fetch available servers from the discovery endpoint.
     *
     * @param url Optional custom discovery URL
     * @return List of available servers with metadata
     */
    suspend fun fetchServers(url: String? = null): List<ServerInfo> {
        return serverDiscovery.fetchServers(url ?: serverDiscoveryURL)
    }

    /**
     * Select the nearest server.
     *
     * @param servers List of available servers
     * @return The nearest server
     */
    suspend fun selectNearestServer(servers: List<ServerInfo>): ServerInfo {
        return serverDiscovery.selectNearestServer(servers)
    }

    /**
     * Send data on the Bond session. In streamer mode, packets that got a sequence
     * number are also multicast to boosters.
     *
     * @param data Data to send
     */
    fun send(data: ByteArray) {
        val boundSession = session ?: throw BondError.NotConnected

        if (_state.value != BondState.CONNECTED) {
            throw BondError.NotConnected
        }

        val seq = boundSession.send(data)

        // Multicast if streamer: 8-byte sequence number (BE) + payload
        if (multiPhoneRole == MultiPhoneRole.STREAMER && seq >= 0) {
            val multicastPacket = ByteArray(8 + data.size)
            ByteBuffer.wrap(multicastPacket, 0, 8).order(ByteOrder.BIG_ENDIAN).putLong(seq)
            System.arraycopy(data, 0, multicastPacket, 8, data.size)
            wifiMulticaster?.send(multicastPacket, multicastPacket.size)
        }
    }

    // MARK: - Multi-Phone State

    /**
     * Multi-phone role for this device.
     *
     * Set via [setRole]. Must be set while disconnected and before connect().
     */
    var multiPhoneRole: MultiPhoneRole? = null
        private set

    internal val _boosters = MutableStateFlow<List<BoosterInfo>>(emptyList())
    val boosters: StateFlow<List<BoosterInfo>> = _boosters

    internal val _groupStats = MutableStateFlow<GroupStats?>(null)
    val groupStats: StateFlow<GroupStats?> = _groupStats

    private val _connectedStreamer = MutableStateFlow<StreamerInfo?>(null)
    val connectedStreamer: StateFlow<StreamerInfo?> = _connectedStreamer

    internal val _discoveredStreamers = MutableStateFlow<List<StreamerInfo>>(emptyList())
    val discoveredStreamers: StateFlow<List<StreamerInfo>> = _discoveredStreamers

    // MARK: - Multi-Phone Callbacks

    var onBoosterJoined: ((BoosterInfo) -> Unit)? = null
    var onBoosterLeft: ((BoosterInfo) -> Unit)? = null
    var onBoosterHealthChanged: ((BoosterInfo) -> Unit)? = null
    var onGroupStatsUpdate: ((GroupStats) -> Unit)? = null

    // MARK: - Role Configuration

    /**
     * Set this device's multi-phone role (streamer, booster, or null for single-device).
     *
     * Must be called while disconnected. Call before connect().
     * The role determines which multi-phone components are activated during connect():
     * - STREAMER: starts GroupBrain, WiFiMulticaster, WiFiControlChannel + multicast send
     * - BOOSTER: starts WiFi multicast receive + control channel to streamer
     * - null: standard single-device bonding, no multi-phone features
     *
     * @param multiPhoneRole The multi-phone role, or null for single-device mode
     */
    fun setRole(multiPhoneRole: MultiPhoneRole?) {
        if (_state.value != BondState.DISCONNECTED) {
            Log.w(TAG, "Cannot change role while connected")
            return
        }
        this.multiPhoneRole = multiPhoneRole
        val roleName = multiPhoneRole?.name ?: "single-device"
        Log.i(TAG, "Multi-phone role set to: $roleName")
    }

    // MARK: - Booster Discovery

    /**
     * Start advertising this device as a streamer that boosters can discover.
     *
     * Only has an effect in the [MultiPhoneRole.STREAMER] role.
     */
    fun startBoosterDiscovery() {
        if (multiPhoneRole != MultiPhoneRole.STREAMER) return

        boosterDiscovery?.stop()
        boosterDiscovery = BoosterDiscovery(context).apply {
            onStreamerFound = { streamer -> this@WellaRia.onStreamerFound?.invoke(streamer) }
            startAdvertising(
                name = Build.MODEL,
                port = 28101,
                serverHost = config?.serverHost ?: "",
                serverPort = config?.serverPort ?: 28000
            )
        }
    }

    /** Stop advertising this device as a streamer. */
    fun stopBoosterDiscovery() {
        boosterDiscovery?.stopAdvertising()
    }

    // MARK: - Streamer Browsing (Booster side)

    /**
     * Start browsing for streamers on the local network.
     *
     * Call after [setRole] with [MultiPhoneRole.BOOSTER] and before [joinStreamer].
     * Discovered streamers are accumulated in [discoveredStreamers].
     */
    fun startStreamerBrowsing() {
        if (multiPhoneRole != MultiPhoneRole.BOOSTER) return

        boosterDiscovery?.stop()
        boosterDiscovery = BoosterDiscovery(context).apply {
            onStreamerFound = { streamer ->
                val current = _discoveredStreamers.value.toMutableList()
                if (current.none { it.id == streamer.id }) {
                    current.add(streamer)
                    _discoveredStreamers.value = current
                    this@WellaRia.onStreamerFound?.invoke(streamer)
                }
            }
            onStreamerLost = DiscoveredStreamerRemover(this@WellaRia)
            startBrowsing()
        }
    }

    /** Stop browsing for streamers. */
    fun stopStreamerBrowsing() {
        boosterDiscovery?.stopBrowsing()
    }

    // MARK: - Join / Leave Streamer (Booster)

    /**
     * Join a streamer as a booster. Connects the control channel and waits up to 5s
     * for the streamer to accept.
     *
     * @param streamer The streamer to join.
     * @return true when the join was accepted and [streamerSessionId] / [streamerBoosterToken]
     *   are set; false on timeout. **Only proceed to connect() when this is true.**
     */
    suspend fun joinStreamer(streamer: StreamerInfo): Boolean {
        if (multiPhoneRole != MultiPhoneRole.BOOSTER) {
            Log.w(TAG, "joinStreamer requires booster mode")
            return false
        }

        // Booster uses a fresh device ID per join.
        boosterPhoneId = UUID.randomUUID().toString()
        streamerSessionId = null
        streamerBoosterToken = null

        val phoneIdShort = boosterPhoneId!!.take(8)
        Log.i(TAG, "[MultiPhone] joinStreamer: phoneId=${phoneIdShort}..., streamer=${streamer.name} at ${streamer.host}:${streamer.controlPort}")

        // Init responsibility filter (upload-all initially)
        if (responsibilityFilter == null) {
            responsibilityFilter = ResponsibilityFilter().apply {
                updateResponsibility(ResponsibilitySet(
                    modulus = 100,
                    rangeStart = 0,
                    rangeEnd = 99,
                    iframeDuplicate = true,
                    effectiveSeq = 0L
                ))
            }
            Log.i(TAG, "[MultiPhone] ResponsibilityFilter initialized with upload-all default (0..99/100)")
        }

        // Create/reuse control channel
        val channel = wifiControlChannel ?: WiFiControlChannel()
        Log.d(TAG, "[MultiPhone] joinStreamer: controlChannel=${if (wifiControlChannel != null) "reused" else "new"}")

        // Wire responsibility updates
        channel.onResponsibilityUpdate = JoinResponsibilityUpdateHandler(this)

        val joinDeferred = CompletableDeferred<Boolean>()
        channel.onJoinAccept = JoinAcceptHandler(this, joinDeferred)

        wifiControlChannel = channel
        val phoneId = boosterPhoneId!!
        Log.i(
            TAG,
            "[MultiPhone] joinStreamer: connecting control channel to ${streamer.host}:${streamer.controlPort} (async WiFi bind)"
        )

        // Send the join request once the control channel is connected
        channel.connect(context, streamer.host, streamer.controlPort, JoinRequestSender(channel, phoneId, streamer))

        // Wait for JOIN_ACCEPT from the streamer (or timeout after 5s).
        val accepted = withTimeoutOrNull(5000) { joinDeferred.await() } ?: false
        if (!accepted) {
            Log.w(TAG, "[MultiPhone] joinStreamer: JOIN_ACCEPT timeout after 5s — do not connect(); streamer session ID unavailable")
            wifiControlChannel?.stop()
            wifiControlChannel = null
            streamerSessionId = null
            streamerBoosterToken = null
            boosterPhoneId = null
            _connectedStreamer.value = null
            return false
        }
        _connectedStreamer.value = streamer
        Log.i(
            TAG,
            "[MultiPhone] joinStreamer: accepted by ${streamer.name}, using streamer session ${WellaRiaCore.formatSessionId(streamerSessionId!!)}"
        )
        return true
    }

    /** Leave the currently connected streamer. */
    fun leaveStreamer() {
        if (multiPhoneRole != MultiPhoneRole.BOOSTER) return
        wifiControlChannel?.stop()
        _connectedStreamer.value = null
        Log.i(TAG, "[MultiPhone] Left streamer")
    }

    /** Remove a booster from the group (streamer only). */
    fun removeBooster(id: String) {
        groupBrain?.removeBooster(id)
        val current = _boosters.value.toMutableList()
        current.removeAll { it.id == id }
        _boosters.value = current
    }

    // MARK: - Multi-Phone Internal — Component Lifecycle

    /**
     * Start streamer-side multi-phone components: GroupBrain, WiFiMulticaster,
     * WiFiControlChannel, and booster discovery. Called from connect() when role=STREAMER.
     */
    private fun startStreamerComponents(session: BondSession) {
        val streamerId = UUID.randomUUID().toString()
        val brain = GroupBrain(streamerId)

        // Wire GroupBrain callbacks
        brain.onResponsibilityUpdate = ResponsibilityUpdateSender(this)
        brain.onAbrTargetChange = { targetBps ->
            // Brain targets are in kbps already (GroupBrain.abrTargetKbps)
            val targetKbps = targetBps
            _targetBitrateKbps.value = targetKbps
            _recommendedBitrateKbps.value = targetKbps
            onRecommendedBitrateChange?.invoke(targetKbps)
        }
        brain.onBoosterDropped = { boosterId ->
            Log.w(TAG, "[GroupBrain] Booster ${boosterId.take(8)} dropped due to timeout")
        }

        groupBrain = brain

        // Start multicaster (send mode)
        val multicaster = WiFiMulticaster(context)
        multicaster.onTransportModeChanged = StreamerTransportModeLogger
        multicaster.startSending()
        wifiMulticaster = multicaster

        // Start control channel
        val channel = WiFiControlChannel()
        channel.startListening(context)
        channel.onJoinRequest = BoosterJoinHandler(brain, this, session, multicaster, channel)
        channel.onHealthReport = BoosterHealthReportHandler(this)
        channel.onLeave = BoosterLeaveHandler(this)
        wifiControlChannel = channel

        // Start booster discovery
        startBoosterDiscovery()

        // Start GroupBrain tick timer (200ms interval)
        val timer = Timer()
        timer.scheduleAtFixedRate(GroupStatsTask(this), 200, 200)
        groupBrainTimer = timer

        Log.i(TAG, "[MultiPhone] Streamer components started")
    }

    /**
     * Start booster-side multi-phone components: multicast receiver, control channel
     * (reused from joinStreamer() when present) and health timer.
     * Called from connect() when role=BOOSTER.
     */
    private fun startBoosterComponents() {
        Log.i(TAG, "[MultiPhone] Starting booster components (server connected)")

        // Start multicast receiver
        val multicaster = WiFiMulticaster(context)
        multicaster.onPacketReceived = { data, length ->
            handleBoosterReceivedPacket(data, length)
        }
        multicaster.onTransportModeChanged = BoosterTransportModeLogger
        // Bind to the streamer host when known
        multicaster.startReceiving(streamerHost = _connectedStreamer.value?.host)
        wifiMulticaster = multicaster
        Log.i(TAG, "[MultiPhone] Multicast receiver started on 239.79.66.1:28100")

        // Init responsibility filter if needed
        if (responsibilityFilter == null) {
            responsibilityFilter = ResponsibilityFilter()
        }

        // Reuse control channel from joinStreamer() if possible.
        if (wifiControlChannel == null) {
            Log.d(TAG, "[MultiPhone] No existing control channel — creating new one")
            val channel = WiFiControlChannel()
            channel.onResponsibilityUpdate = BoosterResponsibilityUpdateHandler(this)
            wifiControlChannel = channel
        } else {
            Log.d(TAG, "[MultiPhone] Reusing control channel from joinStreamer()")
        }

        // Start health reporting timer (500ms interval)
        startBoosterHealthTimer()

        Log.i(TAG, "[MultiPhone] Booster components started — multicaster active, ready for packets")
    }

    private fun startBoosterHealthTimer() {
        val phoneId = boosterPhoneId ?: return
        val timer = Timer()
        timer.scheduleAtFixedRate(BoosterHealthReportTask(this, phoneId), 500, 500)
        boosterHealthTimer = timer
        Log.i(TAG, "[MultiPhone] Booster health report timer started (500ms interval)")
    }

    private fun stopMultiPhoneComponents() {
        groupBrainTimer?.cancel()
        groupBrainTimer = null
        boosterHealthTimer?.cancel()
        boosterHealthTimer = null
        boosterPhoneId = null
        streamerSessionId = null
        streamerBoosterToken = null
        groupBrain = null

        wifiMulticaster?.stop()
        wifiMulticaster = null

        wifiControlChannel?.stop()
        wifiControlChannel = null

        responsibilityFilter?.reset()
        responsibilityFilter = null

        boosterDiscovery?.stop()
        boosterDiscovery = null

        _boosters.value = emptyList()
        _groupStats.value = null
        _connectedStreamer.value = null
        _discoveredStreamers.value = emptyList()
    }

    /** Battery level in percent, or 100 when it can't be read. */
    internal fun getBatteryPercent(): Int {
        var percent = 100
        try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            if (bm != null) {
                percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }
        } catch (e: Exception) {}
        return percent
    }

    /** Handle a packet received via multicast on booster side.
     *  Wire format: 8-byte sequence number (BE) + payload.
     *  Packets this booster is responsible for are relayed with their sequence number. */
    internal fun handleBoosterReceivedPacket(data: ByteArray, length: Int) {
        if (length < 9) return  // need seq (8) + at least 1 byte payload

        // Extract sequence number (8 bytes BE at offset 0)
        val seq = ByteBuffer.wrap(data, 0, 8).order(ByteOrder.BIG_ENDIAN).getLong()
        val payload = data.copyOfRange(8, length)

        // Responsibility filtering
        val filter = responsibilityFilter
        if (filter == null) {
            boosterPacketLogCounter++
            if (boosterPacketLogCounter <= 3 || boosterPacketLogCounter % 500 == 0L) {
                Log.w(TAG, "[MultiPhone] Booster: responsibilityFilter is null — dropping packet (total dropped=$boosterPacketLogCounter)")
            }
            return
        }
        val shouldUpload = filter.shouldUpload(seq, isKeyframe = false)
        if (!shouldUpload) {
            // Log the first packets, then one every 1000
            if (filter.packetsReceived <= 3 || filter.packetsReceived % 1000 == 0L) {
                Log.d(TAG, "[MultiPhone] Booster: filtered pkt seq=$seq (recv=${filter.packetsReceived}, upload=${filter.packetsUploaded}, drop=${filter.packetsFiltered})")
            }
            return
        }
        // Log the first packets, then one every 1000
        if (filter.packetsUploaded <= 3 || filter.packetsUploaded % 1000 == 0L) {
            Log.d(TAG, "[MultiPhone] Booster: uploading pkt seq=$seq (total uploaded=${filter.packetsUploaded})")
        }

        // Relay payload with its sequence number
        try {
            session?.sendRelay(payload, seq)
        } catch (_: Exception) {
        }
    }
}
