package com.evdavio.ui

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.camera.ui.RecordUploadActivityBinding
import app.ui.handlers.ActivityResultRouter
import app.ui.handlers.LifecycleStartedCollector
import app.ui.handlers.RecordUploadClickListener
import app.ui.handlers.RecordUploadTask
import com.evdavio.EvdaVioApp
import com.evdavio.R
import com.evdavio.streaming.AudioCapture
import com.evdavio.streaming.CameraManager
import com.evdavio.streaming.RecordUploadService
import com.evdavio.streaming.RecordUploadService.RecordState
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamingService
import com.wellaria.sdk.S3DirectUploader
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ui.DialogOwner
import java.io.File
import java.util.Locale

/**
 * The Record + Upload screen: the camera preview and controls, the record/stop/cancel buttons, the
 * upload target (storage provider, control-plane URL and token), the state, progress, elapsed time
 * and bitrate of the recording, and the saved recording that still has segments to upload (resume
 * or discard). The recording itself runs in [RecordUploadService], which this screen binds; camera
 * frames and microphone samples go to it.
 *
 * Opened with extra `deployment_mode` (managed deployment) it starts recording by itself, asks for
 * the controls to be unlocked (five taps on the lock overlay, with `lock_controls`) before a stop or
 * cancel, and with `headless_mode` drops the preview and dims the screen once recording.
 */
class RecordUploadActivity : DialogOwner() {

    lateinit var binding: RecordUploadActivityBinding
    lateinit var cameraManager: CameraManager
    lateinit var audioCapture: AudioCapture
    @JvmField var recordService: RecordUploadService? = null
    @JvmField var streamingService: StreamingService? = null
    /** The stop confirmation while it is open. */
    @JvmField var dialog: Dialog? = null
    @JvmField var deploymentMode = false
    @JvmField var lockControls = false
    /** True while the preview is dropped and the screen dimmed. */
    @JvmField var headlessMode = false
    /** Set while the upload session reports its backlog full. */
    @JvmField var stopped = false
    /** The saved recording the pending-upload panel offers. */
    @JvmField var pendingRecordingDir: File? = null
    /** Start of the current unlock tap sequence, and the taps so far. */
    @JvmField var spareTimestamp = 0L
    @JvmField var spareCounter = 0
    /** Zoom ratio and exposure compensation the +/- buttons step from. */
    @JvmField var spareScale = 1.0f
    @JvmField var spareRatio = 0.0f

    private lateinit var prefs: SharedPreferences
    private var headlessRequested = false
    private var autoStartPending = false
    private var controlsUnlockedUntil = 0L
    private var collectJob: Job? = null
    private var recordBound = false
    private var streamingBound = false

