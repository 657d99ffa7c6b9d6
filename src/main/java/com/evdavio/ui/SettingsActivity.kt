package com.evdavio.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.camera.ui.ActivitySettingsBinding
import app.control.ControlConnectionState
import app.logging.FileLogger
import app.logging.SettingsRepository
import app.refs.ServerListState
import app.ui.handlers.BondingModeOption
import app.ui.handlers.BondingPreset
import app.ui.handlers.ColorFormatOption
import app.ui.handlers.OutputProtocol
import app.ui.handlers.RtmpPresetConfig
import app.ui.handlers.ServerOptionClickListener
import app.ui.handlers.SettingsClickListener2
import app.ui.handlers.SettingsItemClickListener
import app.ui.handlers.SettingsRegionFetcher
import app.ui.handlers.SettingsSelectionListener
import app.ui.handlers.SettingsServerFetcher
import app.ui.handlers.SettingsSliderLabelListener
import app.ui.handlers.SettingsSwitchListener
import app.ui.handlers.SettingsToggleListener
import app.ui.handlers.SrtEndpoint
import app.ui.handlers.StreamDetails
import app.ui.handlers.SupportedProfilesFunction
import app.ui.handlers.VideoPreset
import app.ui.handlers.runServerPicker
import app.boot.BillingStateLambda
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.billing.SubscriptionTier
import com.evdavio.streaming.DeviceCapabilityScanner
import com.evdavio.streaming.EncoderPreset
import com.evdavio.streaming.TransportMode
import com.evdavio.streaming.VideoCodec
import com.evdavio.wellaria.ServerDiscoveryManager
import com.google.android.material.slider.Slider
import java.util.function.Supplier
import kotlinx.coroutines.launch
import ui.DialogOwner

/**
 * The settings screen: stream, destination, video, audio, reconnect, WellaRia bonding and logging
 * settings over the "evdavio_settings" preferences. The handlers in app.ui.handlers serve its
 * views; this class fills the form from the stored settings and writes it back on Save.
 */
class SettingsActivity : DialogOwner() {

    companion object {
        private const val TAG = "SettingsActivity"
    }

    lateinit var binding: ActivitySettingsBinding
    lateinit var settings: SettingsRepository
    val discoveryManager: ServerDiscoveryManager = ServerDiscoveryManager.getInstance()

    /** Opens the bond-config QR scanner; its result reloads the form. */
    lateinit var exportFileLauncher: ActivityResultLauncher<Intent>
    /** Opens pairing with the studio box; its result refreshes the pairing status. */
    lateinit var exportLauncher: ActivityResultLauncher<Intent>

    /** Debug-mode tap sequence: time of the last tap and the taps counted so far. */
    var lastUpdateTime = 0L
    var pendingCount = 0

    /** Index of the chosen video preset in [supportedVideoPresets]'s list. */
    @JvmField var pendingIndex = -1
    /** The chosen WellaRia merge-buffer delay in ms. */
    @JvmField var mergeBufferMs = 500
    @JvmField var formatOptions: Iterable<ColorFormatOption> = emptyList()

    @JvmField val videoQualityPresets: List<VideoPreset> = listOf(
        VideoPreset("720p 30 fps", "720p", 1280, 720, 3000, 30, VideoCodec.H264),
        VideoPreset("1080p 30 fps", "1080p", 1920, 1080, 6000, 30, VideoCodec.H264),
        VideoPreset("1080p 60 fps", "1080p", 1920, 1080, 9000, 60, VideoCodec.H264),
        VideoPreset("1080p 30 fps HEVC", "1080p", 1920, 1080, 4000, 30, VideoCodec.HEVC),
        VideoPreset("4K 30 fps HEVC", "2160p", 3840, 2160, 20000, 30, VideoCodec.HEVC)
    )

    /** The presets this device may use (every preset in debug mode). */
    @JvmField val supportedVideoPresets: Supplier<List<VideoPreset>> = Supplier {
        @Suppress("UNCHECKED_CAST")
        SupportedProfilesFunction(this).invoke() as List<VideoPreset>
    }

    /** RTMP server presets, for the direct RTMP destination and for WellaRia's RTMP egress. */
    @JvmField val encoderPresets: List<RtmpPresetConfig> = listOf(
        RtmpPresetConfig("custom", "Custom", "", 1935, "live", "Enter your server's RTMP URL and stream key."),
        RtmpPresetConfig("youtube", "YouTube Live", "a.rtmp.youtube.com", 1935, "live2", "Stream key from YouTube Studio."),
        RtmpPresetConfig("twitch", "Twitch", "live.twitch.tv", 1935, "app", "Stream key from the Twitch dashboard."),
        RtmpPresetConfig("facebook", "Facebook Live", "live-api-s.facebook.com", 443, "rtmp", "Stream key from Live Producer.")
    )

    @JvmField val audioEncoderLabels: List<String> = listOf("ffmpeg", "mediacodec")
    @JvmField val audioCodecLabels: Map<String, String> = mapOf(
        "ffmpeg" to "Software AAC encoder. Same output on every device.",
        "mediacodec" to "The device's hardware AAC encoder. Lower CPU use."
    )

