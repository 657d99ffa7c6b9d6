/*
 * Keeps one WebSocket control channel open to a server address built from the active subscription
 * or the manual Wellaria settings. It reconnects with jittered exponential backoff and answers the
 * server's requests by changing camera and encoder settings. start, startSession, each backoff job
 * and the companion entry points all lead into reconcileConnection. That method compares
 * shouldConnect() with the current ControlConnectionState, then opens, replaces or drops the
 * socket. A drop reported to onSocketDropped either schedules the next attempt or goes idle, using
 * the suppressDisconnect and reconnectAttempts fields that disconnect and scheduleReconnect also
 * write. handleRequest dispatches each request by method name, and every branch ends in
 * sendResponse or sendError over the current socket.
 */
package app.control

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import app.logging.SettingsRepository
import app.ml.MessageFactory
import app.mlkit.internal.JsonConversions
import app.mlkit.internal.OutboundMessage
import com.wellaria.sdk.WellaRia
import com.evdavio.EvdaVioApp
import com.evdavio.billing.SubscriptionManager
import com.evdavio.streaming.CameraManager
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamingService
import com.evdavio.streaming.TransportMode
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import r7.c_2
import app.coroutines.k1_2
import app.mlkit.internal.c1_2
import i7.j_2
import i7.k_2

/**
 * Persistent WebSocket control channel to the Wellaria device server
 * (`/api/evdavio/ws`), authenticated with the device API key plus a
 * per-install `device_id`. Dispatches remote-control requests arriving on
 * the socket to the camera and the encoder settings.
 */
