/*
 * Wraps the bonding SDK in one process-wide manager that configures it, connects by one of three
 * routes (a fixed host, the nearest server, or a region pin with a freshly minted token) and
 * republishes its state as StateFlows plus optional callbacks. Every connect path follows the same
 * order: store settings in the shared configuration fields, push them to the SDK, install the ABR
 * handlers, reset local counters, mark CONNECTING, then finish at CONNECTED or go through
 * handleConnectionError to ERROR. SDK handlers registered once in init mirror connection state and
 * multi-phone events into the flows. Media feedback passes through handleMediaFeedback, which
 * throttles changes before applyBitrate publishes them. getStats polls the SDK and turns its
 * running byte and NACK counters into per-second bitrates and cumulative totals, so how often it
 * is called shapes those figures.
 */
package com.evdavio.wellaria

import android.content.Context
import app.logging.FileLogger
import com.wellaria.sdk.BondError
import com.wellaria.sdk.BondSession
import com.wellaria.sdk.BondState
import com.wellaria.sdk.BondStats
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.BoosterInfo
import com.wellaria.sdk.GroupStats
import com.wellaria.sdk.MediaFeedback
import com.wellaria.sdk.WellaRia
import com.wellaria.sdk.StreamerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * High-level manager for WellaRia bonding.
 */