    @JvmField val bondingPresetOptions: List<BondingPreset> = listOf(
        BondingPreset("balanced", "Balanced", "Spreads packets over Wi-Fi and cellular by their measured capacity."),
        BondingPreset("low_latency", "Low latency", "Short buffers; drops late packets rather than waiting."),
        BondingPreset("reliable", "Reliable", "Longer buffers and more retransmission for unstable networks.")
    )

    @JvmField val bondingModeOptions: List<BondingModeOption> = listOf(
        BondingModeOption("aggregate", "Aggregate", "Adds the paths' bandwidth together."),
        BondingModeOption("redundant", "Redundant", "Sends every packet over both paths."),
        BondingModeOption("failover", "Failover", "Uses Wi-Fi and switches to cellular when it fails.")
    )

    private val resolutions = listOf("480p", "720p", "1080p", "1440p", "2160p")
    private val frameRates = listOf("24", "25", "29.97", "30", "50", "60")
    private val codecLabels = listOf("H.264 (AVC)", "HEVC (H.265)")
    private val audioBitrates = listOf("64", "96", "128", "192", "256")
    private val sampleRates = listOf("44100", "48000")
    private val socketCounts = listOf(0, 1, 2, 4, 8)
    private val burstSizes = listOf(200, 100, 400, 0)
    private val mergeBuffers = listOf(0, 250, 500, 1000, 2000, 3000, 5000)
    private val mtus = listOf(1500, 1400, 1300)
    private val roles = listOf("streamer", "booster")

    /** The transport the form shows; stored on Save. */
    var selectedTransport: TransportMode = TransportMode.WELLARIA
        private set
    private var applyingTransport = false

