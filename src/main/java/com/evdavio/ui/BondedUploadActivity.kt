package com.evdavio.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.ObupUploader
import com.wellaria.sdk.WellaRia
import com.wellaria.sdk.S3DirectUploader
import com.evdavio.EvdaVioApp
import com.evdavio.databinding.ActivityBondedUploadBinding
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads picked files to S3 in one of two modes, picked by the mode selector:
 *
 *  - OBUP: the file is striped through the bond server, which reassembles, verifies and
 *    stores it. Requires a configured bond.
 *  - Direct S3: parts are uploaded straight to S3 over Wi-Fi + cellular via [S3DirectUploader].
 */
class BondedUploadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBondedUploadBinding
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    private var uploading = false
    private var bonding: StreamingService? = null
    private val selectedFiles = ArrayList<PickedFile>()
    private var lastAutoName: String = ""

    private val pendingUris = ArrayList<Uri>()
    private val pendingNames = ArrayList<String>()
    private lateinit var evdaVioApp: EvdaVioApp

    /** Upload log; the log card is shown in Direct S3 mode while it has text. */
    private val logBuilder = StringBuilder()

    // Direct S3: speed sampling + retry bookkeeping.
    private var fileCount = 0
    private var chunkCount = 0
    private var retryCount = 0
    private var lastSampleBytes: Long = 0
    private var lastSampleNanos: Long = 0
    private var uploadFinished = false

    // ---- Direct S3 ------------------------------------------------------------
    private var s3Uploader: S3DirectUploader? = null
    private var cancelRequested = false
    private var totalBytes: Long = 0
    private var lastSampleProgress = 0.0
    private var smoothedBytesPerSec = 0.0

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            bonding = (service as? StreamingService.LocalBinder)?.getService()
            updateUploadButton()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            bonding = null
            updateUploadButton()
        }
    }

    private val chooseFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) addFile(uri)
    }

    /** Multi-file picker for photos and videos. */
    private val choosePhotosLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
            if (uris.isNotEmpty()) {
                var added = 0
                for (u in uris) {
                    try { contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Exception) {}
                    addFile(u)
                    added++
                }
                if (added > 0) Toast.makeText(this, "Added $added file(s). Tap Upload.", Toast.LENGTH_LONG).show()
            }
        }

    private val bondingKey: String
        get() {
            evdaVioApp.bondingKeys.activeBondingKey().takeIf { it.isNotBlank() }?.let { return it }
            return evdaVioApp.settings.bondingKey
        }

    private val bondServerHost: String
        get() = evdaVioApp.settings.bondServerHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBondedUploadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)
        evdaVioApp = application as EvdaVioApp
        supportActionBar?.title = "Bonded Upload"

        updateTargetLabel()

        binding.btnChooseFile.setOnClickListener {
            if (uploading) return@setOnClickListener
            if (isDirectS3Mode) {
                val opts = arrayOf("Photos or Videos (multi)", "File picker (single)")
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Choose file(s)")
                    .setItems(opts) { _, i ->
                        when (i) {
                            0 -> choosePhotosLauncher.launch(
                                androidx.activity.result.PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                                )
                            )
                            else -> chooseFileLauncher.launch("*/*")
                        }
                    }
                    .show()
            } else {
                chooseFileLauncher.launch("*/*")
            }
        }

        binding.btnChoosePhotos.setOnClickListener {
            if (uploading) return@setOnClickListener
            choosePhotosLauncher.launch(
                androidx.activity.result.PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                )
            )
        }

        binding.btnUpload.setOnClickListener {
            if (uploading || selectedFiles.isEmpty()) return@setOnClickListener
            val directS3 = isDirectS3Mode
            val policyName = when {
                binding.radioPolicyWifiOnly.isChecked -> "wifiOnly"
                binding.radioPolicyFill.isChecked -> "wifiFill"
                else -> "aggregate"
            }
            prefs.edit()
                .putString("controlUrl", controlUrl())
                .putString("controlToken", controlToken())
                .putInt("stallTimeoutSec", getStallTimeoutSec())
                .putInt("concurrency", getConcurrency())
                .putInt("partSizeMiB", getPartSizeMiB())
                .putString("policy", policyName)
                .putBoolean("useDirectS3", directS3)
                .apply()

            val files = selectedFiles.toList()
            val baseKey = binding.editObjectKey.text?.toString()?.trim().orEmpty()
            fileCount = files.size
            cancelRequested = false
            logBuilder.setLength(0)
            setUploadActive(true)
            lifecycleScope.launch {
                for (file in files) {
                    totalBytes = file.size
                    lastSampleNanos = 0
                    lastSampleProgress = 0.0
                    smoothedBytesPerSec = 0.0
                    // A single file uses the key as-is; a batch uses it as a prefix.
                    val objectKey = if (files.size == 1) baseKey else "$baseKey/${file.name}"
                    val ok = if (directS3) uploadDirect(file, objectKey) else uploadViaBond(file, objectKey)
                    if (!ok || cancelRequested) break
                }
                s3Uploader = null
                setUploadActive(false)
            }
        }

        binding.txtClearFiles.setOnClickListener {
            if (uploading) return@setOnClickListener
            selectedFiles.clear()
            updateFileLabel()
            binding.cardResult.visibility = View.GONE
            binding.txtStatus.text = ""
            updateUploadButton()
        }

        binding.btnCancel.setOnClickListener {
            cancelRequested = true
            s3Uploader?.cancel()
            Toast.makeText(this, "Cancelling…", Toast.LENGTH_SHORT).show()
        }

        binding.btnPause.setOnClickListener {
            if (!isDirectS3Mode) return@setOnClickListener
            val up = s3Uploader
            if (up == null) {
                Toast.makeText(this, "Wait a moment and tap again", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            up.paused = !up.paused
            binding.btnPause.text = if (up.paused) "Resume" else "Pause"
            binding.txtStatus.text = if (up.paused) "Paused" else "Uploading…"
        }
        binding.btnCopyLog.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("Upload log", binding.txtLog.text))
            Toast.makeText(this, "Log copied", Toast.LENGTH_SHORT).show()
        }

        binding.editControlUrl.setText(prefs.getString("controlUrl", "https://dev3.bond-server.example:28080"))
        binding.editControlToken.setText(prefs.getString("controlToken", "YOUR_CONTROL_TOKEN"))
        binding.editStallTimeout.setText(prefs.getInt("stallTimeoutSec", 5).toString())
        binding.editConcurrency.setText(prefs.getInt("concurrency", 4).toString())
        binding.editPartSize.setText(prefs.getInt("partSizeMiB", 8).toString())

        when (prefs.getString("policy", "aggregate")) {
            "wifiOnly" -> binding.radioPolicyWifiOnly.isChecked = true
            "wifiFill" -> binding.radioPolicyFill.isChecked = true
            else -> binding.radioPolicyAggregate.isChecked = true
        }
        if (prefs.getBoolean("useDirectS3", false)) {
            binding.radioDirectS3.isChecked = true
        }

        binding.radioMode.setOnCheckedChangeListener { _, _ -> applyModeUi() }
        binding.editControlUrl.addTextChangedListener { updateUploadButton() }

        applyModeUi()
        // Bind without creating the service, only to watch whether it is streaming.
        bindService(Intent(this, StreamingService::class.java), serviceConnection, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        try { unbindService(serviceConnection) } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        updateTargetLabel()
        runOnUiThread { updateUploadButton() }
    }

    // ---- Shared UI ------------------------------------------------------------

    private val isDirectS3Mode: Boolean
        get() = binding.radioDirectS3.isChecked

    private fun applyModeUi() {
        val s3 = isDirectS3Mode
        binding.cardDirectConfig.visibility = if (s3) View.VISIBLE else View.GONE
        binding.txtModeHint.text = if (s3) {
            "v2: parts uploaded straight to S3 over Wi-Fi + cellular (work-stealing). " +
                "No bond server in the data path."
        } else {
            "OBUP: file striped through the bond server, which reassembles, verifies, and stores to S3."
        }
        binding.btnUpload.text = if (s3) "Upload direct to S3" else "Upload over Bond"
        binding.cardResult.visibility = View.GONE
        binding.rowUploadControls.visibility = View.GONE
        binding.cardLog.visibility = if (s3 && logBuilder.isNotEmpty()) View.VISIBLE else View.GONE
        binding.txtStatus.text = ""

        // Bond warning is only relevant to the OBUP path.
        binding.cardNotConfigured.visibility =
            if (!s3 && !isBondConfigured) View.VISIBLE else View.GONE
        binding.txtTarget.visibility =
            if (s3 || !isBondConfigured) View.GONE else View.VISIBLE

        updateUploadButton()
    }

    private fun updateTargetLabel() {
        if (isDirectS3Mode) {
            binding.cardNotConfigured.visibility = View.GONE
            binding.txtTarget.visibility = View.GONE
            return
        }
        if (isBondConfigured) {
            binding.cardNotConfigured.visibility = View.GONE
            binding.txtTarget.visibility = View.VISIBLE
            binding.txtTarget.text = "→ $bondServerHost"
        } else {
            binding.cardNotConfigured.visibility = View.VISIBLE
            binding.txtTarget.visibility = View.GONE
        }
    }

    private val isBondConfigured: Boolean
        get() = bondServerHost.isNotBlank() && bondingKey.isNotBlank()

    private fun isStreaming(): Boolean = bonding?.streamState?.value == StreamState.STREAMING

    private fun controlToken(): String = binding.editControlToken.text?.toString()?.trim() ?: ""

    private fun controlUrl(): String = binding.editControlUrl.text?.toString()?.trim() ?: ""

    private fun getPartSizeMiB(): Int =
        (binding.editPartSize.text?.toString()?.trim()?.toIntOrNull() ?: 8).coerceIn(5, 512)

    private fun getConcurrency(): Int =
        (binding.editConcurrency.text?.toString()?.trim()?.toIntOrNull() ?: 4).coerceIn(1, 8)

    private fun getStallTimeoutSec(): Int =
        binding.editStallTimeout.text?.toString()?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 5

    private fun updateUploadButton() {
        val s3 = isDirectS3Mode
        val s3NotConfigured = s3 && controlUrl().isBlank()
        binding.btnUpload.isEnabled =
            !uploading && selectedFiles.isNotEmpty() && !isStreaming() && !s3NotConfigured
    }

    private fun updateFileLabel() {
        if (selectedFiles.isEmpty()) {
            binding.txtFile.text = "No file selected"
            binding.txtClearFiles.visibility = View.GONE
        } else if (selectedFiles.size == 1) {
            val f = selectedFiles[0]
            binding.txtFile.text = "${f.name}  (${formatBytes(f.size)})"
        } else {
            val total = selectedFiles.sumOf { it.size }
            val sb = StringBuilder("${selectedFiles.size} files  (${formatBytes(total)})")
            for (f in selectedFiles.take(8)) sb.append("\n• ${f.name}")
            if (selectedFiles.size > 8) sb.append("\n• … ${selectedFiles.size - 8} more")
            binding.txtFile.text = sb.toString()
        }
        binding.txtClearFiles.visibility = if (uploading || selectedFiles.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun addFile(uri: Uri) {
        var name = "upload.bin"
        var size: Long = 0
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                if (nameCol >= 0) name = cursor.getString(nameCol) ?: name
                if (sizeCol >= 0 && !cursor.isNull(sizeCol)) size = cursor.getLong(sizeCol)
            }
        }
        selectedFiles.add(PickedFile(uri, name, size))

        val key = binding.editObjectKey.text?.toString() ?: ""
        if (selectedFiles.size == 1) {
            // Auto-fill the key for a single file unless the user has edited it.
            val path = "mobile-android/$name"
            if (key.isBlank() || key == lastAutoName) binding.editObjectKey.setText(path)
            lastAutoName = path
        } else if (selectedFiles.size == 2 && (key.isBlank() || key == lastAutoName)) {
            // A second file turns an empty or auto-filled key into the shared prefix.
            binding.editObjectKey.setText("mobile-android")
            lastAutoName = ""
        }

        updateFileLabel()
        binding.cardResult.visibility = View.GONE
        binding.txtStatus.text = ""
        updateUploadButton()
    }

    private fun setUploadActive(active: Boolean) {
        uploading = active
        binding.btnChooseFile.isEnabled = !active
        binding.btnChoosePhotos.isEnabled = !active
        // Hide "Clear all" while uploading or there's nothing to clear.
        binding.txtClearFiles.visibility =
            if (!active && selectedFiles.isNotEmpty()) View.VISIBLE else View.GONE
        binding.progress.visibility = if (active) View.VISIBLE else View.GONE
        binding.txtRate.visibility = if (active) View.VISIBLE else View.GONE
        // Upload controls only in Direct S3 mode; the log card also after an upload while it has text.
        val s3 = isDirectS3Mode
        binding.rowUploadControls.visibility = if (active && s3) View.VISIBLE else View.GONE
        binding.cardLog.visibility = if (s3 && (active || logBuilder.isNotEmpty())) View.VISIBLE else View.GONE
        if (active) {
            binding.btnPause.text = "Pause"
            binding.btnPause.isEnabled = true
            binding.btnCancel.isEnabled = true
        }
        if (active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        updateUploadButton()
    }

    private fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var idx = 0
        while (value >= 1024 && idx < units.size - 1) {
            value /= 1024
            idx++
        }
        return String.format("%.1f %s", value, units[idx])
    }

    // ---- OBUP over the bond ---------------------------------------------------

    private suspend fun uploadViaBond(file: PickedFile, remoteName: String): Boolean {
        if (!isBondConfigured) {
            withContext(Dispatchers.Main) { binding.cardNotConfigured.visibility = View.VISIBLE }
            return false
        }
        val host = bondServerHost
        var port = evdaVioApp.settings.bondServerPort
        if (port <= 0) port = 28000
        val uploadPort = evdaVioApp.settings.prefs.getInt("wellaria_api_port", 28080)
        val key = bondingKey
        var tmp: java.io.File? = null
        return try {
            tmp = withContext(Dispatchers.IO) { copyUriToCache(file.uri, file.name) }
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.txtStatus.text = "Connecting to $host…" }
            WellaRia.setTrustSelfSignedCerts(true)
            val connection = WellaRia.getInstance(applicationContext)
            connection.configure(
                host, port, key, BondingMode.ROUND_ROBIN,
                maxLinks = 4, mtu = 1400, apiPort = uploadPort,
            )
            val session = connection.connect()
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.txtStatus.text = "Uploading ${file.name}…" }
            val uploader = ObupUploader(session)
            val result = uploader.upload(tmp, remoteName) { progress ->
                runOnUiThread {
                    binding.progress.progress = (progress * 100).toInt()
                    updateProgress(progress)
                }
            }
            connection.disconnect()
            runOnUiThread {
                binding.cardResult.visibility = View.VISIBLE
                binding.txtResult.text = if (result.success) "✓ Uploaded over Bond" else "✗ Upload over Bond failed"
            }
            result.success
        } catch (e: Exception) {
            try { WellaRia.getInstance(applicationContext).disconnect() } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                binding.cardResult.visibility = View.VISIBLE
                binding.txtResult.text = "✗ ${file.name}: ${e.message}"
            }
            false
        } finally {
            tmp?.delete()
        }
    }

    // ---- Direct S3 ------------------------------------------------------------

    private suspend fun uploadDirect(file: PickedFile, objectKey: String): Boolean {
        val controlUrl = controlUrl()
        if (controlUrl.isBlank()) {
            withContext(Dispatchers.Main) { binding.txtStatus.text = "Missing server" }
            return false
        }
        cancelRequested = false

        val token = controlToken().ifBlank { null }
        val policy = when {
            binding.radioPolicyFill.isChecked -> S3DirectUploader.LinkPolicy.WIFI_PRIMARY_CELL_FILL
            binding.radioPolicyWifiOnly.isChecked -> S3DirectUploader.LinkPolicy.WIFI_ONLY
            else -> S3DirectUploader.LinkPolicy.AGGREGATE
        }
        val config = S3DirectUploader.Config(
            controlUrl = controlUrl, token = token,
            partSizeBytes = getPartSizeMiB() shl 20,
            concurrency = getConcurrency(), policy = policy,
            stallTimeoutMs = 1000L * getStallTimeoutSec(), onRetry = { retryCount++ },
        )
        val uploader = S3DirectUploader(applicationContext, config)
        s3Uploader = uploader
        withContext(Dispatchers.Main) {
            binding.progress.progress = 0
            binding.txtRate.text = ""
        }
        var tmp: java.io.File? = null
        return try {
            tmp = withContext(Dispatchers.IO) { copyUriToCache(file.uri, file.name) }
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.txtStatus.text = "Uploading…" }

            val result = uploader.upload(tmp, objectKey) { p ->
                runOnUiThread {
                    binding.progress.progress = (p * 100).toInt()
                    updateProgress(p)
                }
            }
            runOnUiThread {
                binding.cardResult.visibility = View.VISIBLE
                binding.txtResult.text = if (result.success) "Upload complete" else "✗ Upload failed"
            }
            result.success
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                binding.cardResult.visibility = View.VISIBLE
                binding.txtResult.text = "✗ ${file.name}: ${e.message}"
            }
            false
        } finally {
            tmp?.delete()
        }
    }

    private fun updateProgress(p: Double) {
        // Samples throughput at most every 0.5 s and shows a smoothed rate.
        if (totalBytes > 0) {
            val now = System.nanoTime()
            val uploaded = p.coerceIn(0.0, 1.0) * totalBytes
            if (lastSampleNanos == 0L) { lastSampleNanos = now; lastSampleProgress = uploaded }
            else {
                val dt = (now - lastSampleNanos) / 1_000_000_000.0
                if (dt >= 0.5) {
                    val delta = uploaded - lastSampleProgress
                    lastSampleNanos = now; lastSampleProgress = uploaded
                    if (delta >= 0.0) {
                        val bps = delta / dt
                        smoothedBytesPerSec = if (smoothedBytesPerSec == 0.0) bps else 0.7 * smoothedBytesPerSec + 0.3 * bps
                        binding.txtRate.text = String.format("%.1f Mbps  (%.1f MB/s)", smoothedBytesPerSec * 8 / 1_000_000, smoothedBytesPerSec / 1_000_000)
                    }
                }
            }
        }
    }

    private fun copyUriToCache(uri: Uri, name: String): java.io.File {
        val baseName = java.io.File(name).name
        val tmp = java.io.File(cacheDir, "obup-${System.currentTimeMillis()}-$baseName")
        if (tmp.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw java.io.IOException("Invalid file name: $name")
        }
        contentResolver.openInputStream(uri)!!.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output, bufferSize = 1 shl 20) }
        }
        return tmp
    }
}
