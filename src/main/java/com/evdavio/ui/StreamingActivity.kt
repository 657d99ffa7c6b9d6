package com.evdavio.ui

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.camera.ui.CameraScreenBinding
import app.coroutines.LaunchedJob
import app.ui.handlers.ActivityResultRouter
import app.ui.handlers.BondingModeItemListener
import app.ui.handlers.BondingModeSelection
import app.ui.handlers.CameraDisconnectCallback
import app.ui.handlers.ConnectionState
import app.ui.handlers.DiscoveredStreamersObserver
import app.ui.handlers.PanTiltClickListener
import app.ui.handlers.SampleSink
import app.ui.handlers.SimSliderListener
import app.ui.handlers.StreamPhase
import app.ui.handlers.StreamStateHandlerJob
import app.ui.handlers.StreamStatsUpdater
import app.ui.handlers.StreamerClickListener
import app.ui.handlers.StreamerInfoCollector
import app.ui.handlers.StreamingActionRunnable
import app.ui.handlers.StreamingControlListener
import app.ui.handlers.StreamingErrorRunnable
import app.ui.handlers.StreamingServiceConnection
import app.ui.handlers.ThermalStatusListener
import app.ui.handlers.TorchPtzToggleListener
import app.ui.handlers.UvcCameraCallback
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.streaming.AudioCapture
import com.evdavio.streaming.CameraManager
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamStats
import com.evdavio.streaming.StreamingService
import com.evdavio.streaming.UvcCameraManager
import com.evdavio.wellaria.WellaRiaManager
import com.wellaria.sdk.BoosterInfo
import com.wellaria.sdk.GroupStats
import com.wellaria.sdk.StreamerInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ui.DialogOwner

/**
 * The live-streaming screen: camera preview and capture (internal CameraX camera, or an external
 * UVC camera when settings ask for one and one is attached), microphone capture, the go-live/stop
 * control, camera controls (switch, zoom, exposure, torch, focus, virtual pan/tilt, headless) and
 * the live stats. The stream itself runs in [StreamingService], which this screen binds; frames and
 * samples go to it through [SampleSink]. Started with extra `auto_start` = true it goes live as soon
 * as the service is bound.
 */
class StreamingActivity : DialogOwner() {