class WellaRiaManager private constructor(
    private val context: Context
) {
    /**
     * Holds the single shared manager; both getInstance variants read the same field.
     */
    companion object {
        private const val TAG = "WellaRiaManager"

        /**
         * Volatile so that the unlocked first null check in getInstance sees an instance another
         * thread has just published.
         */
        @Volatile
        private var instance: WellaRiaManager? = null

        /**
         * Get singleton instance - requires context on first call
         */
        fun getInstance(context: Context): WellaRiaManager {
            // Double-checked locking: the fast path skips the lock once an instance exists. The
            // application context is stored instead of the caller's context, so an Activity passed
            // here is not held for the life of the process.
            return instance ?: synchronized(this) {
                // Second check inside the lock stops two threads that both saw null from each
                // building a manager.
                instance ?: WellaRiaManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Get singleton instance - throws if not initialized
         */
        fun getInstance(): WellaRiaManager {
            // Never creates an instance; it throws until getInstance(context) has run at least
            // once in the process.
            return instance
                ?: throw IllegalStateException("WellaRiaManager not initialized. Call getInstance(context) first from Application.onCreate()")
        }

        /**
         * Check if WellaRiaManager has been initialized
         */
        fun isInitialized(): Boolean = instance != null
    }

    // SDK instance
    internal val wellaria: WellaRia
        get() = WellaRia.getInstance(context)

    // State
    private val _status = MutableStateFlow(WellaRiaStatus.DISCONNECTED)
    /**
     * Written by the connect methods, handleConnectionError, disconnect and the SDK state handler,
     * so its value can come from the SDK's callback as well as from the caller's own calls.
     */
    val status: StateFlow<WellaRiaStatus> = _status.asStateFlow()

    /**
     * setRole reads this to refuse role changes while connected; the connect paths and the SDK
     * state handler keep it in step with status.
     */
    internal val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Cleared to null at the start of every connect attempt and filled by handleConnectionError;
     * disconnect leaves it as it was.
     */
    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // Server ABR recommendation
    private val _recommendedBitrateKbps = MutableStateFlow(4000)
    /**
     * Starts at 4000 before any feedback arrives. It is written both by applyBitrate, which is
     * throttled, and directly by the SDK's onRecommendedBitrateChange handler, which is not.
     */
    val recommendedBitrateKbps: StateFlow<Int> = _recommendedBitrateKbps.asStateFlow()

    // Target bitrate
    private val _targetBitrateKbps = MutableStateFlow(4000)
    val targetBitrateKbps: StateFlow<Int> = _targetBitrateKbps.asStateFlow()

    // WiFi path bytes from SDK
    private val _wifiPath = MutableStateFlow(WellaRiaPathInfo.EMPTY)
    /**
     * EMPTY until the first getStats call; after that updateBitrates rebuilds it on every call.
     */
    val wifiPath: StateFlow<WellaRiaPathInfo> = _wifiPath.asStateFlow()

    // Cellular path bytes from SDK
    private val _cellularPath = MutableStateFlow(WellaRiaPathInfo.EMPTY)
    /**
     * Same life cycle as wifiPath, rebuilt from the cellular counters on every getStats call.
     */
    val cellularPath: StateFlow<WellaRiaPathInfo> = _cellularPath.asStateFlow()

    // Which device role is active (null = single-device mode)
    private val _multiPhoneRole = MutableStateFlow<MultiPhoneRole?>(null)
    /**
     * null means single-device mode. setRole writes it and shutdown clears it; disconnect reads it
     * to choose which discovery to stop but leaves it set.
     */
    val multiPhoneRole: StateFlow<MultiPhoneRole?> = _multiPhoneRole.asStateFlow()

    // Multi-phone SDK state
    private val _boosters = MutableStateFlow<List<BoosterInfo>>(emptyList())
    /**
     * On each join, leave or health event the whole list is replaced with the SDK's current list
     * rather than patched with the one booster the event carries.
     */
    val boosters: StateFlow<List<BoosterInfo>> = _boosters.asStateFlow()

    /**
     * When non-null, getStats reports the group's total uplink as bandwidth instead of the local
     * path bitrates.
     */
    private val _groupStats = MutableStateFlow<GroupStats?>(null)
    val groupStats: StateFlow<GroupStats?> = _groupStats.asStateFlow()

    /**
     * Copied from the SDK each time a streamer is found and emptied by disconnect.
     */
    private val _discoveredStreamers = MutableStateFlow<List<StreamerInfo>>(emptyList())
    val discoveredStreamers: StateFlow<List<StreamerInfo>> = _discoveredStreamers.asStateFlow()

    /**
     * Set by joinStreamer when the join is accepted, cleared on rejection, and also refreshed from
     * the SDK on every streamer-found event.
     */
    private val _connectedStreamer = MutableStateFlow<StreamerInfo?>(null)
    val connectedStreamer: StateFlow<StreamerInfo?> = _connectedStreamer.asStateFlow()

    /** How the current connection was established. */
    enum class ConnectMode { LEGACY, REGION_PIN }

    // Configuration
    private var serverHost: String = ""
    /**
     * Overwritten by configureFull and connect(host), and after a nearest or region-pin connect by
     * whatever host and port the SDK reports.
     */
    private var serverPort: Int = 28000
    /**
     * Holds the caller's key in legacy mode; after a region-pin connect it holds the minted token
     * instead, and connect(host) hands that token to the SDK.
     */
    private var apiKey: String = ""
    /**
     * Read only by handleMediaFeedback; when false, feedback still reaches onMediaFeedbackReceived
     * but no bitrate is applied through that path.
     */
    private var useServerABR: Boolean = true
    /**
     * Becomes REGION_PIN only in connectInRegion; configure, configureFull and
     * connectToNearest(apiKey) set it back to LEGACY, which turns off re-minting in connect(host).
     */
    private var lastConnectMode: ConnectMode = ConnectMode.LEGACY
    /** Pinned-region connect cache (used to re-mint the JWT in connect(host)). */
    private var customerApiKey: String = ""
    /**
     * With lastDeviceId below, the region and device id of the last connectInRegion call, reused
     * when connect(host) mints a new token.
     */
    private var lastRegion: String? = null
    private var lastDeviceId: String? = null

    // Hybrid uplink configuration
    var arqWindowMs: Int = 3500          // ARQ healing window in ms
    /**
     * These tuning values, like arqWindowMs above, are read only when configureFull,
     * connect(host), connectInRegion or connectToNearestInternal hands settings to the SDK, so a
     * change takes effect on the next such call; the nearest-server route passes all of them
     * except arqWindowMs.
     */
    var maxBitrateKbps: Int = 0          // Manual bitrate cap
    var socketsPerPath: Int = 0          // Sockets per uplink path
    var groupsPerSocketBurst: Int = 4    // FEC groups per socket per burst
    var mergeBufferMs: Int = 0           // Merge buffer in ms
    var mtu: Int = 1500                  // Max Transmission Unit
    var apiPort: Int = 28080             // API port

    // Bonding mode configuration
    var bondingMode: BondingMode = BondingMode.TURBO
        set(value) {
            // The SDK is told only when the mode actually changes, so assigning the current mode
            // again makes no SDK call; the mode is also passed in every later configure or
            // connectToNearest call.
            if (field != value) {
                field = value
                // Apply to SDK
                wellaria.setBondingMode(value)
                FileLogger.info(TAG, "Bonding mode changed to ${value.displayName}")
            }
        }

    // Callbacks
    var onBitrateRecommendation: ((Int) -> Unit)? = null
    /**
     * Each callback fires after the matching flow has been updated. Those fired while connecting
     * run on a Dispatchers.IO thread, so a handler that touches UI has to switch threads itself.
     */
    var onMediaFeedbackReceived: ((MediaFeedback) -> Unit)? = null
    var onStatusChange: ((WellaRiaStatus) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onBoosterJoined: ((BoosterInfo) -> Unit)? = null
    var onBoosterLeft: ((BoosterInfo) -> Unit)? = null
    var onBoosterHealthChanged: ((BoosterInfo) -> Unit)? = null
    var onGroupStatsUpdate: ((GroupStats) -> Unit)? = null
    var onStreamerFound: ((StreamerInfo) -> Unit)? = null

    // Internal tracking
    private var lastAppliedBitrateKbps: Int = 0
    /**
     * With lastAppliedBitrateKbps this drives the throttle in handleMediaFeedback; an applied
     * value of 0 means nothing has been applied yet. resetStats leaves both untouched, so throttle
     * state carries over into the next connection.
     */
    private var lastBitrateApplyTime: Long = 0

    // SDK-provided cumulative/delta tracking
    private var cumulativeNacksReceived: Long = 0
    /**
     * These two totals grow only by non-negative deltas of the SDK's counters, so they keep
     * counting when the SDK restarts its own counters.
     */
    private var cumulativePacketsRetransmitted: Long = 0
    /**
     * The raw SDK readings from the previous getStats call, used as the base of the next delta.
     */
    private var lastSdkNacks: Long = 0
    private var lastSdkRetransmits: Long = 0

    // Bitrate calculation from bytes sent over time (NOT health score - that's for ABR)
    private var lastBitrateUpdateTime: Long = 0
    /**
     * Start of the current bitrate window: byte counts at the last update, with
     * lastBitrateUpdateTime 0 meaning no baseline has been taken yet.
     */
    private var lastWifiBytes: Long = 0
    private var lastCellBytes: Long = 0
    /**
     * Results of the last completed window; they keep their value between updates.
     */
    private var currentWifiBitrateKbps: Int = 0
    private var currentCellBitrateKbps: Int = 0

    /**
     * The state and multi-phone handlers are registered once here, while the ABR handlers are
     * installed again on every configure or connect path.
     */
    init {
        setupSDKObservers()
        setupMultiPhoneCallbacks()
    }

    /**
     * Counts packets sent through a session so that sendMediaData logs only every hundredth one.
     */
    private var mediaDataSentCount: Long = 0
    private var mediaDataLogInterval: Long = 100  // Log volume every N packets

    /**
     * Pre-configure the API key and ARQ window; the server is chosen later by connectToNearest().
     */
    fun configure(apiKey: String, arqWindowMs: Int = 3500) {
        // Masking example: a 20-character key logs its first four and last four characters around
        // "..."; keys of 1 to 8 characters log "***" and a blank key logs "(empty)".
        val maskedKey = if (apiKey.length > 8) "${apiKey.take(4)}...${apiKey.takeLast(4)}" else if (apiKey.isBlank()) "(empty)" else "***"
        FileLogger.info(TAG, "Pre-configuring: apiKey=$maskedKey, ARQ window=${arqWindowMs}ms (server TBD)")
        // Only stores values; nothing reaches the SDK until a connect method runs.
        this.apiKey = apiKey
        this.arqWindowMs = arqWindowMs
        // Legacy mode: API-key-only configuration.
        lastConnectMode = ConnectMode.LEGACY
    }

    // ==================== Connection API ====================

    fun configureFull(
        serverHost: String,
        serverPort: Int = 28000,
        apiKey: String,
        arqWindowMs: Int = 3500,
        maxBitrateKbps: Int = 0,
        useServerABR: Boolean = true
    ) {
        // Stores every setting, pushes them to the SDK at once and installs the ABR handlers, but
        // does not connect; a later connect() uses this configuration.
        FileLogger.info(TAG, "Configuring: server=$serverHost:$serverPort, ARQ=${arqWindowMs}ms, max=${maxBitrateKbps}kbps")
        this.serverHost = serverHost
        this.serverPort = serverPort
        this.apiKey = apiKey
        this.arqWindowMs = arqWindowMs
        this.useServerABR = useServerABR
        this.maxBitrateKbps = maxBitrateKbps
        // Legacy mode: connect(host) will not re-mint a region token.
        lastConnectMode = ConnectMode.LEGACY

        // Configure SDK with hybrid uplink support
        wellaria.configure(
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
            apiPort = apiPort
        )

        // Setup ABR callbacks
        setupABRCallbacks()
    }

    /**
     * Configure custom egress destination
     */
    suspend fun configureEgress(
        type: WellaRiaEgressType,
        host: String,
        port: Int,
        streamId: String,
        latencyMs: Int,
        reorderBufferMs: Int = 3000,
        transcode: Boolean = false,
        srtPassphrase: String? = null
    ) = withContext(Dispatchers.IO) {
        // Runs configureEgressBlock on Dispatchers.IO so that the calling thread, such as the main
        // thread, is not held while it works; the arguments are passed through in order.
        configureEgressBlock(
            type,
            host,
            port,
            streamId,
            latencyMs,
            reorderBufferMs,
            transcode,
            srtPassphrase
        )
    }

    /**
     * Connect using a region pin: mints a connect token for the region, configures the SDK
     * with the returned host, port and token, and connects.
     */
    suspend fun connectInRegion(
        region: String,
        apiKey: String,
        deviceId: String? = null,
        useServerABR: Boolean = true
    ): BondSession = withContext(Dispatchers.IO) {
        // Cached so connect(host) can re-mint a token for this region.
        customerApiKey = apiKey
        // These cached values let a later connect(host) mint a new token for the same region and
        // device.
        lastConnectMode = ConnectMode.REGION_PIN
        lastRegion = region
        lastDeviceId = deviceId
        // The qualifier is needed because the parameter of the same name shadows the field.
        this@WellaRiaManager.useServerABR = useServerABR

        FileLogger.info(TAG, "Connecting via /v1/bonding/connect-token (region=$region)...")
        // Status changes before any network call, so observers see CONNECTING during both the
        // token mint and the connect.
        _status.value = WellaRiaStatus.CONNECTING
        _lastError.value = null
        onStatusChange?.invoke(WellaRiaStatus.CONNECTING)

        // The ABR handlers are installed and the counters zeroed before connecting, so the first
        // getStats deltas and the first feedback of the new session start from clean state.
        setupABRCallbacks()
        resetStats()

        // A failure in the mint, the configure or the connect goes through handleConnectionError,
        // which publishes ERROR, and is then rethrown to the caller.
        try {
            // Mints a JWT for this region's landing server.
            val response = wellaria.mintConnectToken(
                region = region,
                apiKey = apiKey,
                deviceId = deviceId,
            )
            FileLogger.info(TAG, "  region=${response.regionId} server=${response.serverName} host=${response.host}:${response.port}")

            // Wire up the SDK with the minted JWT and landing server.
            wellaria.configure(
                serverHost = response.host,
                serverPort = response.port,
                apiKey = response.token,
                bondingMode = bondingMode,
                arqWindowMs = arqWindowMs,
                maxBitrateKbps = maxBitrateKbps,
                socketsPerPath = socketsPerPath,
                groupsPerSocketBurst = groupsPerSocketBurst,
                mergeBufferMs = mergeBufferMs,
                mtu = mtu,
                apiPort = apiPort,
            )

            // Host and port are read back from the SDK after connecting, so the stored address is
            // what the SDK actually uses rather than the mint response's values.
            val session = wellaria.connect()
            this@WellaRiaManager.serverHost = wellaria.getServerHost()
            this@WellaRiaManager.serverPort = wellaria.getServerPort()
            // Keep the minted token as the current API key.
            this@WellaRiaManager.apiKey = response.token

            // The SDK state handler may also set these on its own CONNECTED event; both writes
            // give the same values.
            _isConnected.value = true
            _status.value = WellaRiaStatus.CONNECTED
            _lastError.value = null
            onStatusChange?.invoke(WellaRiaStatus.CONNECTED)

            FileLogger.info(TAG, "Connected via region pin (${response.regionId}/${response.serverName}) host=$serverHost:$serverPort")
            session

        } catch (e: Exception) {
            // The same exception is rethrown after the flows and callbacks have been updated.
            handleConnectionError(e)
            throw e
        }
    }

    /**
     * Connect to the configured server
     */
    suspend fun connect(): BondSession = withContext(Dispatchers.IO) {
        // Connects with whatever the SDK was last configured with; the host in this log is the
        // manager's copy, which is empty if only configure(apiKey) has run.
        FileLogger.info(TAG, "Connecting to WellaRia server $serverHost:$serverPort...")
        // The VPN check only logs here; the user-facing VPN text comes from handleConnectionError
        // when the error mentions EPERM.
        if (NetworkRegistry.isVpnActive()) {
            FileLogger.warn(TAG, "VPN detected — socket binding will likely fail (EPERM)")
        }
        // Zeroes the bitrate window and NACK totals so that the previous session's counters do not
        // feed the first deltas of this one.
        resetStats()
        _status.value = WellaRiaStatus.CONNECTING
        _lastError.value = null
        onStatusChange?.invoke(WellaRiaStatus.CONNECTING)

        try {
            val session = wellaria.connect()

            _isConnected.value = true
            _status.value = WellaRiaStatus.CONNECTED
            _lastError.value = null
            onStatusChange?.invoke(WellaRiaStatus.CONNECTED)

            FileLogger.info(TAG, "Connected to WellaRia server!")
            session

        } catch (e: Exception) {
            handleConnectionError(e)
            throw e
        }
    }

    /**
     * Connect from manual host/port configuration
     */
    suspend fun connect(serverHost: String, serverPort: Int = 28000): Boolean {
        // The new host and port are stored before the re-mint, so they remain the stored target
        // even if connecting fails.
        this.serverHost = serverHost
        this.serverPort = serverPort

        // Region-pin connections re-mint a token for the pinned region first;
        // if that fails the cached token is reused.
        if (lastConnectMode == ConnectMode.REGION_PIN && customerApiKey.isNotBlank() && lastRegion != null) {
            try {
                // lastRegion is a mutable property, so the null check above cannot smart-cast it;
                // the !! relies on that check.
                val response = wellaria.mintConnectToken(
                    region = lastRegion!!,
                    apiKey = customerApiKey,
                    deviceId = lastDeviceId,
                )
                // The new token replaces apiKey, so the configure call below and any later
                // reconnect use it.
                this.apiKey = response.token
                FileLogger.info(TAG, "connect(host) — re-minted JWT for region=${response.regionId}")
            } catch (e: Exception) {
                FileLogger.warn(TAG, "connect(host) — re-mint failed (${e.message}); reusing cached JWT")
            }
        }

        // Configure SDK
        wellaria.configure(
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
            apiPort = apiPort
        )

        // Setup ABR callbacks
        setupABRCallbacks()

        // Only connect() is inside this try, and it has already published the error; an exception
        // from the configure call above still propagates to the caller.
        return try {
            connect()
            true
        } catch (e: Exception) {
            FileLogger.error(TAG, "Connection to $serverHost:$serverPort failed: ${e.message}")
            false
        }
    }

    /**
     * Connect to nearest WellaRia server
     */
    suspend fun connectToNearest(apiKey: String, useServerABR: Boolean = true): BondSession {
        // Stored so that a later connectToNearest() without arguments can reuse the key and ABR
        // choice.
        this.apiKey = apiKey
        this.useServerABR = useServerABR
        // Legacy mode: connect(host) will not re-mint a region token.
        lastConnectMode = ConnectMode.LEGACY

        // Setup ABR callbacks
        setupABRCallbacks()
        // Counters are reset here because connectToNearestInternal does not reset them itself.
        resetStats()

        // Returns the session; failures are published and then rethrown.
        return connectToNearestInternal(apiKey, useServerABR)
    }

    /**
     * Connect to nearest server - returns Boolean for UI
     */
    suspend fun connectToNearest(): Boolean {
        // A blank key throws instead of returning false; only failures during the connect itself
        // become false.
        if (apiKey.isBlank()) {
            throw IllegalArgumentException("API key not configured. Call configure(apiKey, ...) first.")
        }

        // Setup ABR callbacks
        setupABRCallbacks()
        resetStats()

        return try {
            connectToNearestInternal(apiKey, useServerABR)
            true
        } catch (e: Exception) {
            FileLogger.error(TAG, "Connection to nearest server failed: ${e.message}")
            false
        }
    }

    /**
     * Apply a recommended bitrate
     */
    private fun applyBitrate(bitrateKbps: Int) {
        // The only place that updates the flow, the throttle state and the callback together;
        // handleMediaFeedback calls it once it decides to apply a value.
        _recommendedBitrateKbps.value = bitrateKbps
        lastAppliedBitrateKbps = bitrateKbps
        lastBitrateApplyTime = System.currentTimeMillis()
        onBitrateRecommendation?.invoke(bitrateKbps)
    }

    /**
     * Connect to nearest server internal implementation
     */
    private suspend fun connectToNearestInternal(apiKey: String, useServerABR: Boolean): BondSession = withContext(Dispatchers.IO) {
        // Shared by both connectToNearest variants; they handle counter reset and ABR handlers
        // before calling it.
        FileLogger.info(TAG, "Connecting to nearest WellaRia server...")
        _status.value = WellaRiaStatus.CONNECTING
        _lastError.value = null
        onStatusChange?.invoke(WellaRiaStatus.CONNECTING)

        try {
            // The SDK chooses the server, so the manager's stored host and port are not used;
            // arqWindowMs is not passed on this route.
            val session = wellaria.connectToNearest(
                apiKey = apiKey,
                bondingMode = bondingMode,
                socketsPerPath = socketsPerPath,
                groupsPerSocketBurst = groupsPerSocketBurst,
                maxBitrateKbps = maxBitrateKbps,
                mergeBufferMs = mergeBufferMs,
                mtu = mtu,
                apiPort = apiPort
            )

            // Update our local config from SDK
            this@WellaRiaManager.serverHost = wellaria.getServerHost()
            // The chosen server is copied back so that getStats and later logs show the real
            // address.
            this@WellaRiaManager.serverPort = wellaria.getServerPort()

            _isConnected.value = true
            _status.value = WellaRiaStatus.CONNECTED
            _lastError.value = null
            onStatusChange?.invoke(WellaRiaStatus.CONNECTED)

            FileLogger.info(TAG, "Connected to nearest server: $serverHost:$serverPort")
            session

        } catch (e: Exception) {
            handleConnectionError(e)
            throw e
        }
    }

    /**
     * Turn an SDK error into a user-facing message
     */
    internal fun formatBondError(error: BondError): String = when (error) {
        is BondError.NotConfigured -> "Acme Link not configured"
        is BondError.NotConnected -> "Not connected to server"
        is BondError.ConnectionFailed -> {
            // Example: "HTTP 401" or "Unauthorized access" gives the invalid-key text. "timeout"
            // is matched case-sensitively, so a message containing only "Timeout" falls through to
            // the generic "Connection failed" text.
            val message = error.message
            when {
                // The 401 check comes first, so a message containing both "401" and "timeout" is
                // reported as an authentication failure.
                message.contains("401") || message.lowercase().contains("unauthorized") ->
                    "Invalid API key - authentication failed"
                message.contains("timeout") -> "Connection timeout - server unreachable"
                else -> "Connection failed: $message"
            }
        }
        is BondError.AuthenticationFailed -> "Invalid API key - authentication failed"
        is BondError.SessionExpired -> "Session expired - please reconnect"
        is BondError.SendFailed -> "Failed to send data"
        is BondError.Timeout -> "Connection timeout"
        is BondError.InvalidConfiguration -> "Invalid configuration"
        is BondError.NoServersAvailable -> "No servers available"
        is BondError.ServerDiscoveryFailed -> "Server discovery failed: ${error.message}"
        is BondError.NetworkTestError -> "Network test error: ${error.message}"
        is BondError.RegionUnavailable ->
            "Region ${error.region} has no healthy bonding capacity. Try Auto or pick a different region."
        is BondError.ConnectTokenFailed -> "Could not authenticate with bonding service: ${error.message}"
        else -> error.message ?: "Unknown error"
    }

    /**
     * Publish a connection failure to state, callbacks and log
     */
    private fun handleConnectionError(e: Exception) {
        // Exceptions other than BondError use their own message, or "Unknown error" when that is
        // null.
        val message = if (e is BondError) formatBondError(e) else e.message ?: "Unknown error"
        // The VPN case is checked first and needs both an active VPN and "EPERM" in the message;
        // the handshake match ignores case. Anything else is shown unchanged.
        val userMessage = when {
            NetworkRegistry.isVpnActive() && message.contains("EPERM") ->
                "A VPN is active on this device and is blocking network access. Disable your VPN or add Acme Cast to its bypass/split-tunnel list, then try again."
            message.contains("handshake", ignoreCase = true) ->
                "Server rejected the connection — please verify your API key is correct."
            else -> message
        }
        // Flows are updated before the callbacks run; the log keeps the raw message while users
        // get the rewritten one.
        _isConnected.value = false
        _status.value = WellaRiaStatus.ERROR
        _lastError.value = userMessage
        onStatusChange?.invoke(WellaRiaStatus.ERROR)
        onError?.invoke(userMessage)
        FileLogger.error(TAG, "Connection failed: $message")
    }

    // ==================== Egress API ====================

    suspend fun getEgressStatus() = withContext(Dispatchers.IO) {
        // Moved to Dispatchers.IO so the SDK query does not run on the caller's thread.
        wellaria.getEgressStatus()
    }

    fun stopEgress() {
        try {
            // runBlocking holds the calling thread until the SDK's suspending stop returns; any
            // error is only logged.
            runBlocking {
                wellaria.stopEgress()
            }
            FileLogger.info(TAG, "Egress stopped")
        } catch (e: Exception) {
            FileLogger.error(TAG, "Error stopping egress: ${e.message}")
        }
    }

    /**
     * Run bandwidth probe to recommend optimal initial bitrate
     */
    suspend fun runBandwidthProbe(timeoutMs: Long = 3000L) = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO and returns whatever the SDK probe returns.
        wellaria.runBandwidthProbe(timeoutMs)
    }

    /**
     * Disconnect from the server
     */
    fun disconnect() {
        // Stops the discovery that matches the current role and clears every multi-phone flow
        // before the SDK disconnects; the role itself stays set.
        FileLogger.info(TAG, "Disconnecting from WellaRia server...")

        // Clean up multi-phone state
        when (_multiPhoneRole.value) {
            MultiPhoneRole.STREAMER -> stopBoosterDiscovery()
            MultiPhoneRole.BOOSTER -> stopStreamerBrowsing()
            null -> {}
        }
        _boosters.value = emptyList()
        _groupStats.value = null
        _discoveredStreamers.value = emptyList()
        _connectedStreamer.value = null

        // lastError is left unchanged, so the last failure text stays visible after disconnecting.
        wellaria.disconnect()
        _isConnected.value = false
        _status.value = WellaRiaStatus.DISCONNECTED
        onStatusChange?.invoke(WellaRiaStatus.DISCONNECTED)
    }

    // ==================== Status API ====================

    /**
     * Get combined bond statistics for UI display.
     */
    fun getStats(): WellaRiaStats {
        // getStats is not a pure read: each call advances the bitrate window, rebuilds the path
        // flows and adds to the NACK and retransmit totals. A path the SDK reports as null gets no
        // channel entry.
        val sdkStats = wellaria.stats.value
        val sdkWifiPath = wellaria.wifiPath.value
        val sdkCellPath = wellaria.cellularPath.value

        // Calculate per-path packet distribution from bytes sent
        val wifiBytesSent = sdkStats.wifiBytesSent
        val cellBytesSent = sdkStats.cellularBytesSent
        val totalBytes = wifiBytesSent + cellBytesSent
        // Example: 3,000,000 WiFi bytes and 1,000,000 cellular bytes give 75.0 and 25.0; with no
        // bytes sent both are 0.0 instead of dividing by zero. The shares are by bytes, not
        // packets.
        val wifiPercent = if (totalBytes > 0) (wifiBytesSent.toDouble() / totalBytes) * 100 else 0.0
        val cellPercent = if (totalBytes > 0) (cellBytesSent.toDouble() / totalBytes) * 100 else 0.0

        // Calculate per-path bitrate from bytes over time (NOT health score - that's for ABR only)
        updateBitrates(wifiBytesSent, cellBytesSent)

        // Holds zero, one or two channels depending on which SDK paths exist.
        val channels = mutableListOf<WellaRiaChannel>()

        // WiFi channel - use smoothedRtt and healthScore from SDK stats
        if (sdkWifiPath != null) {
            // rttMs and lossPercent come from the path snapshot, while the smoothed values and
            // health score come from the stats snapshot.
            channels.add(
                WellaRiaChannel(
                    name = "WiFi",
                    type = "wifi",
                    isActive = sdkWifiPath.isActive,
                    rttMs = sdkWifiPath.rttMs.toInt(),
                    lossPercent = sdkWifiPath.lossPercent.toDouble(),
                    txBytes = wifiBytesSent,
                    rxBytes = sdkStats.wifiBytesReceived,
                    healthScore = sdkStats.wifiHealthScore,
                    smoothedRttMs = sdkStats.wifiRttMs,
                    smoothedLossRate = sdkStats.wifiLossRate,
                    bitrateKbps = currentWifiBitrateKbps
                )
            )
        }

        // Cellular channel - use smoothedRtt and healthScore from SDK stats
        if (sdkCellPath != null) {
            channels.add(
                WellaRiaChannel(
                    name = "Cellular",
                    type = "cellular",
                    isActive = sdkCellPath.isActive,
                    rttMs = sdkCellPath.rttMs.toInt(),
                    lossPercent = sdkCellPath.lossPercent.toDouble(),
                    txBytes = cellBytesSent,
                    rxBytes = sdkStats.cellularBytesReceived,
                    healthScore = sdkStats.cellHealthScore,
                    smoothedRttMs = sdkStats.cellRttMs,
                    smoothedLossRate = sdkStats.cellLossRate,
                    bitrateKbps = currentCellBitrateKbps
                )
            )
        }

        // Accumulate SDK NACK/retransmit deltas; a lower SDK value means the SDK reset its counters
        val currentSdkNacks = sdkStats.nacksReceived
        val currentSdkRetransmits = sdkStats.packetsRetransmitted

        // Only add non-negative deltas
        if (currentSdkNacks >= lastSdkNacks) {
            // Example: last reading 40, current 55 adds 15. If the SDK restarts its counter and
            // reports 3, nothing is added this time but 3 becomes the new base, so a later reading
            // of 10 adds 7.
            cumulativeNacksReceived += (currentSdkNacks - lastSdkNacks)
        }
        if (currentSdkRetransmits >= lastSdkRetransmits) {
            cumulativePacketsRetransmitted += (currentSdkRetransmits - lastSdkRetransmits)
        }

        // Update last values for next delta calculation
        lastSdkNacks = currentSdkNacks
        // The base is updated even when the delta was negative, which is what lets counting resume
        // after an SDK reset.
        lastSdkRetransmits = currentSdkRetransmits

        // Bandwidth in bytes/s: group uplink when multi-phone stats exist, else local path bitrates
        val localBandwidth = (currentWifiBitrateKbps + currentCellBitrateKbps) * 1000L / 8
        val currentGroupStats = _groupStats.value
        val bandwidth = if (currentGroupStats != null) currentGroupStats.totalUplinkKbps * 1000L / 8 else localBandwidth

        // Several fields repeat others: bytesSent equals totalBytesSent, rtt equals measuredRttMs,
        // and arqRetransmits is the cumulative retransmit count converted to Int. Booster fields
        // are 0 without group stats.
        return WellaRiaStats(
            status = _status.value,
            serverAddress = "$serverHost:$serverPort",
            channels = channels,
            totalBytesSent = sdkStats.bytesSent,
            totalBytesReceived = sdkStats.bytesReceived,
            measuredRttMs = sdkStats.measuredRttMs,
            nacksReceived = cumulativeNacksReceived, // Cumulative from SDK deltas
            packetsRetransmitted = cumulativePacketsRetransmitted, // Cumulative from SDK deltas
            arqBufferSize = sdkStats.arqBufferSize,
            wifiPacketPercent = wifiPercent,
            cellularPacketPercent = cellPercent,
            wifiBitrateKbps = currentWifiBitrateKbps,
            cellularBitrateKbps = currentCellBitrateKbps,
            bytesSent = sdkStats.bytesSent,
            packetsLost = sdkStats.serverPacketsLost,
            rtt = sdkStats.measuredRttMs,
            arqRetransmits = cumulativePacketsRetransmitted.toInt(),
            bandwidth = bandwidth,
            wifiPendingSends = sdkStats.wifiPendingSends,
            cellPendingSends = sdkStats.cellPendingSends,
            wifiAvgSendLatencyMs = sdkStats.wifiAvgSendLatencyMs,
            cellAvgSendLatencyMs = sdkStats.cellAvgSendLatencyMs,
            wifiBufferbloatMs = sdkStats.wifiBufferbloatMs,
            cellBufferbloatMs = sdkStats.cellBufferbloatMs,
            backpressureEvents = sdkStats.backpressureEvents,
            pacingQueueOverflows = sdkStats.pacingQueueOverflows,
            boosterCount = currentGroupStats?.boosterCount ?: 0,
            aggregateCapacityKbps = currentGroupStats?.aggregateCapacityKbps ?: 0,
            abrTargetKbps = currentGroupStats?.abrTargetKbps ?: 0
        )
    }

    /**
     * Raw SDK stats of the current session, or empty stats without one
     */
    fun getRawStats(): BondStats = wellaria.session?.stats ?: BondStats.EMPTY

    /**
     * Global SDK stats
     */
    fun getGlobalBondStats(): BondStats = wellaria.stats.value

    /**
     * Responsibility filter counters, or null if the SDK has no filter
     */
    fun getResponsibilityFilterStats(): ResponsibilityFilterStats? {
        // Copies the three counters at the moment of the call; later changes in the filter are not
        // reflected.
        val filter = wellaria.responsibilityFilter ?: return null
        return ResponsibilityFilterStats(filter.packetsReceived, filter.packetsUploaded, filter.packetsFiltered)
    }

    /**
     * Bitrate the SDK suggests for the video encoder
     */
    fun getSuggestedVideoBitrateKbps(): Int = wellaria.targetBitrateKbps.value

    /**
     * Get the WiFi transport mode: "Multicast" or "Unicast", or null if there is no multicaster
     */
    fun getTransportMode(): String? {
        // null when the SDK has no WiFi multicaster.
        val multicaster = wellaria.wifiMulticaster ?: return null
        return if (multicaster.isMulticast()) "Multicast" else "Unicast"
    }

    /**
     * Get connection quality (0-1)
     */
    fun getConnectionQuality(): Double {
        // Example: loss rates 0.1 and 0.3 average to 0.2, health scores 0.9 and 0.7 average to
        // 0.8, giving 0.8 * 0.8 = 0.64. Both paths count equally whether or not they are active,
        // and the result is clamped to the range 0 to 1.
        if (!_isConnected.value) return 0.0
        val sdkStats = wellaria.stats.value
        val avgLoss = (sdkStats.cellLossRate + sdkStats.wifiLossRate) / 2
        val avgHealth = (sdkStats.cellHealthScore + sdkStats.wifiHealthScore) / 2
        return ((1 - avgLoss) * avgHealth).coerceIn(0.0, 1.0)
    }

    /**
     * Set network simulation for ABR testing
     * Simulate latency or packet loss per-path
     *
     * @param wifiLossPercent WiFi simulated packet loss (%)
     * @param wifiLatencyMs WiFi simulated latency (ms)
     * @param cellLossPercent Cellular simulated packet loss (%)
     * @param cellLatencyMs Cellular simulated latency (ms)
     */
    fun setNetworkSimulation(
        wifiLossPercent: Int = 0,
        wifiLatencyMs: Int = 0,
        cellLossPercent: Int = 0,
        cellLatencyMs: Int = 0
    ) {
        // Values go straight to the SDK with no range check here; calling with no arguments sets
        // every simulation value to 0.
        wellaria.wifiSimulatedLossPercent = wifiLossPercent
        wellaria.wifiSimulatedLatencyMs = wifiLatencyMs
        wellaria.cellSimulatedLossPercent = cellLossPercent
        wellaria.cellSimulatedLatencyMs = cellLatencyMs
        FileLogger.info(TAG, "Network simulation: WiFi loss=$wifiLossPercent% delay=${wifiLatencyMs}ms, Cell loss=$cellLossPercent% delay=${cellLatencyMs}ms")
    }

    /**
     * Minimum ABR bitrate
     */
    var minBitrateKbps: Int
        get() = wellaria.minBitrateKbps
        set(value) {
            // Nothing is stored locally; every read and write goes to the SDK.
            wellaria.minBitrateKbps = value
        }

    /**
     * Sets static SDK options, so it needs to run before a connect for them to apply. When a
     * discovery override is present, both server-list URLs are built from it by appending paths;
     * the mobile API URL has a separate override key. Returns true in every case.
     */
    fun initialize(): Boolean {
        FileLogger.info(TAG, "Initializing WellaRia SDK...")
        // Allow self-signed server certificates
        WellaRia.trustSelfSignedCerts = true
        // The SDK's server lists follow the app's discovery setting; its mobile API (connect tokens) has its own.
        ServerDiscoveryManager.discoveryOverride()?.let {
            WellaRia.serverDiscoveryURL = "$it/v1/servers"
            WellaRia.regionDiscoveryURL = "$it/v2/servers"
        }
        ServerDiscoveryManager.discoveryOverride("MOBILE_API_URL_OVERRIDE")?.let { WellaRia.mobileApiBaseURL = it }
        return true
    }

    // ==================== Multi-Phone SDK API ====================

    /**
     * Set the device role for multi-phone bonding.
     */
    fun setRole(role: MultiPhoneRole?) {
        // Refused while connected; it only logs and returns, with no exception and no change.
        if (_isConnected.value) {
            FileLogger.warn(TAG, "Cannot change role while connected")
            return
        }
        // A null role is passed as null, which means single-device mode.
        wellaria.setRole(role?.toSdk())
        _multiPhoneRole.value = role
        FileLogger.info(TAG, "Multi-phone role set to: ${role?.name ?: "single-device"}")
    }

    /**
     * Start advertising to boosters (STREAMER role).
     */
    fun startBoosterDiscovery() {
        // Without the STREAMER role this only logs and returns.
        if (_multiPhoneRole.value != MultiPhoneRole.STREAMER) {
            FileLogger.warn(TAG, "startBoosterDiscovery() requires STREAMER role, current=${_multiPhoneRole.value}")
            return
        }
        FileLogger.info(TAG, "Starting booster discovery (mDNS advertising as _wellaria._udp.)")
        wellaria.startBoosterDiscovery()
        FileLogger.info(TAG, "Booster discovery started — advertising on local WiFi for boosters to find")
    }

    /**
     * Stop booster discovery.
     */
    fun stopBoosterDiscovery() {
        // Stops without checking the role; disconnect calls it when the role is STREAMER.
        wellaria.stopBoosterDiscovery()
        FileLogger.info(TAG, "Booster discovery stopped")
    }

    /**
     * Start browsing for streamers via mDNS (BOOSTER role).
     */
    fun startStreamerBrowsing() {
        // Without the BOOSTER role this only logs and returns.
        if (_multiPhoneRole.value != MultiPhoneRole.BOOSTER) {
            FileLogger.warn(TAG, "startStreamerBrowsing() requires BOOSTER role, current=${_multiPhoneRole.value}")
            return
        }
        FileLogger.info(TAG, "Starting streamer browsing (mDNS service type: _wellaria._udp.)")
        wellaria.startStreamerBrowsing()
        FileLogger.info(TAG, "Streamer browsing started — listening for mDNS advertisements on local WiFi")
    }

    /**
     * Stop streamer browsing.
     */
    fun stopStreamerBrowsing() {
        // Stops without checking the role; disconnect calls it when the role is BOOSTER.
        wellaria.stopStreamerBrowsing()
        FileLogger.info(TAG, "Streamer browsing stopped")
    }

    /**
     * Join a discovered streamer as a booster.
     */
    suspend fun joinStreamer(streamer: StreamerInfo): Boolean {
        // Returns false without calling the SDK when the role is not BOOSTER.
        if (_multiPhoneRole.value != MultiPhoneRole.BOOSTER) {
            FileLogger.warn(TAG, "joinStreamer requires BOOSTER role, current=${_multiPhoneRole.value}")
            return false
        }
        FileLogger.info(TAG, "Joining streamer: name=${streamer.name}, host=${streamer.host}, controlPort=${streamer.controlPort}, server=${streamer.serverHost}:${streamer.serverPort}")
        // Suspends until the SDK answers; a rejection also clears any streamer joined earlier.
        val accepted = wellaria.joinStreamer(streamer)
        _connectedStreamer.value = if (accepted) streamer else null
        FileLogger.info(TAG, "joinStreamer result: accepted=$accepted")
        return accepted
    }

    /**
     * Remove a booster by ID (from STREAMER role).
     */
    fun removeBooster(id: String) {
        // Passes the id straight to the SDK; the boosters flow updates only when the SDK later
        // raises its leave event.
        wellaria.removeBooster(id)
        FileLogger.info(TAG, "Removed booster: $id")
    }

    /**
     * Check if currently in multi-phone bonding mode.
     */
    fun isMultiPhoneActive(): Boolean = _multiPhoneRole.value != null

    /**
     * Reset stats tracking
     */
    fun resetStats() {
        // Clears the NACK and retransmit totals and the bitrate window; the ABR throttle state and
        // mediaDataSentCount are left as they are.
        cumulativeNacksReceived = 0
        cumulativePacketsRetransmitted = 0
        lastSdkNacks = 0
        lastSdkRetransmits = 0
        lastWifiBytes = 0
        lastCellBytes = 0
        // Zero sends the next updateBitrates call down its baseline branch.
        lastBitrateUpdateTime = 0
        currentWifiBitrateKbps = 0
        currentCellBitrateKbps = 0
    }

    /**
     * Calculate per-path bitrate from SDK bytes sent over time.
     * This is NOT health score - that's only used for ABR algorithm, not UI bitrate display.
     */
    private fun updateBitrates(wifiBytes: Long, cellBytes: Long) {
        // Three cases: no baseline yet records one, at least a second since the last update
        // computes new rates, and anything sooner leaves rates and baseline unchanged so the
        // window keeps growing.
        val now = System.currentTimeMillis()
        val elapsed = now - lastBitrateUpdateTime

        // Example: 750,000 WiFi bytes over 1500 ms gives 750000 * 8 / 1500 = 4000 kbps, since
        // bytes times 8 over milliseconds is kilobits per second.
        if (elapsed >= 1000 && lastBitrateUpdateTime > 0) {
            // Update every second to smooth out values
            val wifiBytesDelta = wifiBytes - lastWifiBytes
            val cellBytesDelta = cellBytes - lastCellBytes

            // Convert to kbps (bytes * 8 / elapsed ms = kbps)
            currentWifiBitrateKbps = ((wifiBytesDelta * 8) / elapsed).toInt()
            currentCellBitrateKbps = ((cellBytesDelta * 8) / elapsed).toInt()

            // Update tracking values
            lastWifiBytes = wifiBytes
            lastCellBytes = cellBytes
            lastBitrateUpdateTime = now
        } else if (lastBitrateUpdateTime == 0L) {
            // First call - initialize
            lastWifiBytes = wifiBytes
            // On the first call only the baseline is recorded, so both bitrates stay 0 until a
            // call at least a second later.
            lastCellBytes = cellBytes
            lastBitrateUpdateTime = now
        }

        // Update path info with current bitrate
        // Get RTT/loss from SDK paths, fallback to 0
        val sdkWifiPath = wellaria.wifiPath.value
        val sdkCellPath = wellaria.cellularPath.value
        // Rebuilt on every call; since the value is a data class, the StateFlow emits only when
        // some field differs from the previous one.
        _wifiPath.value = WellaRiaPathInfo(
            isActive = sdkWifiPath?.isActive ?: false,
            rttMs = sdkWifiPath?.rttMs ?: 0,
            lossPercent = sdkWifiPath?.lossPercent ?: 0,
            bytesSent = wifiBytes,
            bytesReceived = wellaria.stats.value.wifiBytesReceived,
            currentBitrateKbps = currentWifiBitrateKbps
        )
        _cellularPath.value = WellaRiaPathInfo(
            isActive = sdkCellPath?.isActive ?: false,
            rttMs = sdkCellPath?.rttMs ?: 0,
            lossPercent = sdkCellPath?.lossPercent ?: 0,
            bytesSent = cellBytes,
            bytesReceived = wellaria.stats.value.cellularBytesReceived,
            currentBitrateKbps = currentCellBitrateKbps
        )
    }

    /**
     * Send raw media data through the bonded connection
     *
     * @param data The media packet data
     * @param timestamp Presentation timestamp
     * @param isKeyframe Whether this is a keyframe
     * @return true if sent, false if failed
     */
    fun sendMediaData(data: ByteArray, timestamp: Long = 0, isKeyframe: Boolean = false): Boolean {
        // Sends through the SDK's current session if there is one, otherwise falls back to
        // wellaria.send, which takes no timestamp or keyframe flag. Returns true unless an
        // exception is thrown.
        return try {
            // Prefer the SDK's current session
            wellaria.currentSession?.let { session ->
                session.sendMediaData(data, 0, timestamp.toInt(), isKeyframe)
                // Only session sends are counted; the timestamp is converted to Int, keeping its
                // low 32 bits.
                mediaDataSentCount++
                if (mediaDataSentCount % mediaDataLogInterval == 0L) {
                    FileLogger.debug(TAG, "sendMediaData: sent $mediaDataSentCount packets via session.sendMediaData() (latest ${data.size} bytes, msg_type=MEDIA_DATA/0x70)")
                }
                true
            } ?: run {
                // Logged at warn level on every fallback packet, not throttled like the session
                // path.
                FileLogger.warn(TAG, "sendMediaData: NO active session! Falling back to wellaria.send() (${data.size} bytes)")
                // Fallback to wellaria.send() if no session
                wellaria.send(data)
                true
            }
        } catch (e: Exception) {
            FileLogger.error(TAG, "sendMediaData failed: ${e.message}")
            // Any exception, from either path, is logged and reported as false.
            false
        }
    }

    /**
     * Shutdown and clean up the SDK
     */
    fun shutdown() {
        // Disconnects and then clears the role; the SDK instance and the manager itself remain.
        FileLogger.info(TAG, "Shutting down WellaRia SDK...")
        disconnect()
        _multiPhoneRole.value = null
    }

    /**
     * Set up ABR callbacks for server-recommended bitrate
     */
    private fun setupABRCallbacks() {
        // Replaced on every configure or connect path. This handler writes the flow and invokes
        // the callback directly, without the throttle or the useServerABR check, and does not
        // update lastAppliedBitrateKbps.
        wellaria.onRecommendedBitrateChange = { bitrate ->
            _recommendedBitrateKbps.value = bitrate
            onBitrateRecommendation?.invoke(bitrate)
        }

        // Media feedback goes through handleMediaFeedback, where the throttle and the useServerABR
        // check apply.
        wellaria.onMediaFeedback = { feedback ->
            handleMediaFeedback(feedback)
        }
    }

    /**
     * Mirror SDK connection state into our status flows
     */
    private fun setupSDKObservers() {
        // CONNECTING and RECONNECTING leave isConnected unchanged; any other SDK state changes
        // nothing but still invokes onStatusChange with the current status. lastError is never
        // touched here.
        wellaria.onStateChange = { state ->
            when (state) {
                BondState.CONNECTED -> {
                    _status.value = WellaRiaStatus.CONNECTED
                    _isConnected.value = true
                }
                BondState.CONNECTING -> {
                    _status.value = WellaRiaStatus.CONNECTING
                }
                BondState.RECONNECTING -> {
                    _status.value = WellaRiaStatus.RECONNECTING
                }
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
        // No-op; path info is polled in getStats()
        wellaria.onPathChange = { }
    }

    /**
     * Mirror SDK multi-phone events into our flows and callbacks
     */
    private fun setupMultiPhoneCallbacks() {
        // Replaces the list with the SDK's full list before notifying, so listeners reading the
        // flow see the joined booster.
        wellaria.onBoosterJoined = { booster ->
            _boosters.value = wellaria.boosters.value
            onBoosterJoined?.invoke(booster)
            FileLogger.info(TAG, "Booster joined: ${booster.name} (${booster.uplinkCapacityKbps} kbps)")
        }

        // Same pattern as a join: the list is refreshed from the SDK before the callback runs.
        wellaria.onBoosterLeft = { booster ->
            _boosters.value = wellaria.boosters.value
            onBoosterLeft?.invoke(booster)
            FileLogger.info(TAG, "Booster left: ${booster.name}")
        }

        // Health changes refresh the whole list too, so the flow carries the new health values.
        wellaria.onBoosterHealthChanged = { booster ->
            _boosters.value = wellaria.boosters.value
            onBoosterHealthChanged?.invoke(booster)
        }

        // The stored stats are what getStats uses for bandwidth and booster counts.
        wellaria.onGroupStatsUpdate = { stats ->
            _groupStats.value = stats
            onGroupStatsUpdate?.invoke(stats)
        }

        // Both the discovered list and the connected streamer are refreshed from the SDK before
        // the callback, and the log reports the refreshed list size.
        wellaria.onStreamerFound = { streamer ->
            _discoveredStreamers.value = wellaria.discoveredStreamers.value
            _connectedStreamer.value = wellaria.connectedStreamer.value
            onStreamerFound?.invoke(streamer)
            FileLogger.info(TAG, "Streamer found: name=${streamer.name}, host=${streamer.host}, controlPort=${streamer.controlPort}, serverHost=${streamer.serverHost}, serverPort=${streamer.serverPort}, total discovered=${_discoveredStreamers.value.size}")
        }
    }

    /**
     * Handle server media feedback for ABR (simplified)
     */
    private fun handleMediaFeedback(feedback: MediaFeedback) {
        // The feedback callback fires first, even when server ABR is turned off or no
        // recommendation is present.
        onMediaFeedbackReceived?.invoke(feedback)

        if (!useServerABR) return

        // Skip if SDK doesn't provide recommended bitrate
        if (feedback.recommendedBitrateKbps <= 0) return

        val recommended = feedback.recommendedBitrateKbps
        val current = lastAppliedBitrateKbps
        val timeSinceLastApply = System.currentTimeMillis() - lastBitrateApplyTime

        // No bitrate applied yet: the first recommendation is applied without any throttle.
        if (current <= 0) {
            // First time - apply initial bitrate
            applyBitrate(recommended)
            return
        }

        // Simple rules:
        // - Always apply decreases when > 5% difference
        // - Apply increases when > 5% AND at least 500ms since last apply
        val percentDiff = abs(recommended - current) * 100 / current
        val isDecrease = recommended < current

        // Integer example with current 4000: 3900 gives 100 * 100 / 4000 = 2, ignored; 3800 gives
        // 5, applied at once. 4200 gives 5 but is applied only if at least 500 ms have passed
        // since the last apply; 4199 gives 4, ignored.
        val shouldApply = if (isDecrease) {
            percentDiff >= 5
        } else {
            percentDiff >= 5 && timeSinceLastApply >= 500
        }

        // Values that are not applied are dropped, not queued; the next feedback is compared again
        // against the last applied value.
        if (shouldApply) {
            val direction = if (isDecrease) "↓" else "↑"
            FileLogger.info(TAG, "ABR $direction: $current -> $recommended kbps (${percentDiff}%)")
            applyBitrate(recommended)
        }
    }

    // ==================== Types ====================

    enum class MultiPhoneRole {
        STREAMER,
        BOOSTER;

        /**
         * One-to-one mapping to the SDK's role; fromSdk below is its inverse.
         */
        fun toSdk(): com.wellaria.sdk.MultiPhoneRole = when (this) {
            STREAMER -> com.wellaria.sdk.MultiPhoneRole.STREAMER
            BOOSTER -> com.wellaria.sdk.MultiPhoneRole.BOOSTER
        }

        companion object {
            fun fromSdk(role: com.wellaria.sdk.MultiPhoneRole): MultiPhoneRole = when (role) {
                com.wellaria.sdk.MultiPhoneRole.STREAMER -> STREAMER
                com.wellaria.sdk.MultiPhoneRole.BOOSTER -> BOOSTER
            }
        }
    }

    /**
     * One row per path in getStats: rttMs and lossPercent come from the path snapshot, the
     * smoothed values and health from the stats snapshot, and bitrateKbps from updateBitrates.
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
     * value holds the lowercase form of each type.
     */
    enum class WellaRiaEgressType(val value: String) {
        SRT("srt"),
        RTMP("rtmp"),
        ERTMP("ertmp"),
        UDP("udp"),
        NDI("ndi"),
        NDI_HX("ndi_hx");

        companion object {
            /**
             * Matching ignores case and accepts a few aliases; anything unrecognised, including
             * "srt" and the empty string, becomes SRT.
             */
            fun fromString(value: String): WellaRiaEgressType = when (value.lowercase()) {
                "rtmp" -> RTMP
                "ertmp", "e-rtmp", "e_rtmp" -> ERTMP
                "udp" -> UDP
                "ndi" -> NDI
                "ndi_hx", "ndihx" -> NDI_HX
                else -> SRT
            }
        }
    }

    /**
     * Built by updateBitrates from the SDK path snapshot, with 0 or false where the SDK has no
     * path.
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
            /**
             * Used as the initial value of both path flows.
             */
            val EMPTY = WellaRiaPathInfo(false, 0, 0, 0L, 0L, 0)
        }
    }

    /**
     * recommendedBondingMode is TURBO unless given.
     */
    data class WellaRiaProbeResult(
        val recommendedBitrateKbps: Int,
        val wifiCapacityKbps: Int,
        val cellularCapacityKbps: Int,
        val totalCapacityKbps: Int,
        val probeDurationMs: Int,
        val recommendedBondingMode: BondingMode = BondingMode.TURBO
    )

    /**
     * The snapshot built by getStats; the fields after cellularPacketPercent have defaults so that
     * shorter constructions such as EMPTY still compile.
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
        val bytesSent: Long = 0L,
        val packetsLost: Long = 0L,
        val rtt: Double = 0.0,
        val arqRetransmits: Int = 0,
        val bandwidth: Long = 0L,
        val wifiPendingSends: Int = 0,
        val cellPendingSends: Int = 0,
        val wifiAvgSendLatencyMs: Double = 0.0,
        val cellAvgSendLatencyMs: Double = 0.0,
        val wifiBufferbloatMs: Double = 0.0,
        val cellBufferbloatMs: Double = 0.0,
        val backpressureEvents: Long = 0L,
        val pacingQueueOverflows: Long = 0L,
        val boosterCount: Int = 0,
        val aggregateCapacityKbps: Int = 0,
        val abrTargetKbps: Int = 0
    ) {
        companion object {
            /**
             * Fields not listed here keep their defaults, which are all zero.
             */
            val EMPTY = WellaRiaStats(
                status = WellaRiaStatus.DISCONNECTED,
                serverAddress = "",
                channels = emptyList(),
                totalBytesSent = 0L,
                totalBytesReceived = 0L,
                measuredRttMs = 0.0,
                nacksReceived = 0L,
                packetsRetransmitted = 0L,
                arqBufferSize = 0,
                wifiPacketPercent = 0.0,
                cellularPacketPercent = 0.0,
                wifiBitrateKbps = 0,
                cellularBitrateKbps = 0,
                bytesSent = 0L,
                packetsLost = 0L,
                rtt = 0.0,
                arqRetransmits = 0,
                bandwidth = 0L
            )
        }
    }

    /**
     * displayName holds the label for each state; the same five states are set from both the
     * connect methods and the SDK state handler.
     */
    enum class WellaRiaStatus(val displayName: String) {
        DISCONNECTED("Disconnected"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        RECONNECTING("Reconnecting"),
        ERROR("Error")
    }

    /**
     * Counters copied once by getResponsibilityFilterStats.
     */
    data class ResponsibilityFilterStats(
        val packetsReceived: Long,
        val packetsUploaded: Long,
        val packetsFiltered: Long
    )
}