    @Suppress("UNCHECKED_CAST")
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(),
        ActivityResultRouter(0, this) as ActivityResultCallback<Map<String, Boolean>>)

    private val recordConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? RecordUploadService.LocalBinder)?.getService() ?: return
            recordService = service
            collectJob?.cancel()
            collectJob = lifecycleScope.launch { LifecycleStartedCollector(this@RecordUploadActivity, service).run() }
            refreshPendingUpload()
            if (autoStartPending) {
                autoStartPending = false
                autoStartRecording()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            collectJob?.cancel()
            recordService = null
        }
    }

    /** Watches the live-streaming service, when it runs, so recording is not started over a live stream. */
    private val streamingConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            streamingService = (binder as? StreamingService.LocalBinder)?.getService()
            RecordUploadTask(this@RecordUploadActivity, 0).run()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            streamingService = null
            RecordUploadTask(this@RecordUploadActivity, 0).run()
        }
    }

    /** Ends a temporary unlock: the lock overlay, or headless mode, comes back. */
    private val relock = Runnable {
        if (headlessMode) setHeadlessMode(true) else applyControlLock()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecordUploadActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        cameraManager = CameraManager(this)
        // Remote control acts on this screen's camera while the screen holds it (taken back in onDestroy).
        val control = EvdaVioApp.instance.controlClient
        control.cameraManager = cameraManager
        control.onLiveRebind = { runOnUiThread { cameraManager.start(this, binding.cameraPreview) } }
        audioCapture = AudioCapture()
        readModeExtras(intent)
        loadSettings()
        setupControls()
        binding.statusText.text = "Ready"
        updateUiForState(RecordState.IDLE)
        refreshPendingUpload()
        applyControlLock()

        recordBound = bindService(Intent(this, RecordUploadService::class.java), recordConnection, Context.BIND_AUTO_CREATE)
        streamingBound = bindService(Intent(this, StreamingService::class.java), streamingConnection, 0)

        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCapture()
            autoStartRecording()
        } else {
            permissionLauncher.launch(permissions)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readModeExtras(intent)
        applyControlLock()
        if (headlessRequested && recordService?.state?.value == RecordState.RECORDING) setHeadlessMode(true)
        autoStartRecording()
    }

    override fun onResume() {
        super.onResume()
        RecordUploadTask(this, 0).run()
        refreshPendingUpload()
    }

    private fun readModeExtras(intent: Intent) {
        deploymentMode = intent.getBooleanExtra("deployment_mode", false)
        headlessRequested = intent.getBooleanExtra("headless_mode", false)
        lockControls = intent.getBooleanExtra("lock_controls", false)
        // A managed deployment brings its own upload target.
        binding.settingsPanel.visibility = if (deploymentMode) View.GONE else View.VISIBLE
    }

    private fun setupControls() {
        binding.recordButton.setOnClickListener(RecordUploadClickListener(this, 0))
        binding.cancelButton.setOnClickListener(RecordUploadClickListener(this, 1))
        binding.resumeUploadButton.setOnClickListener(RecordUploadClickListener(this, 2))
        binding.discardUploadButton.setOnClickListener(RecordUploadClickListener(this, 3))
        binding.lockOverlayText.setOnClickListener(RecordUploadClickListener(this, 4))
        binding.switchCameraButton.setOnClickListener(RecordUploadClickListener(this, 5))
        binding.ptzResetButton.setOnClickListener(RecordUploadClickListener(this, 6))
        binding.panLeftButton.setOnClickListener(RecordUploadClickListener(this, 7))
        binding.panRightButton.setOnClickListener(RecordUploadClickListener(this, 8))
        binding.tiltUpButton.setOnClickListener(RecordUploadClickListener(this, 9))
        binding.tiltDownButton.setOnClickListener(RecordUploadClickListener(this, 10))
        binding.zoomButton.setOnClickListener(RecordUploadClickListener(this, 11))
        binding.ptzButton.setOnClickListener(RecordUploadClickListener(this, 12))
        binding.headlessButton.setOnClickListener(RecordUploadClickListener(this, 13))
        binding.zoomInButton.setOnClickListener(RecordUploadClickListener(this, 14))
        binding.zoomOutButton.setOnClickListener(RecordUploadClickListener(this, 15))
        binding.exposureUpButton.setOnClickListener(RecordUploadClickListener(this, 16))
        binding.exposureDownButton.setOnClickListener(RecordUploadClickListener(this, 17))
        binding.torchButton.setOnClickListener(RecordUploadClickListener(this, 18))
        binding.ptzSwitch.setOnCheckedChangeListener { _, checked -> cameraManager.enableVirtualPTZ(checked) }
    }

    /** Camera preview and frames; the frames go to the recording service, which drops them while not recording. */
    fun startCapture() {
        binding.permissionText.text = ""
        cameraManager.setFrameCallback { data, width, height, timestamp ->
            recordService?.pushVideoFrame(data, width, height, timestamp)
        }
        cameraManager.start(this, binding.cameraPreview)
    }

    /** In a managed deployment the recording starts by itself, once the service is bound. */
    fun autoStartRecording() {
        if (!deploymentMode) return
        val service = recordService
        if (service == null) {
            autoStartPending = true
            return
        }
        if (service.state.value == RecordState.IDLE) startRecording()
    }

    fun startRecording() {
        val service = recordService
        if (service == null) {
            binding.statusText.text = "Recording service not ready."
            return
        }
        val provider = selectedStorageProvider()
        val controlUrl = resolveControlUrl(provider)
        val controlToken = resolveControlToken(provider)
        saveSettings()
        binding.pendingUploadPanel.visibility = View.GONE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Started as well as bound, so the recording and its upload outlive this screen.
        ContextCompat.startForegroundService(this, Intent(this, RecordUploadService::class.java))
        service.startRecording(controlUrl, controlToken, provider)
        if (service.state.value == RecordState.RECORDING) {
            val config = (application as EvdaVioApp).settings.buildStreamConfig()
            audioCapture.configure(config.sampleRate, 2)
            audioCapture.setAudioCallback { data, offset, length, timestamp ->
                recordService?.pushAudioSamples(data, offset, length, timestamp)
            }
            audioCapture.start()
        }
    }

    fun updateUiForState(state: RecordState) {
        when (state) {
            RecordState.IDLE -> {
                binding.recordButton.setText(R.string.record_start)
                binding.recordButton.isEnabled = true
                binding.cancelButton.visibility = View.GONE
            }
            RecordState.RECORDING -> {
                binding.recordButton.setText(R.string.record_stop)
                binding.recordButton.isEnabled = true
                binding.cancelButton.visibility = View.VISIBLE
                binding.statusText.text = "Recording…"
                binding.pendingUploadPanel.visibility = View.GONE
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                if (deploymentMode && headlessRequested && !headlessMode) {
                    binding.root.postDelayed(RecordUploadTask(this, 1), HEADLESS_DELAY_MS)
                }
            }
            RecordState.DRAINING -> {
                binding.recordButton.setText(R.string.record_uploading)
                binding.recordButton.isEnabled = false
                binding.cancelButton.visibility = View.VISIBLE
                binding.statusText.text = "Uploading remaining segments…"
            }
            RecordState.DONE -> {
                binding.recordButton.setText(R.string.record_done)
                binding.recordButton.isEnabled = true
                binding.cancelButton.visibility = View.GONE
                binding.statusText.text = "Upload complete."
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                refreshPendingUpload()
            }
            RecordState.ERROR -> {
                binding.recordButton.setText(R.string.record_start)
                binding.recordButton.isEnabled = true
                binding.cancelButton.visibility = View.GONE
                binding.statusText.text = "Recording failed."
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        RecordUploadTask(this, 0).run()
    }

    /** Offers the oldest saved recording that still has segments to upload (not the one in progress). */
    fun refreshPendingUpload() {
        val service = recordService
        val state = service?.state?.value
        val active = if (state == RecordState.RECORDING || state == RecordState.DRAINING) service.recordingId else null
        val dir = RecordUploadService.pendingRecordings(this).firstOrNull { it.name != active }
        pendingRecordingDir = dir
        if (dir == null) {
            binding.pendingUploadPanel.visibility = View.GONE
            return
        }
        val segments = dir.listFiles { f -> f.name.endsWith(".ts") } ?: emptyArray()
        binding.pendingUploadText.text = "Saved recording ${dir.name}: ${segments.size} segment(s), " +
            "${formatBytes(segments.sumOf { it.length() })} not uploaded yet."
        binding.pendingUploadPanel.visibility = View.VISIBLE
    }

    fun selectedStorageProvider(): S3DirectUploader.StorageProvider =
        if (binding.radioS3.isChecked) S3DirectUploader.StorageProvider.S3 else S3DirectUploader.StorageProvider.CLOUDFLARE_R2

    /** The URL entered, else the provider's default control plane. */
    fun resolveControlUrl(provider: S3DirectUploader.StorageProvider): String =
        binding.controlUrlInput.text.toString().trim().ifEmpty { RecordUploadService.defaultControlUrl(provider) }

    /** The token entered, else the active bonding key (as the automatic resume on foreground does). */
    fun resolveControlToken(provider: S3DirectUploader.StorageProvider): String =
        binding.controlTokenInput.text.toString().trim().ifEmpty { (application as EvdaVioApp).subscriptionManager.activeBondingKey() }

    /** Stored where the automatic resume on foreground reads them. */
    fun saveSettings() {
        prefs.edit()
            .putString("controlUrl", binding.controlUrlInput.text.toString().trim())
            .putString("controlToken", binding.controlTokenInput.text.toString().trim())
            .putString("storageProvider", selectedStorageProvider().wireName)
            .apply()
    }

    private fun loadSettings() {
        val provider = RecordUploadService.storageProviderFromExtra(prefs.getString("storageProvider", null))
        binding.providerGroup.check(if (provider == S3DirectUploader.StorageProvider.S3) R.id.radioS3 else R.id.radioR2)
        binding.controlUrlInput.setText(prefs.getString("controlUrl", ""))
        binding.controlTokenInput.setText(prefs.getString("controlToken", ""))
    }

    /**
     * Whether a protected action (stop when [stopping], else cancel) may go ahead: always, unless the
     * controls are locked; then the lock overlay asks for the five-tap unlock.
     */
    fun confirmProtectedTap(stopping: Boolean): Boolean {
        if (!isLocked()) return true
        binding.lockOverlayText.text = "Recording locked\nTap 5 times to unlock controls to " + if (stopping) "stop" else "cancel"
        binding.lockOverlayText.visibility = View.VISIBLE
        return false
    }

    private fun isLocked(): Boolean =
        deploymentMode && lockControls && SystemClock.elapsedRealtime() >= controlsUnlockedUntil

    private fun applyControlLock() {
        if (isLocked()) {
            binding.lockOverlayText.setText(R.string.record_locked)
            binding.lockOverlayText.visibility = View.VISIBLE
        } else {
            binding.lockOverlayText.visibility = View.GONE
        }
    }

    /** Shows the controls (and the preview) for a while; then the lock or headless mode comes back. */
    fun unlockControlsTemporarily() {
        controlsUnlockedUntil = SystemClock.elapsedRealtime() + UNLOCK_MS
        binding.lockOverlayText.visibility = View.GONE
        binding.controlsPanel.visibility = View.VISIBLE
        binding.cameraPreview.visibility = View.VISIBLE
        binding.statusText.text = "Controls unlocked for ${UNLOCK_MS / 1000} s"
        binding.root.removeCallbacks(relock)
        binding.root.postDelayed(relock, UNLOCK_MS)
    }

    /** Headless: no preview, no controls, a dimmed screen; recording goes on. */
    fun setHeadlessMode(enabled: Boolean) {
        headlessMode = enabled
        binding.controlsPanel.visibility = if (enabled) View.GONE else View.VISIBLE
        binding.cameraPreview.visibility = if (enabled) View.INVISIBLE else View.VISIBLE
        window.attributes = window.attributes.also { it.screenBrightness = if (enabled) HEADLESS_BRIGHTNESS else -1f }
        if (enabled) {
            // Without a lock, a tap anywhere brings the controls back for a while.
            binding.root.setOnClickListener(RecordUploadClickListener(this, 13))
            RecordUploadTask(this, 2).run()
        } else {
            binding.root.setOnClickListener(null)
            cameraManager.exitHeadlessMode()
            applyControlLock()
        }
    }

    /** The five-tap unlock target over the dimmed screen. */
    fun showControlsHotspot() {
        binding.lockOverlayText.setText(R.string.record_locked)
        binding.lockOverlayText.visibility = View.VISIBLE
    }

    fun isStreaming(): Boolean {
        val state = streamingService?.streamState?.value
        return state == StreamState.STARTING || state == StreamState.STREAMING || state == StreamState.RECONNECTING
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        binding.root.removeCallbacks(relock)
        collectJob?.cancel()
        dialog?.dismiss()
        if (recordBound) unbindService(recordConnection)
        if (streamingBound) unbindService(streamingConnection)
        // A recording in progress keeps its microphone; the service records on without this screen's frames.
        if (recordService?.state?.value != RecordState.RECORDING) audioCapture.stop()
        val control = EvdaVioApp.instance.controlClient
        if (control.cameraManager === cameraManager) {
            control.cameraManager = null
            control.onLiveRebind = null
        }
        cameraManager.release()
        super.onDestroy()
    }

    companion object {
        /** Where the upload target is kept; the automatic resume on foreground reads it from here. */
        const val PREFS = "bonded_upload_v2"
        private const val UNLOCK_MS = 30_000L
        private const val HEADLESS_DELAY_MS = 5_000L
        private const val HEADLESS_BRIGHTNESS = 0.01f

        @JvmStatic
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = arrayOf("KB", "MB", "GB", "TB")
            var value = bytes / 1024.0
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            return String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }
}