    lateinit var binding: CameraScreenBinding
    lateinit var cameraManager: CameraManager
    lateinit var audioCapture: AudioCapture
    @JvmField var uvcCameraManager: UvcCameraManager? = null
    @JvmField var streamingService: StreamingService? = null
    @JvmField var serviceBound = false
    @JvmField var usingExternalCamera = false
    @JvmField var statsJob: Job? = null
    @JvmField var connectionState = StreamPhase.INIT
    @JvmField var srtState = ConnectionState.DISCONNECTED
    @JvmField var panPosition = 0.5
    @JvmField var tiltPosition = 0.5
    @JvmField var zoomLevel = 1.0f
    @JvmField var exposureCompensation = 0.0f
    @JvmField var headless = false
    /** Set once the software-encoder notice has been shown. */
    @JvmField var pauseRequested = false
    /** Panel toggles of the on-screen controls (StreamingControlListener). */
    @JvmField var statsVisible = false
    @JvmField var overlayHidden = false
    @JvmField var bottomBarHidden = false
    @JvmField var ptzDpadVisible = true
    /** Booster mode: set while a streamer is joined, so losing it shows the paused notice once. */
    @JvmField var ptzPending = false
    /** Booster mode: the stats job (BoostStatsUpdater) while a streamer is joined. */
    @JvmField var restoreJob: LaunchedJob? = null
    /** The booster's QR scan; its result joins the streamer. */
    @Suppress("UNCHECKED_CAST")
    @JvmField val boosterScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
        ActivityResultRouter(1, this) as ActivityResultCallback<c.a_2>)
    /** The bonding modes of the live bonding-mode dropdown, in the adapter's order. */
    @JvmField val bondingModes: List<BondingModeSelection> = listOf(
        BondingModeSelection("Turbo", "Turbo", "Sends on every path as fast as each one takes."),
        BondingModeSelection("Smart Balance", "Smart Balance", "Shares packets by each path's measured capacity."),
        BondingModeSelection("Redundant", "Redundant", "Sends every packet over both paths."),
        BondingModeSelection("Hitless Merge", "Hitless Merge", "Duplicates packets; the server keeps the first copy."),
        BondingModeSelection("Round Robin", "Round Robin", "Alternates packets between the paths."),
        BondingModeSelection("Weighted", "Weighted", "Shares packets by fixed path weights."),
        BondingModeSelection("WiFi Preferred", "WiFi Preferred", "Uses Wi-Fi, cellular only for what Wi-Fi cannot carry.")
    )

    private val serviceConnection = StreamingServiceConnection(this)
    private val statsUpdater = StreamStatsUpdater(this)
    private val videoSink = SampleSink(this, 1)
    private val audioSink = SampleSink(this, 0)
    private val thermalListener = ThermalStatusListener(this)
    private var autoStartPending = false
    private var autofocusLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CameraScreenBinding.inflate(layoutInflater)
        setContentView(binding.rootView)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        cameraManager = CameraManager(this)
        cameraManager.onPTZStateChanged = { enabled, pan, tilt ->
            runOnUiThread(app.ui.handlers.StreamingStateUpdater(this, pan, tilt, enabled))
        }
        // An error the camera could not recover from ends the stream.
        cameraManager.onCameraError = { error ->
            Log.e(TAG, "Unrecoverable camera error: $error")
            runOnUiThread(StreamingErrorRunnable(this, error, 2))
        }
        // Remote control acts on this screen's camera while the screen holds it (taken back in onDestroy).
        val control = EvdaVioApp.instance.controlClient
        control.cameraManager = cameraManager
        control.onLiveRebind = { runOnUiThread { cameraManager.start(this, binding.previewView) } }
        @Suppress("UNCHECKED_CAST")
        control.onModeChanged = UvcCameraCallback(this, 3) as (String) -> Unit
        audioCapture = AudioCapture()
        if (EvdaVioApp.instance.settings.prefs.getBoolean("use_external_camera", false)) {
            uvcCameraManager = UvcCameraManager(this).also { uvc ->
                @Suppress("UNCHECKED_CAST")
                uvc.onCameraDisconnected = CameraDisconnectCallback(this, 0) as () -> Unit
                uvc.onCameraError = { error ->
                    Log.e(TAG, "UVC camera error: $error")
                    runOnUiThread(StreamingErrorRunnable(this, error, 1))
                }
                uvc.initialize()
            }
        }
        autoStartPending = intent.getBooleanExtra("auto_start", false)
        try {
            (getSystemService(Context.POWER_SERVICE) as PowerManager).addThermalStatusListener(mainExecutor, thermalListener)
        } catch (e: RuntimeException) {
            // No thermal service on this device.
            Log.w(TAG, "Thermal status not available: ${e.message}")
        }

        setupControls()
        if (EvdaVioApp.instance.settings.getTransportMode() == com.evdavio.streaming.TransportMode.WELLARIA) setupBondingControls()
        updateConnectionStatus(StreamPhase.INIT)
        updateSrtStatus(ConnectionState.DISCONNECTED)
        updateZoomLabel()
        updateExposureLabel()
        updatePtzLabels()

        bindService(Intent(this, StreamingService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupControls() {
        binding.titleText.text = ""
        binding.primaryButton.text = getString(R.string.stream_go_live)
        binding.primaryButton.setOnClickListener {
            val state = streamingService?.streamState?.value
            if (state == StreamState.STREAMING || state == StreamState.STARTING || state == StreamState.RECONNECTING) {
                if (isBoosterMode()) StreamingControlListener(this, 5).onClick(it) else stopStreaming()
            } else {
                startStreaming()
            }
        }
        binding.lensButton.contentDescription = "Switch camera"
        binding.lensButton.setOnClickListener { StreamingActionRunnable(this, 3).run() }

        binding.optionOneButton.text = "Zoom +"
        binding.optionOneButton.setOnClickListener(StreamingControlListener(this, 13))
        binding.optionTwoButton.text = "Zoom −"
        binding.optionTwoButton.setOnClickListener(StreamingControlListener(this, 14))
        binding.optionThreeButton.text = "EV +"
        binding.optionThreeButton.setOnClickListener(StreamingControlListener(this, 15))
        binding.optionFourButton.text = "EV −"
        binding.optionFourButton.setOnClickListener(StreamingControlListener(this, 16))
        binding.optionFiveButton.text = "Reset zoom/EV"
        binding.optionFiveButton.setOnClickListener(StreamingControlListener(this, 17))
        binding.optionSixButton.text = "Headless"
        binding.optionSixButton.setOnClickListener(StreamingControlListener(this, 6))
        binding.optionSevenButton.text = "Lock focus"
        binding.optionSevenButton.setOnClickListener {
            autofocusLocked = !autofocusLocked
            cameraManager.setAutofocusEnabled(!autofocusLocked)
            binding.optionSevenButton.text = if (autofocusLocked) "Autofocus" else "Lock focus"
        }
        binding.optionEightButton.text = "Pan left"
        binding.optionEightButton.setOnClickListener(PanTiltClickListener(this, 0.0, 0.5))
        binding.optionNineButton.text = "Center PTZ"
        binding.optionNineButton.setOnClickListener(StreamingControlListener(this, 20))
        binding.autoModeSwitch.text = "Torch"
        binding.autoModeSwitch.setOnCheckedChangeListener(TorchPtzToggleListener(this, 0))
        binding.gridSwitch.text = "Virtual PTZ"
        binding.gridSwitch.setOnCheckedChangeListener(TorchPtzToggleListener(this, 1))
        binding.previewView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP && v.width > 0 && v.height > 0) {
                cameraManager.setFocusPoint(event.x / v.width, event.y / v.height)
            }
            true
        }
    }

    /** The bonded-uplink controls: the live bonding-mode dropdown and the network-simulation sliders. */
    private fun setupBondingControls() {
        val settings = EvdaVioApp.instance.settings
        val manager = WellaRiaManager.getInstance(this)
        binding.presetDropdown.setAdapter(android.widget.ArrayAdapter(this, android.R.layout.simple_list_item_1, bondingModes.map { it.displayName }))
        binding.presetDropdown.setOnItemClickListener(BondingModeItemListener(this, manager, settings))
        binding.presetDropdown.setText(manager.bondingMode.displayName, false)
        binding.presetDropdown.visibility = View.VISIBLE
        binding.sliderLabelOneText.text = "Network simulation (WiFi loss, WiFi latency, cell loss, cell latency)"
        val sliders = listOf(binding.exposureSlider, binding.zoomSlider, binding.focusSlider, binding.temperatureSlider)
        val stored = listOf(settings.getWellariaWifiSimLoss(), settings.getWellariaWifiSimLatency(), settings.getWellariaCellSimLoss(), settings.getWellariaCellSimLatency())
        sliders.forEachIndexed { i, slider ->
            slider.value = stored[i].toFloat()
            slider.addOnChangeListener(SimSliderListener(this, settings, i))
            slider.visibility = View.VISIBLE
        }
        applyNetworkSimulation()
        // A streamer shows boosters its join code.
        if (settings.getMultiPhoneRole() == WellaRiaManager.MultiPhoneRole.STREAMER) {
            binding.recordButton.text = getString(R.string.booster_qr_button)
            binding.recordButton.setOnClickListener(StreamingControlListener(this, 2))
            binding.recordButton.visibility = View.VISIBLE
        }
        // A booster scans a streamer's code or picks one that discovery found; joined, it can pause.
        if (settings.getMultiPhoneRole() == WellaRiaManager.MultiPhoneRole.BOOSTER) {
            binding.recordButton.text = getString(R.string.booster_scan_button)
            binding.recordButton.setOnClickListener(StreamingControlListener(this, 3))
            binding.recordButton.visibility = View.VISIBLE
            binding.actionButton.text = getString(R.string.booster_pause)
            binding.actionButton.setOnClickListener(StreamingControlListener(this, 4))
            lifecycleScope.launch { DiscoveredStreamersObserver(manager, this@StreamingActivity).invoke() }
            lifecycleScope.launch {
                manager.connectedStreamer.collect { StreamerInfoCollector(manager, this@StreamingActivity, null).invoke(it, null) }
            }
        }
    }

    /** Starts the service (so the stream outlives this screen's binding) and goes live. */
    fun startStreaming() {
        val svc = streamingService ?: return
        startService(Intent(this, StreamingService::class.java))
        svc.startStreaming()
    }

    fun stopStreaming() {
        streamingService?.stopStreaming()
    }

    /** Called with every stream state from the service. */
    fun updateConnectionState(state: StreamState) {
        val svc = streamingService ?: return
        StreamStateHandlerJob(svc, this, null).invoke(state, null)
        val live = state == StreamState.STREAMING || state == StreamState.STARTING || state == StreamState.RECONNECTING
        binding.primaryButton.text = getString(if (live) R.string.stream_stop else R.string.stream_go_live)
        if (autoStartPending && state == StreamState.IDLE) {
            autoStartPending = false
            startStreaming()
        }
    }

    fun updateStreamStats(stats: StreamStats?) {
        statsUpdater.update(stats)
    }

    fun updateConnectionStatus(phase: StreamPhase) {
        connectionState = phase
        val (label, color) = when (phase) {
            StreamPhase.INIT -> "READY" to R.color.text_secondary
            StreamPhase.CONNECTING -> "CONNECTING" to R.color.status_connecting
            StreamPhase.LIVE -> "LIVE" to R.color.status_connected
            StreamPhase.RECONNECTING -> "RECONNECTING" to R.color.status_warning
            StreamPhase.ERROR -> "ERROR" to R.color.status_error
            StreamPhase.OFF -> "OFF" to R.color.text_hint
        }
        binding.statusText.text = label
        binding.statusText.setTextColor(ContextCompat.getColor(this, color))
    }

    fun updateSrtStatus(state: ConnectionState) {
        srtState = state
        val transport = EvdaVioApp.instance.settings.getTransportMode()
        binding.captionText.text = "$transport: " + when (state) {
            ConnectionState.DISCONNECTED -> "Disconnected"
            ConnectionState.CONNECTING -> "Connecting..."
            ConnectionState.CONNECTED -> "Connected"
            ConnectionState.RECONNECTING -> "Connection Lost"
        }
    }

    fun updatePictureInPictureParams() {
        try {
            setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        } catch (e: Exception) {
            Log.d(TAG, "PiP params not applied: ${e.message}")
        }
    }

    fun startInternalCamera(width: Int, height: Int, fps: Int) {
        usingExternalCamera = false
        binding.cameraTextureView.visibility = View.GONE
        binding.previewView.visibility = View.VISIBLE
        cameraManager.targetResolution = Size(width, height)
        cameraManager.setTargetFrameRate(fps)
        cameraManager.setFrameCallback { data, w, h, ts -> pushVideoFrame(data, w, h, ts) }
        cameraManager.start(this, binding.previewView)
        Log.i(TAG, "Internal camera: target ${width}x${height}@$fps")
    }

    /** Leaves the external camera (none attached, or it went away) for the internal one. */
    fun fallBackToInternalCamera() {
        Log.w(TAG, "Falling back to the internal camera")
        uvcCameraManager?.stop()
        val s = EvdaVioApp.instance.settings
        val dims = s.getResolutionDimensions()
        startInternalCamera((dims.first as Number).toInt(), (dims.second as Number).toInt(), s.getFrameRate())
    }

    fun pushVideoFrame(data: ByteArray, width: Int, height: Int, timestamp: Long) {
        videoSink.pushSamples(timestamp, data, width, height)
    }

    fun pushAudioSamples(data: ByteArray, offset: Int, length: Int, timestamp: Long) {
        audioSink.pushSamples(timestamp, data, offset, length)
    }

    /** Drops the preview (capture and streaming go on). */
    fun enterHeadless() {
        headless = true
        cameraManager.enterHeadlessMode()
        binding.previewView.visibility = View.INVISIBLE
        binding.optionSixButton.text = "Show preview"
    }

    fun exitHeadless() {
        headless = false
        cameraManager.exitHeadlessMode()
        binding.previewView.visibility = View.VISIBLE
        binding.optionSixButton.text = "Headless"
    }

    fun updateZoomLabel() {
        binding.zoomText.text = "Zoom %.1fx".format(zoomLevel)
    }

    fun updateExposureLabel() {
        binding.exposureText.text = "EV %+.1f".format(exposureCompensation)
    }

    /** Shows or hides the virtual-PTZ pan control. */
    fun updatePtzDpad() {
        binding.optionEightButton.visibility = if (ptzDpadVisible) View.VISIBLE else View.GONE
    }

    fun updatePtzLabels() {
        binding.footerLabelText.text = "Pan %d%%  Tilt %d%%".format((panPosition * 100).toInt(), (tiltPosition * 100).toInt())
    }

    fun updatePtzIndicator() {
        binding.footerHintText.text = if (cameraManager.isVirtualPTZEnabled) "PTZ ●" else ""
    }

    /** Under virtual PTZ the preview shows the full capture; it is scaled so the crop fills it. */
    fun updateCameraPreviewScale() {
        val capture = cameraManager.getCaptureResolution()
        val target = cameraManager.targetResolution
        val scale = if (cameraManager.isVirtualPTZEnabled && capture != null && capture.width > target.width) {
            capture.width.toFloat() / target.width
        } else 1f
        binding.previewView.scaleX = scale
        binding.previewView.scaleY = scale
    }

    /** Paints a path pill's indicator: the connected colour while the path carries traffic. */
    fun tintPill(indicator: View, active: Boolean) {
        indicator.setBackgroundColor(ContextCompat.getColor(this, if (active) R.color.status_connected else R.color.text_hint))
    }

    override fun onDestroy() {
        // Leaving the screen ends the stream (its camera and microphone go with the screen).
        if (isFinishing) stopStreaming()
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        statsJob?.cancel()
        try {
            (getSystemService(Context.POWER_SERVICE) as PowerManager).removeThermalStatusListener(thermalListener)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Thermal status listener not removed: ${e.message}")
        }
        audioCapture.stop()
        val control = EvdaVioApp.instance.controlClient
        if (control.cameraManager === cameraManager) {
            control.cameraManager = null
            control.onLiveRebind = null
            control.onModeChanged = null
        }
        cameraManager.release()
        uvcCameraManager?.release()
        super.onDestroy()
    }

    /** Joins the chosen discovered streamer as its booster. */
    fun joinStreamer(streamer: StreamerInfo) {
        streamingService?.joinStreamer(streamer)
    }

    companion object {
        private const val TAG = "StreamingActivity"

        /** Applies the stored network-simulation settings to the bond session. */
        @JvmStatic
        fun applyNetworkSimulation() {
            val s = EvdaVioApp.instance.settings
            WellaRiaManager.getInstance().setNetworkSimulation(
                s.getWellariaWifiSimLoss(), s.getWellariaWifiSimLatency(), s.getWellariaCellSimLoss(), s.getWellariaCellSimLatency()
            )
        }

        /** "1.5 Mbps" from 1500 kbps; rates under 1000 kbps stay in kbps. */
        @JvmStatic
        fun formatBitrate(kbps: Int): String =
            if (kbps >= 1000) String.format(java.util.Locale.US, "%.1f Mbps", kbps / 1000.0) else "$kbps kbps"

        /** One path's line of the stats panel: name, share of packets, RTT and loss, or "off". */
        @JvmStatic
        fun formatPathLabel(name: String, channel: WellaRiaManager.WellaRiaChannel?, packetPercent: Double): CharSequence {
            if (channel == null || !channel.isActive) return "$name off"
            return String.format(java.util.Locale.US, "%s %.0f%% · %s · %d ms · %.1f%% loss",
                name, packetPercent, formatBitrate(channel.bitrateKbps), channel.rttMs, channel.lossPercent)
        }

        /** Green under 100 ms, amber under 250 ms, red above. */
        @JvmStatic
        fun colorForLatency(ms: Double): Int = when {
            ms < 100 -> android.graphics.Color.parseColor("#22c55e")
            ms < 250 -> android.graphics.Color.parseColor("#f59e0b")
            else -> android.graphics.Color.parseColor("#ef4444")
        }

        /** The streamer's fleet panel: the boosters that joined and the group's uplink. */
        @JvmStatic
        fun updateFleetPanel(activity: StreamingActivity, boosters: List<BoosterInfo>, stats: GroupStats?) {
            val b = activity.binding
            if (boosters.isEmpty() && stats == null) {
                b.levelValueText.text = ""
                b.levelHintText.text = ""
                return
            }
            b.levelValueText.text = "Boosters: ${boosters.size}" +
                (stats?.let { " · group ${formatBitrate(it.totalUplinkKbps)} · target ${formatBitrate(it.abrTargetKbps)}" } ?: "")
            b.levelHintText.text = boosters.joinToString("\n") { "${it.name} (${it.state}) ${formatBitrate(it.uplinkCapacityKbps)}" }
        }

        /** Booster mode: while a streamer is joined, the side controls keep clear of the pause button. */
        @JvmStatic
        fun setControlsSideInset(activity: StreamingActivity, inset: Boolean) {
            val px = if (inset) (activity.resources.displayMetrics.density * 72).toInt() else 0
            activity.binding.rightPanel.setPaddingRelative(0, 0, px, 0)
        }

        /** Booster mode: the streamers discovery found, offered on the join button (one directly, more in a picker). */
        @JvmStatic
        fun showDiscoveredStreamers(activity: StreamingActivity, streamers: List<StreamerInfo>) {
            val button = activity.binding.secondaryButton
            button.visibility = if (streamers.isEmpty()) View.GONE else View.VISIBLE
            if (streamers.isEmpty()) return
            button.text = if (streamers.size == 1) "Join ${streamers[0].name}" else "Choose streamer (${streamers.size})"
            button.setOnClickListener(StreamerClickListener(activity, streamers, if (streamers.size == 1) 0 else 1))
        }

        /** Booster mode: this phone relays another streamer's uplink and captures nothing. */
        @JvmStatic
        fun isBoosterMode(): Boolean = WellaRiaManager.isInitialized() &&
            WellaRiaManager.getInstance().multiPhoneRole.value == WellaRiaManager.MultiPhoneRole.BOOSTER
    }
}