    /** The server picker's current choice (an option id: auto, region:<id>, custom or a debug pin). */
    private var selectedServerId = "auto"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = EvdaVioApp.instance.settings
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.rootScrollView)

        exportFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { loadSettingsSafely() }
        exportLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { updatePairingStatus() }

        setupDropdowns()
        loadSettingsSafely()
        setupListeners()
        lifecycleScope.launch { runServerPicker(this@SettingsActivity) }
        lifecycleScope.launch { EvdaVioApp.instance.controlClient.connectionState.collect(BillingStateLambda(this@SettingsActivity, 2)) }
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    private fun AutoCompleteTextView.options(items: List<String>) {
        setAdapter(ArrayAdapter(this@SettingsActivity, android.R.layout.simple_dropdown_item_1line, items))
    }

    private fun setupDropdowns() {
        val b = binding
        b.spinnerMultiPhoneRole.options(listOf("Streamer", "Booster"))
        b.spinnerVideoPreset.options(supportedVideoPresets.get().map { it.label })
        b.spinnerVideoCodec.options(codecLabels)
        b.inputResolution.options(resolutions)
        b.inputFramerate.options(frameRates)
        b.spinnerSocketsPerPath.options(listOf("Auto", "1", "2", "4", "8"))
        b.spinnerGroupsPerBurst.options(listOf("200 (default)", "100", "400", "EDPF"))
        b.spinnerMergeBuffer.options(mergeBuffers.map { "$it ms" })
        b.spinnerMtu.options(mtus.map { it.toString() })
        b.spinnerTsPacketsPerIp.options((1..7).map { it.toString() })
        b.spinnerRtmpPreset.options(encoderPresets.map { it.displayName })
        b.spinnerWellariaRtmpPreset.options(encoderPresets.map { it.displayName })
        b.inputAudioCodec.options(audioEncoderLabels)
        b.inputAudioBitrate.options(audioBitrates)
        b.inputSampleRate.options(sampleRates)
        b.spinnerBondingPreset.options(bondingPresetOptions.map { it.displayName })
        b.inputWellariaBondingMode.options(bondingModeOptions.map { it.displayName })
        b.inputEncoderPreset.options(EncoderPreset.values().map { it.name.lowercase() })
        b.inputKeyframeInterval.options(listOf("1", "2", "3", "4", "5"))
        b.inputBFrames.options(listOf("0", "1", "2", "3"))
        b.inputBitDepth.options(listOf("8-bit", "10-bit"))
        b.inputColorSpace.options(listOf("auto", "bt709", "bt2020"))
        refreshFormatOptions(false)
    }

    private fun setupListeners() {
        val b = binding
        val subscriptionManager = EvdaVioApp.instance.subscriptionManager
        val items = listOf(
            b.spinnerMultiPhoneRole, b.spinnerVideoPreset, b.spinnerVideoCodec, b.spinnerSocketsPerPath,
            b.spinnerGroupsPerBurst, b.spinnerMergeBuffer, b.spinnerMtu, b.inputColorFormat, b.inputBitDepth,
            b.spinnerTsPacketsPerIp, b.spinnerRtmpPreset, b.inputAudioCodec, b.spinnerWellariaRtmpPreset,
            b.spinnerBondingPreset, b.inputWellariaBondingMode
        )
        items.forEachIndexed { i, view -> view.onItemClickListener = SettingsItemClickListener(this, i) }

        val sliders = listOf(
            b.sliderSrtLatency, b.sliderWellariaArqWindow, b.sliderWellariaEgressLatency, b.sliderVideoBitrate,
            b.sliderAbrMinBitrate, b.sliderAbrMaxBitrate, b.sliderWifiLoss, b.sliderWifiLatency,
            b.sliderCellLoss, b.sliderCellLatency
        )
        sliders.forEachIndexed { i, slider ->
            val label = SettingsSliderLabelListener(this, i)
            slider.addOnChangeListener(label)
            label.updateLabel(slider, slider.value)
        }

        val switches = listOf(
            b.switchWellariaConfigureOnServer, b.switchMultiPhoneEnabled, b.switchAbrEnabled,
            b.switchHardwareEncoder, b.switchExternalCamera, b.switchAdvancedVideoSettings,
            b.switchAutoReconnect, b.switchInfiniteRetries, b.radioSrt, b.radioUdp, b.radioRtmp, b.switchFileLogging
        )
        switches.forEachIndexed { i, view -> view.setOnCheckedChangeListener(SettingsSwitchListener(this, i)) }

        b.btnPairMcrbox.setOnClickListener(SettingsClickListener2(subscriptionManager, this, 0))
        b.transportOptionWellaRia.setOnClickListener(SettingsClickListener2(subscriptionManager, this, 1))
        b.transportOptionRecordUpload.setOnClickListener(SettingsClickListener2(subscriptionManager, this, 2))
        // The Pro transports are chosen through their row, so the gate runs before the radio turns on.
        b.radioWellaRia.isClickable = false
        b.radioRecordUpload.isClickable = false
        b.transportOptionSrt.setOnClickListener { b.radioSrt.isChecked = true }
        b.transportOptionUdp.setOnClickListener { b.radioUdp.isChecked = true }
        b.transportOptionRtmp.setOnClickListener { b.radioRtmp.isChecked = true }

        b.toggleWellariaEgress.addOnButtonCheckedListener(SettingsSelectionListener(this))
        b.switchWellariaRemoteControl.setOnCheckedChangeListener(SettingsToggleListener(this, EvdaVioApp.instance.controlClient))
        b.btnWellariaForgetDevice.setOnClickListener(app.ui.handlers.RemoteControlClickListener(this, EvdaVioApp.instance.controlClient))
        b.btnBack.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 0))
        b.btnSave.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 1))
        b.btnImportDestinationClipboard.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 2))
        b.btnImportRtmpClipboard.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 3))
        b.btnImportWellariaSrtClipboard.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 4))
        b.btnImportWellariaRtmpClipboard.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 5))
        b.btnRestoreDefaults.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 6))
        b.linkPrivacyPolicy.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 7))
        b.linkTermsOfService.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 8))
        b.btnWellariaScanQr.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 9))
        b.btnUnpairMcrbox.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 10))
        b.textVersionInfo.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 11))
        b.transportOptionSrt.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 12))
        b.transportOptionUdp.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 13))
        b.transportOptionRtmp.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 14))
        b.btnShareLog.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 18))
        b.btnClearLog.setOnClickListener(app.ui.handlers.SettingsClickListener(this, 19))
    }

    // ---- loading ----

    fun loadSettingsSafely() {
        try {
            loadSettings()
        } catch (e: Exception) {
            FileLogger.error(TAG, "Failed to load settings: ${e.message}")
        }
        refreshUi()
    }

    private fun Slider.setClamped(v: Float) {
        val step = if (stepSize > 0f) stepSize else 1f
        val snapped = valueFrom + Math.round((v.coerceIn(valueFrom, valueTo) - valueFrom) / step) * step
        value = snapped.coerceIn(valueFrom, valueTo)
    }

    private fun AutoCompleteTextView.show(text: String) = setText(text, false)

    private fun loadSettings() {
        val b = binding
        val p = settings.prefs
        applyTransportMode(settings.transportMode)

        b.inputSrtHost.setText(settings.srtHost)
        b.inputSrtPort.setText(p.getInt("srt_port", 9000).toString())
        b.inputStreamId.setText(p.getString("stream_id", ""))
        b.inputPassphrase.setText(p.getString("passphrase", ""))
        b.sliderSrtLatency.setClamped(p.getInt("srt_latency", 2000).toFloat())

        b.spinnerRtmpPreset.show(presetName(settings.rtmpPreset))
        b.inputRtmpServer.setText(settings.rtmpServer)
        b.inputRtmpPort.setText(p.getInt("rtmp_port", 1935).toString())
        b.inputRtmpApplication.setText(p.getString("rtmp_application", "live2"))
        b.inputRtmpStreamKey.setText(p.getString("rtmp_stream_key", ""))

        b.inputResolution.show(settings.resolution)
        b.inputFramerate.show(settings.frameRateText)
        b.sliderVideoBitrate.setClamped(settings.videoBitrate.toFloat())
        b.spinnerVideoCodec.show(codecLabels[if (p.getInt("video_codec", 0) == VideoCodec.HEVC.value) 1 else 0])
        b.switchHardwareEncoder.isChecked = p.getBoolean("use_hardware_encoder", true)
        b.switchExternalCamera.isChecked = p.getBoolean("use_external_camera", false)
        b.switchAdvancedVideoSettings.isChecked = p.getBoolean("advanced_video_settings", false)
        b.inputEncoderPreset.show(EncoderPreset.fromValue(p.getInt("encoder_preset", 0)).name.lowercase())
        b.inputKeyframeInterval.show(p.getInt("keyframe_interval", 2).toString())
        b.inputBFrames.show(p.getInt("b_frames", 0).toString())
        b.inputColorSpace.show(p.getString("encoder_color_space", "auto") ?: "auto")
        b.inputBitDepth.show(if (p.getInt("encoder_bit_depth", 8) == 10) "10-bit" else "8-bit")
        b.inputEncoderExtraOptions.setText(p.getString("encoder_extra_options", ""))
        b.spinnerTsPacketsPerIp.show(p.getInt("ts_packets_per_ip_packet", 6).toString())
        refreshFormatOptions(false)

        b.switchAbrEnabled.isChecked = p.getBoolean("abr_enabled", true)
        b.abrSettingsContainer.visibility = if (b.switchAbrEnabled.isChecked) View.VISIBLE else View.GONE
        b.sliderAbrMinBitrate.setClamped(p.getInt("abr_min_bitrate", 1000).toFloat())
        b.sliderAbrMaxBitrate.setClamped(p.getInt("abr_max_bitrate", 8000).toFloat())

        b.inputAudioCodec.show(settings.audioCodec)
        b.inputAudioBitrate.show(p.getInt("audio_bitrate", 128).toString())
        b.inputSampleRate.show(p.getInt("sample_rate", 48000).toString())

        b.switchAutoReconnect.isChecked = p.getBoolean("auto_reconnect", true)
        b.switchInfiniteRetries.isChecked = p.getBoolean("infinite_retries", false)
        b.layoutMaxAttempts.visibility = if (b.switchInfiniteRetries.isChecked) View.GONE else View.VISIBLE
        b.inputMaxAttempts.setText(p.getInt("max_reconnect_attempts", 5).toString())
        b.inputReconnectDelay.setText(p.getInt("reconnect_delay_sec", 3).toString())
        b.switchExponentialBackoff.isChecked = p.getBoolean("use_exponential_backoff", true)
        b.reconnectOptionsContainer.visibility = if (b.switchAutoReconnect.isChecked) View.VISIBLE else View.GONE

        b.inputWellariaServerHost.setText(settings.wellariaServerHost)
        b.inputWellariaServerPort.setText(settings.wellariaServerPort.toString())
        b.inputWellariaApiKey.setText(settings.wellariaApiKey)
        // A bond-config link stores "manual" for its own server: the picker's Custom entry.
        selectedServerId = (p.getString("wellaria_server_mode", "auto") ?: "auto").let { if (it == "manual") "custom" else it }
        restoreServerSelection()
        b.sliderWellariaArqWindow.setClamped(settings.wellariaArqWindowMs.toFloat())
        b.sliderWellariaEgressLatency.setClamped(settings.wellariaEgressLatency.toFloat())
        b.sliderWifiLoss.setClamped(settings.wellariaWifiSimLoss.toFloat())
        b.sliderWifiLatency.setClamped(settings.wellariaWifiSimLatency.toFloat())
        b.sliderCellLoss.setClamped(settings.wellariaCellSimLoss.toFloat())
        b.sliderCellLatency.setClamped(settings.wellariaCellSimLatency.toFloat())
        b.spinnerSocketsPerPath.show(socketLabel(p.getInt("wellaria_sockets_per_path", 0)))
        b.spinnerGroupsPerBurst.show(burstLabel(p.getInt("wellaria_groups_per_socket_burst", 200)))
        mergeBufferMs = p.getInt("wellaria_merge_buffer_ms", 500)
        b.spinnerMergeBuffer.show("$mergeBufferMs ms")
        b.spinnerMtu.show(p.getInt("wellaria_mtu", 1500).toString())
        b.switchWellariaUseAbr.isChecked = p.getBoolean("wellaria_use_server_abr", true)
        b.switchWellariaRunProbe.isChecked = p.getBoolean("wellaria_run_bandwidth_probe", false)
        b.switchWellariaConfigureOnServer.isChecked = p.getBoolean("wellaria_configure_on_server", false)
        b.wellariaEgressConfigContainer.visibility = if (b.switchWellariaConfigureOnServer.isChecked) View.GONE else View.VISIBLE
        b.spinnerBondingPreset.show(bondingPresetOptions.find { it.id == p.getString("wellaria_bonding_preset", "balanced") }?.displayName ?: "")
        b.inputWellariaBondingMode.show(bondingModeOptions.find { it.value == p.getString("control_preferred_bonding_mode", "aggregate") }?.displayName ?: "")
        b.switchMultiPhoneEnabled.isChecked = settings.isWellariaMultiPhoneEnabled
        b.spinnerMultiPhoneRole.show(if (settings.wellariaMultiPhoneRole == "booster") "Booster" else "Streamer")
        b.multiPhoneRoleContainer.visibility = if (b.switchMultiPhoneEnabled.isChecked) View.VISIBLE else View.GONE
        b.inputWellariaSrtHost.setText(settings.wellariaSrtHost)
        b.inputWellariaSrtPort.setText(p.getInt("wellaria_srt_port", 9000).toString())
        b.inputWellariaSrtStreamId.setText(p.getString("wellaria_srt_stream_id", ""))
        b.inputWellariaSrtPassphrase.setText(p.getString("wellaria_srt_passphrase", ""))
        b.spinnerWellariaRtmpPreset.show(presetName(settings.wellariaRtmpPreset))
        b.inputWellariaRtmpServer.setText(settings.wellariaRtmpServer)
        b.inputWellariaRtmpPort.setText(p.getInt("wellaria_rtmp_port", 1935).toString())
        b.inputWellariaRtmpApplication.setText(settings.wellariaRtmpApplication)
        b.inputWellariaStreamKey.setText(settings.wellariaStreamKey)
        b.inputWellariaUdpUrl.setText(settings.wellariaUdpUrl)
        b.inputWellariaNdiHxName.setText(settings.wellariaNdiHxName)
        showProtocolFields(egressButtonId(p.getString("wellaria_egress_type", "srt") ?: "srt"))
        b.switchWellariaRemoteControl.isChecked = p.getBoolean("wellaria_remote_control_enabled", true)

        b.switchFileLogging.isChecked = FileLogger.enabled
        updateLogFileText()
        updateProtocolVisibility()
    }

    private fun presetName(id: String): String = encoderPresets.find { it.id == id }?.displayName ?: encoderPresets[0].displayName
    private fun socketLabel(n: Int) = if (n == 0) "Auto" else n.toString()
    private fun burstLabel(n: Int) = when (n) { 100 -> "100"; 400 -> "400"; 0 -> "EDPF"; else -> "200 (default)" }

    private fun updateLogFileText() {
        val file = FileLogger.logFile
        val kb = if (file != null && file.exists()) file.length() / 1024 else 0L
        binding.textLogFilePath.text = "Log: ${file?.absolutePath ?: "N/A"} ($kb KB)"
    }

    // ---- saving ----

    private fun text(v: android.widget.TextView): String = v.text.toString().trim()
    private fun int(v: android.widget.TextView, default: Int): Int = text(v).toIntOrNull() ?: default

    fun saveSettings() {
        val b = binding
        val s = settings
        s.setTransportMode(selectedTransport)
        s.prefs.edit()
            .putString("srt_host", text(b.inputSrtHost))
            .putInt("srt_port", int(b.inputSrtPort, 9000))
            .putString("stream_id", text(b.inputStreamId))
            .putInt("rtmp_port", int(b.inputRtmpPort, 1935))
            .putString("rtmp_application", text(b.inputRtmpApplication))
            .putInt("video_codec", if (text(b.spinnerVideoCodec) == codecLabels[1]) VideoCodec.HEVC.value else VideoCodec.H264.value)
            .putBoolean("abr_enabled", b.switchAbrEnabled.isChecked)
            .putInt("abr_min_bitrate", b.sliderAbrMinBitrate.value.toInt())
            .putInt("abr_max_bitrate", b.sliderAbrMaxBitrate.value.toInt())
            .putString("wellaria_server_mode", if (selectedServerId == "custom") "manual" else selectedServerId)
            .putInt("wellaria_rtmp_port", int(b.inputWellariaRtmpPort, 1935))
            .putBoolean("wellaria_remote_control_enabled", b.switchWellariaRemoteControl.isChecked)
            .putString("encoder_color_format", formatOptions.find { it.display == text(b.inputColorFormat) }?.value ?: "auto")
            .apply()
        s.setPassphrase(text(b.inputPassphrase))
        s.setSrtLatency(b.sliderSrtLatency.value.toInt())
        s.setRtmpServer(text(b.inputRtmpServer))
        s.setRtmpStreamKey(text(b.inputRtmpStreamKey))
        s.setRtmpPreset(encoderPresets.find { it.displayName == text(b.spinnerRtmpPreset) }?.id ?: "custom")

        s.setResolution(text(b.inputResolution))
        s.setFrameRateFromText(text(b.inputFramerate))
        s.setVideoBitrate(b.sliderVideoBitrate.value.toInt())
        s.setUseHardwareEncoder(b.switchHardwareEncoder.isChecked)
        s.setUseExternalCamera(b.switchExternalCamera.isChecked)
        EncoderPreset.values().find { it.name.lowercase() == text(b.inputEncoderPreset) }?.let { s.setEncoderPreset(it) }
        s.setKeyframeInterval(int(b.inputKeyframeInterval, 2))
        s.setBFrames(int(b.inputBFrames, 0))
        s.setEncoderColorSpace(text(b.inputColorSpace))
        s.setEncoderBitDepth(if (text(b.inputBitDepth).startsWith("10")) 10 else 8)
        s.setEncoderExtraOptions(text(b.inputEncoderExtraOptions))
        s.setTsPacketsPerIpPacket(int(b.spinnerTsPacketsPerIp, 6))

        s.setAudioCodec(text(b.inputAudioCodec))
        s.setAudioBitrate(int(b.inputAudioBitrate, 128))
        s.setSampleRate(int(b.inputSampleRate, 48000))

        s.setAutoReconnect(b.switchAutoReconnect.isChecked)
        s.setInfiniteRetries(b.switchInfiniteRetries.isChecked)
        s.setMaxReconnectAttempts(int(b.inputMaxAttempts, 5))
        s.setReconnectDelaySec(int(b.inputReconnectDelay, 3))
        s.setUseExponentialBackoff(b.switchExponentialBackoff.isChecked)

        val server = discoveryManager.getServerOption(selectedServerId)
        s.setWellariaServerRegion(if (selectedServerId.startsWith("region:")) selectedServerId.removePrefix("region:") else (server?.region ?: ""))
        s.setWellariaServerHost(text(b.inputWellariaServerHost))
        s.setWellariaServerPort(int(b.inputWellariaServerPort, 28000))
        s.setWellariaApiKey(text(b.inputWellariaApiKey))
        s.setWellariaArqWindowMs(b.sliderWellariaArqWindow.value.toInt())
        s.setWellariaEgressLatency(b.sliderWellariaEgressLatency.value.toInt())
        s.prefs.edit()
            .putInt("wellaria_wifi_sim_loss", b.sliderWifiLoss.value.toInt())
            .putInt("wellaria_wifi_sim_latency", b.sliderWifiLatency.value.toInt())
            .putInt("wellaria_cell_sim_loss", b.sliderCellLoss.value.toInt())
            .putInt("wellaria_cell_sim_latency", b.sliderCellLatency.value.toInt())
            .apply()
        s.setWellariaSocketsPerPath(if (text(b.spinnerSocketsPerPath) == "Auto") 0 else int(b.spinnerSocketsPerPath, 0))
        s.setWellariaGroupsPerSocketBurst(when (text(b.spinnerGroupsPerBurst)) { "100" -> 100; "400" -> 400; "EDPF" -> 0; else -> 200 })
        s.setWellariaMergeBufferMs(mergeBufferMs)
        s.setWellariaMtu(int(b.spinnerMtu, 1500))
        s.setWellariaUseServerAbr(b.switchWellariaUseAbr.isChecked)
        s.setWellariaRunBandwidthProbe(b.switchWellariaRunProbe.isChecked)
        s.setWellariaConfigureOnServer(b.switchWellariaConfigureOnServer.isChecked)
        s.setWellariaBondingPreset(bondingPresetOptions.find { it.displayName == text(b.spinnerBondingPreset) }?.id ?: "balanced")
        s.setControlPreferredBondingMode(bondingModeOptions.find { it.displayName == text(b.inputWellariaBondingMode) }?.value ?: "aggregate")
        s.setWellariaMultiPhoneEnabled(b.switchMultiPhoneEnabled.isChecked)
        s.setWellariaMultiPhoneRole(if (text(b.spinnerMultiPhoneRole) == "Booster") "booster" else "streamer")
        s.setWellariaEgressType(egressType(b.toggleWellariaEgress.checkedButtonId))
        s.setWellariaSrtHost(text(b.inputWellariaSrtHost))
        s.setWellariaSrtPort(int(b.inputWellariaSrtPort, 9000))
        s.setWellariaSrtStreamId(text(b.inputWellariaSrtStreamId))
        s.setWellariaSrtPassphrase(text(b.inputWellariaSrtPassphrase))
        s.setWellariaRtmpPreset(encoderPresets.find { it.displayName == text(b.spinnerWellariaRtmpPreset) }?.id ?: "custom")
        s.setWellariaRtmpServer(text(b.inputWellariaRtmpServer))
        s.setWellariaRtmpApplication(text(b.inputWellariaRtmpApplication))
        s.setWellariaStreamKey(text(b.inputWellariaStreamKey))
        s.setWellariaUdpUrl(text(b.inputWellariaUdpUrl))
        s.setWellariaNdiHxName(text(b.inputWellariaNdiHxName))

        FileLogger.info(TAG, "Settings saved (transport=${selectedTransport.name})")
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    // ---- transport ----

    fun applyTransportMode(mode: TransportMode) {
        if (applyingTransport) return
        applyingTransport = true
        try {
            selectedTransport = mode
            val b = binding
            b.radioSrt.isChecked = mode == TransportMode.SRT
            b.radioUdp.isChecked = mode == TransportMode.UDP
            b.radioRtmp.isChecked = mode == TransportMode.RTMP
            b.radioWellaRia.isChecked = mode == TransportMode.WELLARIA
            b.radioRecordUpload.isChecked = mode == TransportMode.RECORD_UPLOAD
            updateProtocolVisibility()
        } finally {
            applyingTransport = false
        }
    }

    /** After the upgrade offer closes, the form shows the transport that is still selected. */
    fun onProUpgradeDismissed() {
        applyTransportMode(selectedTransport)
    }

    fun updateProtocolVisibility() {
        val b = binding
        val mode = selectedTransport
        val direct = mode == TransportMode.SRT || mode == TransportMode.UDP || mode == TransportMode.RTMP
        b.destinationSectionContainer.visibility = if (direct) View.VISIBLE else View.GONE
        b.layoutRtmpSettings.visibility = if (mode == TransportMode.RTMP) View.VISIBLE else View.GONE
        b.layoutSrtLatency.visibility = if (mode == TransportMode.SRT) View.VISIBLE else View.GONE
        val wellaria = mode == TransportMode.WELLARIA || mode == TransportMode.RECORD_UPLOAD
        b.wellariaSettingsContainer.visibility = if (wellaria) View.VISIBLE else View.GONE
        b.recordUploadSettingsContainer.visibility = if (mode == TransportMode.RECORD_UPLOAD) View.VISIBLE else View.GONE
        b.sectionEncoder.visibility = if (b.switchAdvancedVideoSettings.isChecked) View.VISIBLE else View.GONE
    }

    // ---- WellaRia egress ----

    private val egressButtons = mapOf(
        R.id.btnWellariaSrt to "srt", R.id.btnWellariaRtmp to "rtmp", R.id.btnWellariaErtmp to "ertmp",
        R.id.btnWellariaUdp to "udp", R.id.btnWellariaNdi to "ndi", R.id.btnWellariaNdiHx to "ndihx"
    )

    private fun egressType(id: Int): String = egressButtons[id] ?: "srt"
    private fun egressButtonId(type: String): Int = egressButtons.entries.find { it.value == type }?.key ?: R.id.btnWellariaSrt

    /** Shows the egress fields of the checked egress button. */
    fun showProtocolFields(id: Int) {
        val b = binding
        if (b.toggleWellariaEgress.checkedButtonId != id) b.toggleWellariaEgress.check(id)
        val type = egressType(id)
        b.wellariaSrtEgressContainer.visibility = if (type == "srt") View.VISIBLE else View.GONE
        b.wellariaRtmpEgressContainer.visibility = if (type == "rtmp" || type == "ertmp") View.VISIBLE else View.GONE
        b.wellariaUdpEgressContainer.visibility = if (type == "udp") View.VISIBLE else View.GONE
        b.wellariaNdiHxEgressContainer.visibility = if (type == "ndi" || type == "ndihx") View.VISIBLE else View.GONE
    }

    // ---- presets and encoder formats ----

    fun applyRtmpPreset(preset: RtmpPresetConfig) {
        val b = binding
        b.textRtmpPresetHelp.text = preset.helpText
        if (preset.id != "custom") {
            b.inputRtmpServer.setText(preset.server)
            b.inputRtmpPort.setText(preset.port.toString())
            b.inputRtmpApplication.setText(preset.application)
        }
    }

    /** Applies an RTMP server preset to WellaRia's server-side RTMP egress. */
    fun applySrtPreset(preset: RtmpPresetConfig) {
        val b = binding
        b.textWellariaRtmpPresetHelp.text = preset.helpText
        if (preset.id != "custom") {
            b.inputWellariaRtmpServer.setText(preset.server)
            b.inputWellariaRtmpPort.setText(preset.port.toString())
            b.inputWellariaRtmpApplication.setText(preset.application)
        }
    }

    /** Rebuilds the colour-format choices from what the camera source and the chosen encoder share. */
    fun refreshFormatOptions(userChange: Boolean) {
        val b = binding
        val caps = EvdaVioApp.instance.deviceCapabilities
        val external = b.switchExternalCamera.isChecked
        val encoder = if (text(b.spinnerVideoCodec) == codecLabels[1]) caps.hevcAdvanced else caps.h264Advanced
        val shared = DeviceCapabilityScanner.intersectCameraAndEncoder(caps.cameraAdvanced(external), encoder)
        val depth = if (text(b.inputBitDepth).startsWith("10")) 10 else 8
        val options = shared.colorFormats.map { ColorFormatOption(it.uppercase(), it, if (it.contains("10")) 10 else 8) }
            .filter { it.bitDepth == depth || it.value == "auto" }
            .ifEmpty { listOf(ColorFormatOption("AUTO", "auto", 8)) }
        formatOptions = options
        b.inputColorFormat.options(options.map { it.display })
        val stored = settings.encoderColorFormat
        val current = options.find { it.display == text(b.inputColorFormat) }
            ?: options.find { !userChange && it.value == stored } ?: options[0]
        b.inputColorFormat.show(current.display)
        b.textAdvancedEncoderCapabilities.text = "Formats: ${shared.colorFormats.joinToString()} · bit depths: ${shared.bitDepths.joinToString()}"
    }

    // ---- server picker ----

    suspend fun fetchSettingsRegions() = SettingsRegionFetcher(this).run()

    suspend fun fetchSettingsServers() = SettingsServerFetcher(this).run()

    fun onServerOptionSelected(option: ServerDiscoveryManager.ServerOption) {
        selectedServerId = option.id
        val state = ServerListState()
        state.options = listOf(option)
        ServerOptionClickListener(this, state).onItemClick(null, null, 0, 0L)
    }

    /** Shows the stored server choice in the picker (Auto when it is no longer offered). */
    fun restoreServerSelection() {
        val option = discoveryManager.getServerOption(selectedServerId) ?: discoveryManager.getServerOption("auto")!!
        binding.spinnerWellariaServer.setText(option.displayName, false)
        binding.textWellariaServerDescription.text = option.description
        binding.wellariaManualServerContainer.visibility = if (option.id == "custom") View.VISIBLE else View.GONE
    }

    // ---- clipboard import ----

    /** Fills the SRT or RTMP fields from an srt:// or rtmp(s):// URL on the clipboard. */
    fun importFromClipboard(protocol: OutputProtocol) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim() ?: ""
        val b = binding
        when (val dest = parseDestination(text)) {
            is SrtEndpoint -> if (protocol == OutputProtocol.DIRECT) {
                b.inputSrtHost.setText(dest.host)
                b.inputSrtPort.setText(dest.port.toString())
                b.inputStreamId.setText(dest.streamId ?: "")
                b.inputPassphrase.setText(dest.passphrase ?: "")
                dest.latency?.let { b.sliderSrtLatency.setClamped(it.toFloat()) }
                applyTransportMode(TransportMode.SRT)
            } else {
                b.inputWellariaSrtHost.setText(dest.host)
                b.inputWellariaSrtPort.setText(dest.port.toString())
                b.inputWellariaSrtStreamId.setText(dest.streamId ?: "")
                b.inputWellariaSrtPassphrase.setText(dest.passphrase ?: "")
                showProtocolFields(R.id.btnWellariaSrt)
            }
            is StreamDetails -> if (protocol == OutputProtocol.DIRECT) {
                b.inputRtmpServer.setText(dest.host)
                b.inputRtmpPort.setText(dest.port.toString())
                b.inputRtmpApplication.setText(dest.application)
                b.inputRtmpStreamKey.setText(dest.streamKey)
                applyTransportMode(TransportMode.RTMP)
            } else {
                b.inputWellariaRtmpServer.setText(dest.host)
                b.inputWellariaRtmpPort.setText(dest.port.toString())
                b.inputWellariaRtmpApplication.setText(dest.application)
                b.inputWellariaStreamKey.setText(dest.streamKey)
                showProtocolFields(R.id.btnWellariaRtmp)
            }
            else -> {
                Toast.makeText(this, R.string.settings_clipboard_empty, Toast.LENGTH_SHORT).show()
                return
            }
        }
        Toast.makeText(this, R.string.settings_clipboard_imported, Toast.LENGTH_SHORT).show()
    }

    private fun parseDestination(text: String): Any? {
        val uri = Uri.parse(text)
        val host = uri.host ?: return null
        return when (uri.scheme?.lowercase()) {
            "srt" -> SrtEndpoint(
                host, if (uri.port > 0) uri.port else 9000, uri.getQueryParameter("streamid"),
                uri.getQueryParameter("passphrase"), uri.getQueryParameter("latency")?.toIntOrNull()
            )
            "rtmp", "rtmps" -> {
                val segments = uri.pathSegments
                if (segments.isEmpty()) return null
                val scheme = uri.scheme!!.lowercase()
                StreamDetails(
                    scheme, host, if (uri.port > 0) uri.port else if (scheme == "rtmps") 443 else 1935,
                    segments[0], segments.drop(1).joinToString("/")
                )
            }
            else -> null
        }
    }

    // ---- status texts ----

    fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show()
        }
    }

    fun refreshUi() {
        val b = binding
        val subscriptionManager = EvdaVioApp.instance.subscriptionManager
        val tier = subscriptionManager.currentTier.value
        b.textSubscriptionTier.text = if (tier == SubscriptionTier.FREE) "FREE" else "PRO"
        b.textSubscriptionDetail.text = when (tier) {
            SubscriptionTier.FREE -> "SRT, UDP and RTMP. Upgrade for bonding, record + upload and the studio box."
            SubscriptionTier.PRO_PLAY_STORE -> "Pro subscription through Google Play"
            else -> "Pro licence key"
        }
        b.btnSubscriptionAction.text = when (tier) {
            SubscriptionTier.FREE -> "Upgrade to Pro"
            SubscriptionTier.PRO_PLAY_STORE -> "Manage subscription"
            else -> "Deactivate licence"
        }
        b.btnSubscriptionAction.setOnClickListener(app.ui.handlers.SettingsClickListener(this, when (tier) {
            SubscriptionTier.FREE -> 15
            SubscriptionTier.PRO_PLAY_STORE -> 16
            else -> 17
        }))
        val pro = subscriptionManager.canUseWellaRia()
        b.badgeWellariaPro.visibility = if (pro) View.GONE else View.VISIBLE
        b.badgeRecordUploadPro.visibility = if (pro) View.GONE else View.VISIBLE
        b.badgeMcrboxPro.visibility = if (subscriptionManager.canUseMcrBox()) View.GONE else View.VISIBLE
        val debug = settings.isDebugModeEnabled
        b.sectionWellariaAdvanced.visibility = if (debug) View.VISIBLE else View.GONE
        b.spinnerVideoPreset.options(supportedVideoPresets.get().map { it.label })
        b.textVersionInfo.text = if (debug) "Settings (debug)" else getString(R.string.settings_title)
        b.textWellariaDeviceId.text = "Device: " + (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        updateLogFileText()
        updatePairingStatus()
        updateStatusText()
    }

    fun updatePairingStatus() {
        val b = binding
        val s = settings
        b.switchMcrboxEnabled.isChecked = s.isMcrboxEnabled
        b.mcrboxPairingContainer.visibility = if (s.isMcrboxEnabled) View.VISIBLE else View.GONE
        b.mcrboxStatus.text = if (s.isMcrboxConfigured) "Paired with ${s.mcrboxName.ifBlank { s.mcrboxHost }}" else "Not paired"
        b.btnUnpairMcrbox.visibility = if (s.isMcrboxConfigured) View.VISIBLE else View.GONE
    }

    /** The control client's connection state. */
    val controlState: ControlConnectionState get() = EvdaVioApp.instance.controlClient.connectionState.value

    /** Remote-control status line: off, or the control connection's state. */
    fun updateStatusText() {
        val b = binding
        val enabled = settings.prefs.getBoolean("wellaria_remote_control_enabled", true)
        b.textWellariaRemoteControlStatus.text = getString(
            if (!enabled) R.string.settings_remote_off else when (controlState) {
                ControlConnectionState.IDLE -> R.string.settings_remote_idle
                ControlConnectionState.CONNECTING -> R.string.settings_remote_connecting
                ControlConnectionState.CONNECTED -> R.string.settings_remote_connected
                ControlConnectionState.PENDING -> R.string.settings_remote_pending
                ControlConnectionState.ERROR -> R.string.settings_remote_error
                ControlConnectionState.RECONNECTING -> R.string.settings_remote_reconnecting
            }
        )
        b.btnWellariaForgetDevice.isEnabled = enabled
    }
}
