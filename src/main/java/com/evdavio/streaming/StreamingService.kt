package com.evdavio.streaming

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.logging.FileLogger
import com.evdavio.EvdaVioApp
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.wellaria.runBandwidthProbeBlock
import com.wellaria.sdk.StreamerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the live stream: builds the [StreamConfig] from settings, drives the [NativeStreamer]
 * pipeline, takes camera frames and audio samples from the streaming screen, publishes state and
 * stats, reconnects after recoverable errors, and stops on [ACTION_STOP] (remote stop). Bound by
 * the streaming screen; the upload screens bind it to see whether a stream is live.
 */
class StreamingService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): StreamingService = this@StreamingService
    }

    private val binder = LocalBinder()

    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val _streamState = MutableStateFlow(StreamState.IDLE)
    val streamState: StateFlow<StreamState> = _streamState.asStateFlow()

    internal val _streamStats = MutableStateFlow(StreamStats())
    val streamStats: StateFlow<StreamStats> = _streamStats.asStateFlow()

    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    var currentConfig: StreamConfig? = null
    val isReconnecting = AtomicBoolean(false)
    private var reconnectAttempts = 0
    private var statsJob: Job? = null

    val isBoosterMode: Boolean
        get() = WellaRiaManager.getInstance().multiPhoneRole.value == WellaRiaManager.MultiPhoneRole.BOOSTER

    private val streamCallback = object : NativeStreamer.StreamCallback {
        override fun onStateChanged(isRunning: Boolean, message: String) {
            serviceScope.launch {
                // While a reconnect is under way its own outcome sets the state.
                if (!isReconnecting.get()) handleStreamStateChanged(this@StreamingService, isRunning, message)
            }
        }

        override fun onError(error: String) {
            FileLogger.error(TAG, "Stream error: $error")
            // A failure reported while starting (on the main thread) is handled at once, so the
            // start sees whether a reconnect took over.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                handleStreamError(this@StreamingService, error)
            } else {
                serviceScope.launch { handleStreamError(this@StreamingService, error) }
            }
        }

        override fun onStatsUpdated(bitrate: Double, bytesSent: Long, packetsLost: Long, rtt: Double, streamTimeMs: Long) {
            // The stats loop publishes the full stats (fetchStats); this report is only logged.
            if (bytesSent > 0) FileLogger.debug(TAG, "Native stats: ${bytesSent / 1024}KB sent")
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = this
        NativeStreamer.initialize()
        FileLogger.info(TAG, "Service created")
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                FileLogger.info(TAG, "Stop requested")
                stopStreaming()
                stopSelf()
            }
            ACTION_JOIN_STREAMER_QR -> {
                val name = intent.getStringExtra("streamer_name") ?: ""
                val host = intent.getStringExtra("streamer_host") ?: ""
                val controlPort = intent.getIntExtra("streamer_control_port", 0)
                val serverHost = intent.getStringExtra("streamer_server_host") ?: ""
                val serverPort = intent.getIntExtra("streamer_server_port", 0)
                val apiKey = intent.getStringExtra("streamer_api_key") ?: ""
                // joinStreamer accepts only a booster.
                WellaRiaManager.getInstance().setRole(WellaRiaManager.MultiPhoneRole.BOOSTER)
                serviceScope.launch {
                    joinQrStreamer(this@StreamingService, name, host, controlPort, serverHost, serverPort, apiKey)
                }
            }
        }
        return START_NOT_STICKY
    }

    /** Joins a streamer found by discovery, as its booster. */
    fun joinStreamer(streamer: StreamerInfo) {
        WellaRiaManager.getInstance().setRole(WellaRiaManager.MultiPhoneRole.BOOSTER)
        serviceScope.launch { joinDiscoveredStreamer(WellaRiaManager.getInstance(), streamer) }
    }

    /** Builds the config from settings and starts the pipeline; false when it cannot start. */
    fun startStreaming(): Boolean {
        val state = _streamState.value
        if (state == StreamState.STARTING || state == StreamState.STREAMING || state == StreamState.RECONNECTING) return true
        val config = EvdaVioApp.instance.settings.buildStreamConfig()
        currentConfig = config
        _lastError.value = null
        _streamState.value = StreamState.STARTING
        reconnectAttempts = 0
        NativeStreamer.setStreamCallback(streamCallback)
        if (config.transport == TransportMode.WELLARIA && EvdaVioApp.instance.settings.getMultiPhoneRole() == WellaRiaManager.MultiPhoneRole.BOOSTER) {
            return startBoosterMode()
        }
        if (config.transport == TransportMode.WELLARIA) {
            val manager = WellaRiaManager.getInstance()
            NativeStreamer.setStreamCallback(WellaRiaStreamCallback(this))
            NativeStreamer.setTsDataCallback(WellaRiaTsDataCallback(manager))
            manager.onBitrateRecommendation = ServerRecommendationLogger
            manager.onGroupStatsUpdate = FleetAbrLogger
            // The bond session comes first; the pipeline starts once it is connected.
            serviceScope.launch {
                if (connectBondSession(manager)) {
                    if (_streamState.value == StreamState.STARTING) startPipeline(config)
                } else if (_streamState.value == StreamState.STARTING) {
                    _lastError.value = manager.lastError.value ?: "Bonding server not reachable"
                    _streamState.value = StreamState.ERROR
                }
            }
            return true
        } else {
            NativeStreamer.setTsDataCallback(null)
        }
        return startPipeline(config)
    }

    /**
     * Booster mode: nothing is captured or encoded; this phone looks for streamers on the local
     * network and relays for the one it joins. It stays STREAMING until booster mode is left.
     */
    private fun startBoosterMode(): Boolean {
        val manager = WellaRiaManager.getInstance()
        manager.configure(EvdaVioApp.instance.subscriptionManager.activeBondingKey(), EvdaVioApp.instance.settings.wellariaArqWindowMs)
        manager.setRole(WellaRiaManager.MultiPhoneRole.BOOSTER)
        manager.onStreamerFound = logBoosterStreamerDiscovered
        manager.startStreamerBrowsing()
        _streamState.value = StreamState.STREAMING
        return true
    }

    /**
     * Connects the bonded uplink as Settings choose the server: `auto` the nearest one, `region:<id>`
     * a minted token for that region, anything else (manual, a listed server) the stored host and port.
     * The role (single device, streamer) and the bonding mode are set first.
     */
    private suspend fun connectBondSession(manager: WellaRiaManager): Boolean {
        val app = EvdaVioApp.instance
        val settings = app.settings
        val apiKey = app.subscriptionManager.activeBondingKey()
        manager.configure(apiKey, settings.wellariaArqWindowMs)
        manager.apiPort = settings.prefs.getInt("wellaria_api_port", 28080)
        val modeLabel = settings.prefs.getString("wellaria_bonding_mode", null)
        com.wellaria.sdk.BondingMode.values().firstOrNull { it.displayName == modeLabel }?.let { manager.bondingMode = it }
        manager.setRole(settings.getMultiPhoneRole())
        com.evdavio.ui.StreamingActivity.applyNetworkSimulation()
        val serverMode = settings.prefs.getString("wellaria_server_mode", "auto") ?: "auto"
        FileLogger.info(TAG, "Connecting bonded uplink (server mode $serverMode)")
        val connected = try {
            when {
                serverMode == "auto" -> manager.connectToNearest()
                serverMode.startsWith("region:") -> {
                    manager.connectInRegion(serverMode.removePrefix("region:"), apiKey)
                    true
                }
                else -> manager.connect(app.subscriptionManager.activeBondingHost(), settings.wellariaServerPort)
            }
        } catch (e: Exception) {
            FileLogger.error(TAG, "Bonded uplink not connected: ${e.message}")
            false
        }
        if (connected && manager.multiPhoneRole.value == WellaRiaManager.MultiPhoneRole.STREAMER) manager.startBoosterDiscovery()
        // The probe seeds the target bitrate and pacing; "Configure on server" sets the server's egress.
        if (connected && settings.prefs.getBoolean("wellaria_run_bandwidth_probe", false)) manager.runBandwidthProbeBlock()
        if (connected && settings.prefs.getBoolean("wellaria_configure_on_server", false)) configureServerEgress(manager, settings)
        return connected
    }

    private fun startPipeline(config: StreamConfig): Boolean {
        FileLogger.info(TAG, "Starting ${config.transport} stream to ${config.srtHost}:${config.srtPort} " +
                "(${config.videoWidth}x${config.videoHeight}@${config.frameRate}, ${config.videoBitrate / 1000} kbps)")
        val ok = NativeStreamer.createPipeline(config) && NativeStreamer.start()
        if (!ok) {
            // A start failure that the pipeline reported as a recoverable error is already being
            // retried; anything else ends in ERROR.
            if (_streamState.value == StreamState.STARTING && !isReconnecting.get()) {
                if (_lastError.value == null) _lastError.value = "Failed to start ${config.transport} stream"
                _streamState.value = StreamState.ERROR
            }
            return false
        }
        _streamState.value = StreamState.STREAMING
        startForeground(NOTIFICATION_ID, buildNotification(config))
        startStatsLoop()
        return true
    }

    /** The ongoing notice while live, with a Stop action (the same ACTION_STOP a remote stop sends). */
    private fun buildNotification(config: StreamConfig): android.app.Notification {
        val manager = getSystemService(android.app.NotificationManager::class.java)
        manager.createNotificationChannel(
            android.app.NotificationChannel(CHANNEL_ID, "Live streaming", android.app.NotificationManager.IMPORTANCE_LOW)
        )
        val stop = android.app.PendingIntent.getService(
            this, 0, Intent(this, StreamingService::class.java).setAction(ACTION_STOP),
            android.app.PendingIntent.FLAG_IMMUTABLE
        )
        return android.app.Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Live: ${config.transport}")
            .setContentText("${config.srtHost}:${config.srtPort}")
            .setOngoing(true)
            .addAction(android.app.Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    fun stopStreaming() {
        val wasActive = _streamState.value != StreamState.IDLE && _streamState.value != StreamState.STOPPED
        if (wasActive) _streamState.value = StreamState.STOPPING
        isReconnecting.set(false)
        statsJob?.cancel()
        statsJob = null
        NativeStreamer.stop()
        NativeStreamer.setTsDataCallback(null)
        if (isBoosterMode) {
            val manager = WellaRiaManager.getInstance()
            CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { stopBoosterMode(manager) }
        } else if (currentConfig?.transport == TransportMode.WELLARIA) {
            val manager = WellaRiaManager.getInstance()
            CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { stopStreaming(manager) }
        }
        currentConfig = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        _streamState.value = StreamState.STOPPED
        FileLogger.info(TAG, "Streaming stopped")
    }

    /**
     * Schedules one reconnect attempt (see [reconnectStream]) unless one is running. Settings:
     * auto_reconnect (default on), reconnect_delay_sec (2), max_reconnect_attempts (5),
     * infinite_retries, use_exponential_backoff.
     */
    fun triggerReconnect() {
        if (currentConfig == null) return
        val prefs = EvdaVioApp.instance.settings.prefs
        if (!prefs.getBoolean("auto_reconnect", true)) {
            _streamState.value = StreamState.ERROR
            return
        }
        val maxAttempts = prefs.getInt("max_reconnect_attempts", 5)
        if (!prefs.getBoolean("infinite_retries", false) && reconnectAttempts >= maxAttempts) {
            FileLogger.error(TAG, "Giving up after $reconnectAttempts reconnect attempts")
            _streamState.value = StreamState.ERROR
            return
        }
        if (!isReconnecting.compareAndSet(false, true)) return
        reconnectAttempts++
        val baseMs = prefs.getInt("reconnect_delay_sec", 2) * 1000L
        val delayMs = if (prefs.getBoolean("use_exponential_backoff", false)) {
            baseMs shl (reconnectAttempts - 1).coerceAtMost(5)
        } else baseMs
        _streamState.value = StreamState.RECONNECTING
        FileLogger.warn(TAG, "Reconnect attempt $reconnectAttempts in ${delayMs} ms")
        serviceScope.launch {
            reconnectStream(this@StreamingService, delayMs)
            if (_streamState.value == StreamState.STREAMING) {
                reconnectAttempts = 0
                startStatsLoop()
            }
        }
    }

    fun pauseBoosterRelay() {
        serviceScope.launch { pauseBoosterRelay(WellaRiaManager.getInstance(), this@StreamingService) }
    }

    fun pushVideoFrame(data: ByteArray, width: Int, height: Int, timestamp: Long) {
        if (_streamState.value == StreamState.STREAMING) NativeStreamer.pushVideoFrame(data, width, height, timestamp)
    }

    fun pushAudioSamples(data: ByteArray, offset: Int, length: Int, timestamp: Long) {
        if (_streamState.value == StreamState.STREAMING) NativeStreamer.pushAudioSamples(data, offset, length, timestamp)
    }

    private fun startStatsLoop() {
        statsJob?.cancel()
        statsJob = serviceScope.launch {
            while (isActive) {
                delay(1000)
                if (_streamState.value == StreamState.STREAMING) _streamStats.value = fetchStats()
            }
        }
    }

    override fun onDestroy() {
        if (_streamState.value == StreamState.STREAMING || _streamState.value == StreamState.RECONNECTING) stopStreaming()
        serviceScope.cancel()
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "StreamingService"
        const val ACTION_STOP = "com.evdavio.action.STOP"
        private const val CHANNEL_ID = "streaming"
        private const val NOTIFICATION_ID = 1001
        const val ACTION_JOIN_STREAMER_QR = "com.evdavio.action.JOIN_STREAMER_QR"

        private var running: StreamingService? = null

        /** The app's one stream, as the control clients ask for it (IDLE while no service runs). */
        @JvmStatic val currentState: StreamState get() = running?._streamState?.value ?: StreamState.IDLE

        /** The stats of that stream (zero while no service runs). */
        val currentStats: StreamStats get() = running?._streamStats?.value ?: StreamStats()
    }
}