class WellariaControlClient(
    @JvmField val context: Context,
    @JvmField val settings: SettingsRepository,
) {
    /** Camera that control requests act on; null until the host sets it. */
    var cameraManager: CameraManager? = null

    /** Invoked on `stream.start`. */
    var onStreamStart: (() -> Unit)? = null

    /** Invoked on `stream.stop`. */
    var onStreamStop: (() -> Unit)? = null

    /** Invoked after `camera.switch` / `camera.switch_lens` changed the lens. */
    var onLiveRebind: (() -> Unit)? = null

    /** Invoked with the new mode ("turbo" / "stability") when
     *  `bonding.set_mode` arrives while streaming. */
    var onModeChanged: ((String) -> Unit)? = null

    // ── Connection state ──────────────────────────────────────────────────

    val _connectionState = MutableStateFlow(ControlConnectionState.IDLE)
    /**
     * Built from _connectionState, and every state change in this class writes to
     * _connectionState, never to this field.
     */
    @JvmField val connectionState: j_2<ControlConnectionState> = k_2.b(_connectionState)

    /**
     * reconcileConnection sets this back to null just before it opens each new socket, so text
     * left over from an earlier attempt does not outlive a new connect.
     */
    val _url = MutableStateFlow<String?>(null)
    val url: StateFlow<String?> = _url

    /** Status / error text of the control connection (the same flow as [url]). */
    @JvmField val urlState: j_2<String?> = k_2.b(_url)

    /** Server whose control onboarding is pending, null when none. */
    @JvmField val keyState: j_2<String?> = k_2.a(null)

    /** The connection state, as the settings screen collects it. */
    val updates: StateFlow<ControlConnectionState> get() = connectionState

    /** The status text, as the settings screen collects it. */
    val events: StateFlow<String?> get() = urlState

    val _lastFailureSummary = MutableStateFlow<String?>(null)
    val lastFailureSummary: StateFlow<String?> = _lastFailureSummary

    // ── OkHttp + lifecycle ────────────────────────────────────────────────

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)        // no read timeout on the WebSocket
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .apply {
            // Opt-in: accept self-signed certificates and any hostname.
            if (WellaRia.trustSelfSignedCerts) {
                val trustAll: X509TrustManager = InsecureTrustManager()
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf(trustAll), SecureRandom())
                }
                sslSocketFactory(sslContext.socketFactory, trustAll)
                hostnameVerifier { _, _ -> true }
                Log.w("WellariaControlClient", "Trusting self-signed certs (WellaRia.trustSelfSignedCerts=true)")
            }
        }
        .build()

    // SupervisorJob: a failing child does not cancel the whole scope.
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The live socket. Each connect replaces it and disconnect sets it to null. sendMessage reads
     * it, so any reply made while it is null is silently dropped.
     */
    @JvmField var socket: WebSocket? = null
    /**
     * The pending backoff coroutine. scheduleReconnect cancels the previous one before storing a
     * new one, so at most one timer is pending. reconcileConnection cancels it when it opens a
     * socket itself.
     */
    @JvmField var reconnectJob: Job? = null
    var connectJob: Job? = null
    @JvmField var credentialsJob: k1_2? = null
    @JvmField var pendingJob: k1_2? = null
    @JvmField var heartbeatJob: k1_2? = null
    /**
     * Serves as the backoff exponent in scheduleReconnect, which increments it. While it is
     * nonzero, reconcileConnection shows RECONNECTING instead of CONNECTING for a new socket.
     */
    @JvmField var reconnectAttempts = 0
    /**
     * URL of the socket most recently opened. reconcileConnection builds a fresh URL and compares
     * it with this one to notice a changed host, key, port or device id while a connection is up.
     */
    var lastUrl: String? = null

    /** Set on an intentional shutdown (`disconnect(reconnect = false)`) so
     *  the close handler skips the automatic reconnect. Cleared right
     *  before each connect. */
    var suppressDisconnect = false

    // ── Network awareness ─────────────────────────────────────────────────

    @JvmField val deviceCapabilities = DeviceCapabilities()

    /** Last battery percentage that BatteryLevelReporter sent. -1 = none. */
    var lastBatteryPercent: Int = -1

    /** Last charging flag that BatteryLevelReporter sent. */
    var lastBatteryCharging: Boolean = false

    var lastNetworkState: Boolean? = null

    /** Last socket activity (wall-clock ms). */
    @Volatile @JvmField var lastActivityMillis: Long = 0L

    /**
     * The `as?` cast means no callback is registered when the service is missing or has another
     * type. A registration failure is only logged, so building the client never fails because of
     * it. The callback gets a reference to this client.
     */
    init {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            val callback = NetworkChangeCallback(this)
            try {
                connectivityManager.registerDefaultNetworkCallback(callback)
            } catch (t: Throwable) {
                Log.w("WellariaControlClient", "Failed to register network callback: ${t.message}")
            }
        }
    }

    /**
     * Handles a dropped socket: clears the per-connection jobs and either
     * schedules a reconnect or goes idle, unless the drop was an
     * intentional shutdown.
     */
    fun onSocketDropped() {
        // These jobs are cancelled before the suppress check, so they stop even on an intentional
        // shutdown.
        connectJob?.cancel(); connectJob = null
        credentialsJob?.cancel(); credentialsJob = null
        // The flag is used once: clearing it here means the next unplanned drop goes back to
        // reconnecting.
        if (suppressDisconnect) {
            suppressDisconnect = false
            return
        }
        // A backoff that is still pending will reconnect on its own.
        if (_connectionState.value == ControlConnectionState.RECONNECTING) {
            // For example, if a backoff is already waiting and the old socket's close arrives
            // afterwards, this returns early. That stops a second scheduleReconnect from bumping
            // reconnectAttempts twice and doubling the next delay.
            val pending = reconnectJob
            if (pending != null && pending.isActive) {
                return
            }
        }
        // Without the gates (for example, remote control switched off or the key cleared), the
        // drop ends in IDLE with no retry.
        if (shouldConnect()) {
            scheduleReconnect()
        } else {
            _connectionState.value = ControlConnectionState.IDLE
        }
    }

    /** "Are all the gates open to even ATTEMPT a connection?" */
    fun shouldConnect(): Boolean =
        settings.getTransportMode() == TransportMode.WELLARIA &&
            getBondingHost().isNotBlank() &&
            getBondingKey().isNotBlank() &&
            settings.prefs.getBoolean("wellaria_remote_control_enabled", true)

    /**
     * The scope runs on Dispatchers.Main, so reconcileConnection and the state writes it makes run
     * on the main thread.
     */
    fun start() {
        scope.launch { reconcileConnection() }
    }

    /** Drops a pending backoff and reconciles the connection now. */
    fun startSession() {
        c1_2.f(scope, null, 0, DisconnectCoroutine(this, null), 3)
    }

    /** Re-checks the connection, e.g. after the credentials changed or the app came to the front. */
    fun kick() = startSession()

    /** Saved control-channel bonding mode, falling back to the legacy setting. */
    private fun getBondingMode(): String {
        // The newer key wins when it holds any non-blank text, and that text is returned as
        // stored. Otherwise the legacy value is mapped: "Redundant" or "Stability" in any case
        // give "stability", and anything else, including the default "Turbo", gives "turbo".
        val stored = settings.prefs.getString("control_preferred_bonding_mode", "") ?: ""
        if (stored.isNotBlank()) return stored
        val legacy = settings.prefs.getString("wellaria_bonding_mode", "Turbo") ?: "Turbo"
        return when (legacy.lowercase()) {
            "redundant", "stability" -> "stability"
            else -> "turbo"
        }
    }

    // ── Connection management ─────────────────────────────────────────────

    fun getSubscriptionManager(): SubscriptionManager? =
        (context.applicationContext as? EvdaVioApp)?.subscriptionManager

    /** Bonding key from the active subscription, else the manual Wellaria setting. */
    fun getBondingKey(): String =
        getSubscriptionManager()?.activeBondingKey()?.takeIf { it.isNotBlank() }
            ?: settings.getWellariaApiKey()

    /** Bonding host from the active subscription, else the manual Wellaria setting. */
    fun getBondingHost(): String =
        getSubscriptionManager()?.activeBondingHost()?.takeIf { it.isNotBlank() }
            ?: settings.getWellariaServerHost()

    /**
     * Opens, re-opens or drops the socket according to [shouldConnect]
     * and the current connection state.
     */
    fun reconcileConnection() {
        // Both inputs are read once at the start, and the branch chosen below relies on these two
        // snapshots.
        val conditionsMet = shouldConnect()
        val currentState = _connectionState.value

        if (conditionsMet) {
            val currentUrl = buildWebSocketUrl()
            // Dispatch on the state's declaration order: 1..4 only reconnect
            // when the credentials changed, 0 and 5 open a new socket.
            when (currentState.ordinal) {
                // This branch depends on the declaration order of ControlConnectionState, so
                // reordering that enum changes which states reconnect and which open a socket. If
                // the URL cannot be built (null), the existing socket is left as it is.
                1, 2, 3, 4 -> {
                    if (currentUrl != null && currentUrl != lastUrl) {
                        Log.i("WellariaControlClient", "Credentials changed → reconnecting")
                        // disconnect(reconnect = true) closes the old socket and schedules a
                        // backoff. That backoff later comes back through this method, which then
                        // opens a socket with the new URL.
                        disconnect(reconnect = true)
                    }
                    return
                }
                0, 5 -> {
                    // Bring the socket up. On a soft reconnect
                    // (reconnectAttempts > 0) show "RECONNECTING";
                    // on the initial connect show "CONNECTING".
                    val url = buildWebSocketUrl()
                    // shouldConnect has already ruled out a blank host or key, so null here means
                    // HttpUrl rejected the host or port. The state is left unchanged and nothing
                    // is retried.
                    if (url == null) {
                        Log.w("WellariaControlClient", "connect: no URL available")
                        return
                    }
                    // reconcileConnection never suspends, so cancelling the job that may have
                    // called it does not cut this block short.
                    reconnectJob?.cancel(); reconnectJob = null
                    // Cleared so that a drop of the socket opened below goes through the normal
                    // reconnect path in onSocketDropped.
                    suppressDisconnect = false
                    _connectionState.value =
                        if (reconnectAttempts == 0) ControlConnectionState.CONNECTING
                        else ControlConnectionState.RECONNECTING
                    _url.value = null
                    lastUrl = url
                    // Redact api_key + device_id from the URL we log.
                    val redactedForLog = try {
                        val parsed = url.toHttpUrlOrNull()
                        if (parsed != null) "${parsed.scheme}://${parsed.host}:${parsed.port}/<redacted>"
                        else "(redacted)"
                    } catch (_: Throwable) { "(redacted)" }
                    Log.i("WellariaControlClient", "Connecting to $redactedForLog…")
                    val request = Request.Builder().url(url).build()
                    // OkHttp connects asynchronously and newWebSocket returns at once. The
                    // CONNECTING or RECONNECTING state set above therefore describes the attempt,
                    // not its outcome.
                    socket = httpClient.newWebSocket(request, ControlSocketListener(1, this))
                }
                else -> return
            }
        } else {
            // disconnect(false) arms suppressDisconnect so the close does not reschedule. IDLE has
            // to be set here because disconnect changes the state only when it reconnects.
            if (currentState != ControlConnectionState.IDLE) {
                Log.i("WellariaControlClient", "Conditions no longer satisfied → going idle")
                disconnect(reconnect = false)
                _connectionState.value = ControlConnectionState.IDLE
            }
        }
    }

    // ── URL builder ───────────────────────────────────────────────────────

    /** Returns null when the host or the key is blank, or the URL cannot be built from them. */
    fun buildWebSocketUrl(): String? {
        // Either value being blank gives null, and reconcileConnection treats null as "cannot
        // connect".
        val host = getBondingHost().takeIf { it.isNotBlank() } ?: return null
        val key = getBondingKey().takeIf { it.isNotBlank() } ?: return null
        // Subscription port if positive, else the configured API port.
        val port = getSubscriptionManager()?.activeBondingPort()?.takeIf { it > 0 }
            ?: settings.prefs.getInt("wellaria_api_port", 28080)
        // Per-install device id.
        val deviceId = DeviceIdentity.INSTANCE.getDeviceId(context)
        // HttpUrl.Builder throws IllegalArgumentException for a host it cannot parse or a port
        // outside 1..65535. The query values are percent-encoded by the builder.
        return try {
            HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .port(port)
                .addPathSegments("api/evdavio/ws")
                .addQueryParameter("api_key", key)
                .addQueryParameter("device_id", deviceId)
                .build()
                .toString()
        } catch (e: IllegalArgumentException) {
            Log.w("WellariaControlClient", "Invalid server host or port: ${e.message}")
            null
        }
    }

    // ── Connect / disconnect ──────────────────────────────────────────────

    fun disconnect(reconnect: Boolean) {
        // Armed before socket.close() so the close handler skips the
        // auto-reconnect on an intentional shutdown.
        suppressDisconnect = !reconnect
        // The per-connection jobs are stopped before the close, so nothing tied to the old socket
        // keeps running.
        connectJob?.cancel(); connectJob = null
        credentialsJob?.cancel(); credentialsJob = null
        // 1000 is the WebSocket normal-closure code. The reason text tells a planned reconnect
        // apart from a shutdown.
        socket?.close(1000, if (reconnect) "reconnect" else "shutdown")
        // Set to null at once, without waiting for the close to finish, so sendMessage stops
        // writing to the closing socket.
        socket = null
        // With reconnect = false the state is left as it is, and the caller sets IDLE when that is
        // wanted.
        if (reconnect) scheduleReconnect()
    }

    /** Backoff: 1 s, 2 s, 4 s, 8 s, 16 s, then capped at 30 s, with ±25%
     *  jitter and a 250 ms floor. */
    fun scheduleReconnect() {
        // The base is computed before the increment, so the first delay uses 2^0. Attempts 0..4
        // give 1000, 2000, 4000, 8000 and 16000 ms, and attempt 5 (32000) and later are capped at
        // 30000. For a very large exponent, pow returns infinity, toLong saturates and minOf still
        // returns 30000.
        val baseMs = minOf(30_000L, (1000.0 * 2.0.pow(reconnectAttempts)).toLong())
        reconnectAttempts += 1
        // The jitter factor lies in [0.75, 1.25). A 4000 ms base therefore waits 3000..4999 ms,
        // and the 30000 ms cap waits 22500..37499 ms.
        val jittered = (baseMs * (0.75 + Random.nextDouble() * 0.5)).toLong()
        val delay = maxOf(250L, jittered)    // don't fire faster than 250 ms
        // RECONNECTING is set before the job starts, which lets onSocketDropped see a pending
        // backoff and leave it alone.
        _connectionState.value = ControlConnectionState.RECONNECTING
        Log.i("WellariaControlClient", "Reconnect attempt $reconnectAttempts in ${delay}ms (base ${baseMs}ms)")
        reconnectJob?.cancel()
        // If the job is cancelled during delay, delay throws CancellationException and
        // reconcileConnection is never reached. The isActive check covers a cancel that lands
        // after the delay has resumed.
        reconnectJob = scope.launch {
            delay(delay)
            if (isActive) reconcileConnection()
        }
    }

    fun sendMessage(message: OutboundMessage) {
        // With no socket the message is dropped. WebSocket.send returns false when the socket is
        // closing or its queue is full, and that result is ignored here.
        val s = socket ?: return
        val text = message.toJson().toString()
        s.send(text)
    }

    // ── Request dispatch (method → handler) ───────────────────────────────

    fun handleRequest(req: RequestMessage) {
        // Log every inbound method name.
        Log.i("WellariaControlClient", "📥 ${req.method} (id=${req.id.take(8)}…)")
        // A throw from any branch becomes one error reply with code 1000, so the server always
        // gets an answer unless no socket is set.
        try {
            // Error codes used below: 1002 for an unknown method, 1003 for a missing or invalid
            // parameter, 1007 when no camera is set and 1000 for an exception.
            when (req.method) {
                "stream.start"            -> { onStreamStart?.invoke(); sendResponse(req.id, mapOf("success" to true)) }
                "stream.stop"             -> { onStreamStop?.invoke();  sendResponse(req.id, mapOf("success" to true)) }
                "stream.status"           -> {
                    // The app's one stream as StreamingService reports it (idle while no service runs).
                    val state = StreamingService.currentState.name.lowercase()
                    // The status comes from static StreamingService state, not from this client,
                    // so it works even before a camera is attached.
                    val live = StreamingService.currentStats
                    val stats = mapOf(
                        "state"      to state,
                        "bitrate"    to live.currentBitrate.toInt() / 1000,        // bps → kbps int
                        "fps"        to live.outputFps,
                        "bytes_sent" to live.bytesSent,
                        "rtt"        to live.rtt.toInt(),
                        "dropped"    to live.framesDropped,
                    )
                    sendResponse(req.id, stats)
                }
                "encoder.set_bitrate" -> {
                    // Any JSON number is accepted and truncated by toInt, so 2500.9 becomes 2500.
                    // A missing value or a string such as "2500" gets 1003.
                    val kbps = (req.params["bitrate"] as? Number)?.toInt() ?: run {
                        sendError(req.id, 1003, "Missing 'bitrate'"); return
                    }
                    // Both ends are inclusive: 100 and 50000 pass, and 99 or 50001 get "Out of
                    // range" with nothing saved.
                    if (kbps !in 100..50_000) {
                        sendError(req.id, 1003, "Out of range"); return
                    }
                    settings.setVideoBitrate(kbps)
                    sendResponse(req.id, mapOf("success" to true, "bitrate" to kbps))
                }
                "encoder.set_resolution" -> {
                    // The string is saved without a format check, and the reply tells the caller a
                    // restart is needed before it takes effect.
                    val res = req.params["resolution"] as? String ?: run {
                        sendError(req.id, 1003, "Missing \u0027resolution\u0027"); return
                    }
                    settings.setResolution(res)
                    sendResponse(req.id, mapOf("success" to true, "resolution" to res, "requires_restart" to true))
                }
                "encoder.set_framerate" -> {
                    val fps = (req.params["framerate"] as? Number)?.toInt() ?: run {
                        sendError(req.id, 1003, "Missing \u0027framerate\u0027"); return
                    }
                    // The frame rate is saved as given, with no range test here.
                    settings.setFrameRate(fps)
                    sendResponse(req.id, mapOf("success" to true, "framerate" to fps, "requires_restart" to true))
                }
                "encoder.set" -> {
                    // Collects only the settings actually saved, so the reply shows what took
                    // effect.
                    val applied = mutableMapOf<String, Any>()
                    // Compound setter — accepts any combination of bitrate / resolution / fps.
                    (req.params["bitrate_kbps"] as? Number)?.toInt()?.let { kbps ->
                        if (kbps in 100..50000) {
                            // The `let` returns Unit even when its `if` fails, so the `?:`
                            // fallback is only read when "bitrate_kbps" is missing or not a
                            // number. For example, bitrate_kbps = 60000 with bitrate = 3000 saves
                            // neither, and the out-of-range value is silently left out of
                            // "applied".
                            settings.setVideoBitrate(kbps)
                            applied["bitrate"] = kbps
                        }
                    } ?: (req.params["bitrate"] as? Number)?.toInt()?.let { kbps ->
                        if (kbps in 100..50000) {
                            settings.setVideoBitrate(kbps)
                            applied["bitrate"] = kbps
                        }
                    }
                    // Width and height are used only when "resolution" is absent and both are
                    // numbers: 1920 and 1080 become "1920x1080". If only one is present, the
                    // resolution is left alone.
                    val w = (req.params["width"]  as? Number)?.toInt()
                    val h = (req.params["height"] as? Number)?.toInt()
                    (req.params["resolution"] as? String ?: (if (w != null && h != null) "${w}x${h}" else null))
                        ?.let { res ->
                            settings.setResolution(res)
                            applied["resolution"] = res
                            applied["requires_restart"] = true
                        }
                    ((req.params["fps"] as? Number)?.toInt()
                        ?: (req.params["framerate"] as? Number)?.toInt())
                        ?.let { fps ->
                            settings.setFrameRate(fps)
                            // "fps" wins over "framerate" when both are sent.
                            applied["framerate"] = fps
                            applied["requires_restart"] = true
                        }
                    // success is true even when no key was recognised and "applied" is empty.
                    sendResponse(req.id, mapOf("success" to true, "applied" to applied))
                }
                "camera.switch"      -> {
                    val lens = (req.params["position"] as? String)?.lowercase() ?: run {
                        sendError(req.id, 1003, "Missing \u0027position\u0027"); return
                    }
                    // Any value other than "front" ("back", "rear" or a typo) selects the
                    // non-front camera. With no cameraManager, nothing changes and success is
                    // still reported.
                    cameraManager?.setUseFrontCamera(lens == "front")
                    // Let the host re-attach the running stream to the new lens.
                    onLiveRebind?.invoke()
                    // live_rebind only says whether a rebind callback is set, not whether the
                    // rebind worked.
                    sendResponse(req.id, mapOf(
                        "success"     to true,
                        "position"    to lens,
                        "live_rebind" to  (onLiveRebind != null)
                    ))
                }
                "camera.switch_lens" -> {
                    // Alias of "camera.switch" keyed by "lens".
                    val lens = (req.params["lens"] as? String)?.lowercase() ?: run {
                        sendError(req.id, 1003, "Missing \u0027lens\u0027"); return
                    }
                    // Same handling as camera.switch, except the key read and echoed is "lens".
                    cameraManager?.setUseFrontCamera(lens == "front")
                    onLiveRebind?.invoke()
                    sendResponse(req.id, mapOf(
                        "success"     to true,
                        "lens"        to lens,
                        "live_rebind" to  (onLiveRebind != null),
                    ))
                }
                "bonding.set_mode"   -> {
                    // Persist the operator's bonding-mode choice.
                    val mode = (req.params["mode"] as? String)?.lowercase()
                    // Input is lowercased first, so "Turbo" is accepted. A missing mode becomes
                    // null and takes the error branch, leaving the saved setting unchanged.
                    val canonical = when (mode) {
                        "turbo"     -> "turbo"
                        "stability" -> "stability"
                        else -> { sendError(req.id, 1003, "mode must be 'turbo' or 'stability'"); return }
                    }
                    settings.setControlPreferredBondingMode(canonical)
                    // Read after the mode is saved. requires_restart is true only when a stream is
                    // live at this moment.
                    val wasStreaming = StreamingService.currentState == StreamState.STREAMING
                    sendResponse(req.id, mapOf(
                        "success"          to true,
                        "mode"             to canonical,
                        "requires_restart" to wasStreaming,
                    ))
                    // Announce the new mode as a "bonding.mode_changed" event.
                    val eventData = mapOf("mode" to canonical)
                    // Wall-clock milliseconds, taken after the response has been queued, so the
                    // server receives the reply before the event.
                    val timestamp = System.currentTimeMillis()
                    val ws = socket
                    // The event is skipped when no socket is set. Unlike replies, it is written to
                    // the socket directly instead of through sendMessage.
                    if (ws != null) {
                        val payload = c_2()
                        payload.t("type", "event")
                        payload.t("event", "bonding.mode_changed")
                        payload.t("data", JsonConversions.toJsonElement(eventData))
                        payload.t("timestamp", timestamp)
                        ws.send(payload.toString())
                    }
                    // The callback runs only while streaming. When idle, the saved mode simply
                    // applies to the next stream.
                    if (wasStreaming) {
                        Log.i("WellariaControlClient", "bonding.set_mode=$canonical while streaming \u2014 banner requested")
                        onModeChanged?.invoke(canonical)
                    }
                }
                "bonding.get_mode"   -> {
                    // Returns the mode just saved by bonding.set_mode, or the mapped legacy
                    // setting when none has been saved.
                    sendResponse(req.id, mapOf("mode" to getBondingMode()))
                }
                "camera.get_capabilities" -> {
                    // The capability map is flattened with toString, so the server receives one
                    // string instead of a nested object.
                    val caps = mapOf(
                        "capabilities" to deviceCapabilities.toMap().toString()
                    )
                    sendResponse(req.id, caps)
                }
                "encoder.get_settings" -> {
                    // The saved resolution is returned as "WxH", even when it was originally set
                    // through encoder.set with width and height.
                    val (width, height) = settings.getResolutionDimensions()
                    val payload = mapOf(
                        "resolution"     to "${width}x${height}",
                        "bitrate"        to settings.getVideoBitrate(),
                        "framerate"      to settings.getFrameRate(),
                        "hardware_encoder" to settings.prefs.getBoolean("use_hardware_encoder", true)
                    )
                    sendResponse(req.id, payload)
                }
                "camera.torch"       -> {
                    // A Boolean is used as is, and a number counts as true when nonzero. A missing
                    // value or a string like "true" becomes false and switches the torch off
                    // instead of returning an error.
                    val on = (req.params["on"] as? Boolean)
                        ?: ((req.params["on"] as? Number)?.toInt()?.let { it != 0 } ?: false)
                    cameraManager?.setTorch(on)
                    sendResponse(req.id, mapOf("success" to true, "enabled" to on))
                }
                "camera.toggle_torch" -> {
                    // Toggle counterpart of camera.torch.
                    val on = cameraManager?.toggleTorch() ?: false
                    // With no cameraManager, the reply says "enabled": false without anything
                    // being toggled.
                    sendResponse(req.id, mapOf("success" to true, "enabled" to on))
                }
                "camera.set_exposure" -> {
                    // Exposure compensation value, passed to the camera as is.
                    val ev = (req.params["value"] as? Number)?.toFloat()
                        ?: run { sendError(req.id, 1003, "Missing 'value'"); return }
                    // The value is not range-checked here. It is truncated to Float before it is
                    // echoed.
                    cameraManager?.setExposureCompensation(ev)
                    sendResponse(req.id, mapOf("success" to true, "value" to ev))
                }
                "camera.set_virtual_ptz" -> {
                    // A missing pan or tilt defaults to the centre, 0.5. The camera check comes
                    // after parsing, so a missing camera gives 1007 rather than a silent success.
                    val pan = (req.params["pan"] as? Number)?.toDouble() ?: 0.5
                    val tilt = (req.params["tilt"] as? Number)?.toDouble() ?: 0.5
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    cam.setVirtualPanTilt(pan, tilt)
                    sendResponse(req.id, mapOf("success" to true, "pan" to pan, "tilt" to tilt))
                }
                "camera.set_virtual_pan" -> {
                    // Pan-only setter, paired with set_virtual_ptz.
                    val pan = (req.params["pan"] as? Number)?.toDouble()
                        ?: run { sendError(req.id, 1003, "Missing 'pan' (0..1)"); return }
                    // Unlike set_virtual_ptz, a missing pan is an error here rather than
                    // defaulting to 0.5.
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    cam.setVirtualPan(pan)
                    sendResponse(req.id, mapOf("success" to true, "pan" to pan))
                }
                "camera.set_virtual_tilt" -> {
                    val tilt = (req.params["tilt"] as? Number)?.toDouble()
                        ?: run { sendError(req.id, 1003, "Missing 'tilt' (0..1)"); return }
                    // Same order as pan: the parameter is checked first (1003), then the camera
                    // (1007).
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    cam.setVirtualTilt(tilt)
                    sendResponse(req.id, mapOf("success" to true, "tilt" to tilt))
                }
                "camera.reset_virtual_ptz" -> {
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    cam.resetVirtualPTZ()
                    // The reply reports the centre constants rather than reading the position back
                    // from the camera.
                    sendResponse(req.id, mapOf(
                        "success" to true, "pan" to 0.5, "tilt" to 0.5,
                    ))
                }
                "camera.get_virtual_ptz_status" -> {
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    // Read-only: returns the camera's current PTZ state and changes nothing.
                    sendResponse(req.id, mapOf(
                        "enabled" to cam.isVirtualPTZEnabled,
                        "pan" to cam.virtualPan,
                        "tilt" to cam.virtualTilt,
                        "headroom_h" to cam.virtualPTZHeadroomH,
                        "headroom_v" to cam.virtualPTZHeadroomV,
                    ))
                }
                "camera.set_focus_point" -> {
                    val x = (req.params["x"] as? Number)?.toFloat()
                        ?: run { sendError(req.id, 1003, "Missing 'x'"); return }
                    val y = (req.params["y"] as? Number)?.toFloat()
                        ?: run { sendError(req.id, 1003, "Missing 'y'"); return }
                    // Both ends are inclusive: 0 and 1 pass, and 1.01 fails. NaN is not in the
                    // range, so it is rejected as well.
                    if (x !in 0f..1f || y !in 0f..1f) {
                        sendError(req.id, 1003, "x/y must be 0..1 (normalised)"); return
                    }
                    cameraManager?.setFocusPoint(x, y)
                    sendResponse(req.id, mapOf("success" to true, "x" to x, "y" to y))
                }
                "camera.set_autofocus" -> {
                    // Unlike camera.torch, a missing or non-numeric "enabled" is an error, not
                    // false.
                    val on = (req.params["enabled"] as? Boolean)
                        ?: ((req.params["enabled"] as? Number)?.toInt()?.let { it != 0 })
                        ?: run { sendError(req.id, 1003, "Missing 'enabled'"); return }
                    cameraManager?.setAutofocusEnabled(on)
                    sendResponse(req.id, mapOf("success" to true, "enabled" to on))
                }
                "camera.enable_virtual_ptz" -> {
                    val on = (req.params["enabled"] as? Boolean)
                        ?: ((req.params["enabled"] as? Number)?.toInt()?.let { it != 0 })
                        ?: run { sendError(req.id, 1003, "Missing 'enabled'"); return }
                    val cam = cameraManager ?: run {
                        sendError(req.id, 1007, "Camera not available"); return
                    }
                    cam.enableVirtualPTZ(on)
                    // The headrooms are read after enableVirtualPTZ, so they show the state after
                    // the change.
                    sendResponse(req.id, mapOf(
                        "success" to true,
                        "enabled" to on,
                        "headroom_h" to cam.virtualPTZHeadroomH,
                        "headroom_v" to cam.virtualPTZHeadroomV,
                    ))
                }
                "camera.set_zoom"    -> {
                    val level = (req.params["level"] as? Number)?.toFloat()
                        ?: run { sendError(req.id, 1003, "Missing \u0027level\u0027"); return }
                    // The level is passed on as is. With no cameraManager, the reply still reports
                    // success with the requested level.
                    cameraManager?.setZoom(level)
                    sendResponse(req.id, mapOf("success" to true, "level" to level))
                }
                else                 ->
                    sendError(req.id, 1002, "Unknown method: ${req.method}")
            }
        } catch (e: Exception) {
            // Only Exception is caught, so an Error still propagates. A null message falls back to
            // "internal error".
            Log.w("WellariaControlClient", "Request handler threw: ${e.message}")
            sendError(req.id, 1000, e.message ?: "internal error")
        }
    }

    // ── Transmit helpers ──────────────────────────────────────────────────

    fun sendResponse(id: String, result: Map<String, Any?>) {
        // Every success reply passes through sendMessage, so it is dropped when no socket is set.
        sendMessage(ResponseMessage(id, result, null, 12))
    }

    fun sendError(id: String, code: Int, message: String) {
        // Error replies take the same path through sendMessage and are dropped the same way when
        // no socket is set.
        sendMessage(MessageFactory.error(id, code, message))
    }

    /**
     * Static entry points take the client as an argument and forward to the instance methods.
     */
    companion object {
        /** As the socket listener's coroutines call it. */
        @JvmStatic
        fun onSocketDropped(client: WellariaControlClient) = client.onSocketDropped()

        /**
         * Forwards to the instance method, which must run on the main thread, like the rest of the
         * state handling in this class.
         */
        @JvmStatic
        fun reconcileConnection(client: WellariaControlClient) = client.reconcileConnection()
    }
}
