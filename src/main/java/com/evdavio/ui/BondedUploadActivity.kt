/*
 * Collects picked files and uploads them one after another, either through a bonded connection or
 * directly to S3. Pickers feed URIs to addFile, which stores each name and size in selectedFiles
 * and keeps the key field and labels in step. uploadLoop walks the queued (file, key) pairs and
 * calls uploadViaBond or uploadDirect for each, stopping at the first failure or once
 * uploadFinished is set. Both paths copy the content into a cache file, report a 0..1 progress
 * fraction to updateProgress on the UI thread, and delete the copy afterwards. uploading,
 * selectedFiles, the mode radio and the streaming state together decide, in updateUploadButton,
 * whether a new upload may start.
 */
package com.evdavio.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.addTextChangedListener
import com.wellaria.sdk.BondingMode
import com.wellaria.sdk.ObupUploader
import com.wellaria.sdk.WellaRia
import com.wellaria.sdk.S3DirectUploader
import com.evdavio.EvdaVioApp
import com.evdavio.streaming.StreamState
import com.evdavio.streaming.StreamingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.camera.ui.BondedUploadActivityBinding
import app.tasks.UiTaskRunnable
import app.ui.handlers.BondedServiceConnection
import app.ui.handlers.BondedUploadLambda
import app.ui.handlers.BondedUploadClickListener
import app.ui.handlers.BondedUploadResultCallback
import app.ui.handlers.PickedFile
import ui.DialogOwner

/**
 * Uploads picked files to S3 in one of two modes, picked by the mode selector:
 *
 *  - OBUP: the file is striped through the bond server, which reassembles, verifies and
 *    stores it. Requires a configured bond.
 *  - Direct S3: parts are uploaded straight to S3 over Wi-Fi + cellular via [S3DirectUploader].
 */
class BondedUploadActivity : DialogOwner() {

    lateinit var binding: BondedUploadActivityBinding
    // The same store StreamLifecycleObserver reads the control URL and token from.
    val prefs: SharedPreferences by lazy { getSharedPreferences("bonded_upload_v2", MODE_PRIVATE) }
    /**
     * True while a run is in progress and changed only by setUploading; updateUploadButton and
     * updateFileLabel read it to block a second start and hide Clear all.
     */
    private var uploading = false
    /**
     * While null, isStreaming returns false, so an unbound service never disables the upload
     * button.
     */
    @JvmField var streamingService: StreamingService? = null
    /**
     * Files in pick order; addFile appends to it, and the upload button stays disabled while it is
     * empty.
     */
    val selectedFiles = ArrayList<PickedFile>()
    /**
     * The key addFile last wrote into the key field; if the field still equals it, the user has
     * not edited it and addFile may replace it. Empty means no auto-filled key is pending.
     */
    var lastAutoName: String = ""

    @JvmField val pendingUris = ArrayList<S3DirectUploader.Result>()
    @JvmField val pendingNames = ArrayList<ObupUploader.Result>()
    private lateinit var evdaVioApp: EvdaVioApp

    /** Upload log; the log card is shown in Direct S3 mode while it has text. */
    @JvmField val logBuilder = StringBuilder()

    // Direct S3: speed sampling + retry bookkeeping.
    @JvmField var fileCount = 0
    @JvmField var chunkCount = 0
    @JvmField var retryCount = 0
    @JvmField var uploadStartMillis: Long = 0
    /**
     * Zero means no throughput sample yet, so the next updateProgress call only records a
     * baseline.
     */
    @JvmField var lastSampleNanos: Long = 0
    /**
     * Checked before and after each file in uploadLoop; once true, no further file is started.
     */
    @JvmField var uploadFinished = false

    // ---- Direct S3 ------------------------------------------------------------
    @JvmField var s3Uploader: S3DirectUploader? = null
    /**
     * Reset at the start of each uploadDirect call so a cancel from an earlier file does not carry
     * over.
     */
    @JvmField var cancelRequested = false
    /**
     * Size of the file now uploading, set by uploadLoop; updateProgress scales the fraction by it
     * and shows no rate while it is 0, as when the provider reported no size.
     */
    private var totalBytes: Long = 0
    @JvmField var lastSampleProgress = 0.0
    /**
     * Exponential moving average of upload speed; 0.0 means no rate yet, so the next sample is
     * taken as it is.
     */
    @JvmField var smoothedBytesPerSec = 0.0

    private val serviceConnection = BondedServiceConnection(this)

    /**
     * The callbacks are cast to the type registerForActivityResult expects. Both launchers are
     * registered as fields, which the Activity Result API requires before the activity starts.
     */
    @Suppress("UNCHECKED_CAST")
    val chooseFileLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments(),
        BondedUploadResultCallback(this, 1) as ActivityResultCallback<List<Uri>>)

    /** Multi-file picker for photos and videos. */
    @Suppress("UNCHECKED_CAST")
    val choosePhotosLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(),
            BondedUploadResultCallback(this, 0) as ActivityResultCallback<List<Uri>>)

    /**
     * Uses the subscription's active bonding key when it is non-blank and otherwise falls back to
     * the API key in settings; isBondConfigured treats a blank result as not configured.
     */
    private val bondingKey: String
        get() {
            evdaVioApp.subscriptionManager.activeBondingKey().takeIf { it.isNotBlank() }?.let { return it }
            return evdaVioApp.settings.wellariaApiKey
        }

    /**
     * Read again on every access, so a host change shows up without reopening the screen.
     */
    private val bondServerHost: String
        get() = evdaVioApp.subscriptionManager.activeBondingHost()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BondedUploadActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarInsets(binding.root)
        evdaVioApp = application as EvdaVioApp
        supportActionBar?.title = "Bonded Upload"

        updateTargetLabel()

        // Each button gets its own listener instance, told apart by an integer tag.
        binding.btnChoosePhotos.setOnClickListener(BondedUploadClickListener(this, 0))
        binding.btnChooseFile.setOnClickListener(BondedUploadClickListener(this, 1))
        binding.btnUpload.setOnClickListener(BondedUploadClickListener(this, 2))
        binding.cancelButton.setOnClickListener(BondedUploadClickListener(this, 3))
        binding.pauseButton.setOnClickListener(BondedUploadClickListener(this, 4))
        binding.controlButton.setOnClickListener(BondedUploadClickListener(this, 5))
        binding.btnCopyLog.setOnClickListener(BondedUploadClickListener(this, 6))

        // Restores the last entered form values; each default applies only when that key was never
        // saved.
        binding.editControlUrl.setText(prefs.getString("controlUrl", "https://dev3.bond-server.example:28080"))
        binding.editControlToken.setText(prefs.getString("controlToken", "YOUR_CONTROL_TOKEN"))
        binding.editStallTimeout.setText(prefs.getInt("stallTimeoutSec", 5).toString())
        binding.editConcurrency.setText(prefs.getInt("concurrency", 4).toString())
        binding.editPartSize.setText(prefs.getInt("partSizeMiB", 8).toString())

        // Any stored policy other than the two named values, including none, selects aggregate.
        when (prefs.getString("policy", "aggregate")) {
            "wifiOnly" -> binding.radioPolicyWifiOnly.isChecked = true
            "wifiFill" -> binding.radioPolicyFill.isChecked = true
            else -> binding.radioPolicyAggregate.isChecked = true
        }
        // Only Direct S3 is restored here; otherwise the radio group keeps its layout default.
        if (prefs.getBoolean("useDirectS3", false)) {
            binding.radioDirectS3.isChecked = true
        }

        // A blank control URL blocks Direct S3, so editing it re-evaluates the upload button.
        binding.radioMode.setOnCheckedChangeListener { _, _ -> applyModeUi() }
        binding.editControlUrl.addTextChangedListener { updateUploadButton() }

        // Called directly because the mode listener was attached after the Direct S3 radio was set
        // and so did not fire for it.
        applyModeUi()
        // Bind without creating the service, only to watch whether it is streaming.
        bindService(Intent(this, StreamingService::class.java), serviceConnection, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService throws when the connection is not registered; the exception is dropped so
        // teardown continues.
        try { unbindService(serviceConnection) } catch (_: Exception) {}
    }

    override fun onResume() {
        super.onResume()
        updateTargetLabel()
        // onResume runs on the main thread, so runOnUiThread runs the block at once.
        runOnUiThread { updateUploadButton() }
    }

    /**
     * Example: with three files where the second fails, the third is never started. After the loop
     * it clears s3Uploader and ends the run with setUploading(false).
     */
    suspend fun uploadLoop(items: List<Pair<PickedFile, String>>, directS3: Boolean) {
        for ((file, objectKey) in items) {
            if (uploadFinished) break
            // Set before each file so updateProgress scales this file's fraction by its own size.
            totalBytes = file.size
            val ok = if (directS3) uploadDirect(file, objectKey) else uploadViaBond(file, objectKey)
            if (!ok || uploadFinished) break
        }
        s3Uploader = null
        setUploading(false)
    }

    // ---- Shared UI ------------------------------------------------------------

    fun isDirectS3Mode(): Boolean = binding.radioDirectS3.isChecked

    /**
     * Also hides the result and control panels and clears the status, so nothing from a run in the
     * other mode stays on screen.
     */
    private fun applyModeUi() {
        val s3 = isDirectS3Mode()
        binding.cardDirectConfig.visibility = if (s3) View.VISIBLE else View.GONE
        binding.txtModeHint.text = if (s3) {
            "v2: parts uploaded straight to S3 over Wi-Fi + cellular (work-stealing). " +
                "No bond server in the data path."
        } else {
            "OBUP: file striped through the bond server, which reassembles, verifies, and stores to S3."
        }
        binding.btnUpload.text = if (s3) "Upload direct to S3" else "Upload over Bond"
        binding.resultPanel.visibility = View.GONE
        binding.controlsPanel.visibility = View.GONE
        // Shown only in Direct S3 mode, and then only while the log holds text from an earlier
        // run.
        binding.cardLog.visibility = if (s3 && logBuilder.isNotEmpty()) View.VISIBLE else View.GONE
        binding.statusText.text = ""

        // Bond warning is only relevant to the OBUP path.
        binding.cardNotConfigured.visibility =
            if (!s3 && !isBondConfigured) View.VISIBLE else View.GONE
        binding.txtTarget.visibility =
            if (s3 || !isBondConfigured) View.GONE else View.VISIBLE

        updateUploadButton()
    }

    /**
     * Sets the same bond-target views as applyModeUi and also writes the host; in Direct S3 mode
     * both views are hidden.
     */
    fun updateTargetLabel() {
        if (isDirectS3Mode()) {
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

    /**
     * A null service or state counts as not streaming.
     */
    fun isStreaming(): Boolean = streamingService?.streamState?.value == StreamState.STREAMING

    /**
     * uploadDirect turns a blank token into null.
     */
    fun getControlToken(): String = binding.editControlToken.text?.toString()?.trim() ?: ""

    fun getControlUrl(): String = binding.editControlUrl.text?.toString()?.trim() ?: ""

    /**
     * Unparsable text gives 8; the value is then clamped to 5..512, so 2 becomes 5 and 1000
     * becomes 512. uploadDirect shifts it left by 20, so 8 gives 8,388,608 bytes per part.
     */
    fun getPartSizeMiB(): Int =
        (binding.editPartSize.text?.toString()?.trim()?.toIntOrNull() ?: 8).coerceIn(5, 512)

    /**
     * Unparsable text gives 4; the value is then clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
     */
    fun getConcurrency(): Int =
        (binding.editConcurrency.text?.toString()?.trim()?.toIntOrNull() ?: 4).coerceIn(1, 8)

    /**
     * Unparsable text gives 5; otherwise the value is raised to at least 1. uploadDirect
     * multiplies it by 1000 to get milliseconds.
     */
    fun getStallTimeoutSec(): Int =
        binding.editStallTimeout.text?.toString()?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 5

    /**
     * Bond configuration is not checked here; uploadViaBond checks it for each file and fails the
     * file when it is missing.
     */
    fun updateUploadButton() {
        val s3 = isDirectS3Mode()
        val s3NotConfigured = s3 && getControlUrl().isBlank()
        binding.btnUpload.isEnabled =
            !uploading && selectedFiles.isNotEmpty() && !isStreaming() && !s3NotConfigured
    }

    /**
     * Example: 11 files show the count, the total size, the first 8 names and then "… 3 more".
     */
    fun updateFileLabel() {
        if (selectedFiles.isEmpty()) {
            binding.txtFile.text = "No file selected"
            binding.cancelButton.visibility = View.GONE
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
        // Also overrides the empty-list branch above, so Clear all appears only when idle with
        // files picked.
        binding.cancelButton.visibility = if (uploading || selectedFiles.isEmpty()) View.GONE else View.VISIBLE
    }

    fun addFile(uri: Uri) {
        var name = "upload.bin"
        var size: Long = 0
        // Without a result row or column, the name stays upload.bin and the size stays 0.
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                if (nameCol >= 0) name = cursor.getString(nameCol) ?: name
                // SIZE can be null when the provider does not know it; the size then stays 0 and
                // no speed is shown for this file.
                if (sizeCol >= 0 && !cursor.isNull(sizeCol)) size = cursor.getLong(sizeCol)
            }
        }
        // Duplicates are not filtered, so picking the same URI twice queues it twice.
        selectedFiles.add(PickedFile(uri, name, size))

        val key = binding.editObjectKey.text?.toString() ?: ""
        // Example: picking clip.mp4 with an empty key writes mobile-android/clip.mp4. A second
        // pick while the key still holds that value replaces it with mobile-android and empties
        // lastAutoName, so later picks leave the key alone.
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
        // Hides results from the previous run so they are not taken for the new selection.
        binding.resultPanel.visibility = View.GONE
        binding.statusText.text = ""
        updateUploadButton()
    }

    /**
     * Touches views and the window, so it must run on the main thread.
     */
    fun setUploading(active: Boolean) {
        uploading = active
        binding.btnChooseFile.isEnabled = !active
        binding.btnChoosePhotos.isEnabled = !active
        // Hide "Clear all" while uploading or there's nothing to clear.
        binding.cancelButton.visibility =
            if (!active && selectedFiles.isNotEmpty()) View.VISIBLE else View.GONE
        binding.uploadProgress.visibility = if (active) View.VISIBLE else View.GONE
        binding.progressLabel.visibility = if (active) View.VISIBLE else View.GONE
        // Upload controls only in Direct S3 mode; the log card also after an upload while it has text.
        val s3 = isDirectS3Mode()
        binding.controlsPanel.visibility = if (active && s3) View.VISIBLE else View.GONE
        binding.cardLog.visibility = if (s3 && (active || logBuilder.isNotEmpty())) View.VISIBLE else View.GONE
        if (active) {
            binding.pauseButton.text = "Pause"
            binding.pauseButton.isEnabled = true
            binding.controlButton.isEnabled = true
        }
        if (active) {
            // Keeps the screen on for the whole run; the flag is cleared when the run ends.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        updateUploadButton()
    }

    companion object {
        /**
         * Divides by 1024 until the value is below 1024 or TB is reached, then prints one decimal.
         * Example: 1536 gives 1.5 KB, 5,242,880 gives 5.0 MB, and zero or negative gives 0 B.
         * String.format uses the default locale, so the decimal mark can vary.
         */
        @JvmStatic
        fun formatBytes(bytes: Long): String {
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
    }

    // ---- OBUP over the bond ---------------------------------------------------

    suspend fun uploadViaBond(file: PickedFile, remoteName: String): Boolean {
        // A failure here returns false, so uploadLoop stops the batch.
        if (!isBondConfigured) {
            withContext(Dispatchers.Main) { binding.cardNotConfigured.visibility = View.VISIBLE }
            return false
        }
        val host = bondServerHost
        var port = evdaVioApp.settings.wellariaServerPort
        // A non-positive configured port falls back to 28000. The upload API port is a separate
        // preference that defaults to 28080.
        if (port <= 0) port = 28000
        val uploadPort = evdaVioApp.settings.prefs.getInt("wellaria_api_port", 28080)
        val key = bondingKey
        var tmp: java.io.File? = null
        return try {
            tmp = withContext(Dispatchers.IO) { copyUriToCache(file.uri, file.name) }
            // Status is written only while fileCount is at most 1, so later files in a batch do
            // not overwrite it.
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.statusText.text = "Connecting to $host…" }
            WellaRia.trustSelfSignedCerts = true
            val connection = WellaRia.getInstance(applicationContext)
            connection.configure(
                host, port, key, BondingMode.ROUND_ROBIN,
                mtu = 1400, apiPort = uploadPort,
            )
            val session = connection.connect()
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.statusText.text = "Uploading ${file.name}…" }
            val uploader = ObupUploader(session)
            // Each progress callback is posted to the UI thread; the fraction times 100 drives the
            // bar, so 0.437 shows 43.
            val result = uploader.upload(tmp, remoteName) { progress ->
                runOnUiThread {
                    binding.uploadProgress.progress = (progress * 100).toInt()
                    updateProgress(progress)
                }
            }
            connection.disconnect()
            // The result is posted to the UI thread before the success flag goes back to
            // uploadLoop.
            runOnUiThread(UiTaskRunnable(this, 7, result))
            result.success
        } catch (e: Exception) {
            // Any exception, including a failed cache copy, disconnects the connection, shows the
            // message and fails this file.
            try { WellaRia.getInstance(applicationContext).disconnect() } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                binding.resultPanel.visibility = View.VISIBLE
                binding.resultStatus.text = "✗ ${file.name}: ${e.message}"
            }
            false
        } finally {
            // The cache copy is deleted on every outcome; tmp is still null if the copy itself
            // failed.
            tmp?.delete()
        }
    }

    // ---- Direct S3 ------------------------------------------------------------

    suspend fun uploadDirect(file: PickedFile, objectKey: String): Boolean {
        val controlUrl = getControlUrl()
        // A blank URL fails this file before any uploader is created.
        if (controlUrl.isBlank()) {
            withContext(Dispatchers.Main) { binding.statusText.text = "Missing server" }
            return false
        }
        cancelRequested = false

        val token = getControlToken().ifBlank { null }
        val policy = when {
            binding.radioPolicyFill.isChecked -> S3DirectUploader.LinkPolicy.WIFI_PRIMARY_CELL_FILL
            binding.radioPolicyWifiOnly.isChecked -> S3DirectUploader.LinkPolicy.WIFI_ONLY
            else -> S3DirectUploader.LinkPolicy.AGGREGATE
        }
        // Built from the form as it stands when this file starts, so edits made during a batch
        // apply only to later files.
        val config = S3DirectUploader.Config(
            controlUrl = controlUrl, token = token,
            partSizeBytes = getPartSizeMiB() shl 20,
            concurrency = getConcurrency(), policy = policy,
            stallTimeoutMs = 1000L * getStallTimeoutSec(), onRetry = { retryCount++ },
            onLog = BondedUploadLambda(this, 0) as (String) -> Unit,
        )
        val uploader = S3DirectUploader(applicationContext, config)
        s3Uploader = uploader
        // Clears the bar and speed label so the previous file's values are not shown.
        withContext(Dispatchers.Main) {
            binding.uploadProgress.progress = 0
            binding.progressLabel.text = ""
        }
        var tmp: java.io.File? = null
        return try {
            tmp = withContext(Dispatchers.IO) { copyUriToCache(file.uri, file.name) }
            if (fileCount <= 1) withContext(Dispatchers.Main) { binding.statusText.text = "Uploading…" }

            val result = uploader.upload(tmp, objectKey) { p ->
                runOnUiThread {
                    binding.uploadProgress.progress = (p * 100).toInt()
                    updateProgress(p)
                }
            }
            runOnUiThread(UiTaskRunnable(this, 8, result))
            result.success
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                binding.resultPanel.visibility = View.VISIBLE
                binding.resultStatus.text = "✗ ${file.name}: ${e.message}"
            }
            false
        } finally {
            tmp?.delete()
        }
    }

    /**
     * Turns the fraction into bytes and, once at least 0.5 s has passed since the last sample,
     * divides the byte delta by the elapsed time. Example with totalBytes 100,000,000: going from
     * 0.2 to 0.3 in 0.5 s is 20,000,000 B/s, shown as 160.0 Mbps (20.0 MB/s); a next sample of
     * 10,000,000 B/s smooths to 17,000,000 B/s. It writes a view, so it must run on the main
     * thread.
     */
    fun updateProgress(p: Double) {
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
                    // A backward step, such as a new file starting again from 0, moves the
                    // baseline but leaves the shown rate unchanged.
                    if (delta >= 0.0) {
                        val bps = delta / dt
                        smoothedBytesPerSec = if (smoothedBytesPerSec == 0.0) bps else 0.7 * smoothedBytesPerSec + 0.3 * bps
                        binding.progressLabel.text = String.format("%.1f Mbps  (%.1f MB/s)", smoothedBytesPerSec * 8 / 1_000_000, smoothedBytesPerSec / 1_000_000)
                    }
                }
            }
        }
    }

    fun copyUriToCache(uri: Uri, name: String): java.io.File {
        // Keeps only the last path segment, so a/b/clip.mp4 becomes clip.mp4; the millisecond
        // prefix lets files with the same name sit side by side.
        val baseName = java.io.File(name).name
        val tmp = java.io.File(cacheDir, "obup-${System.currentTimeMillis()}-$baseName")
        // Rejects any name whose resolved file would not lie directly in the cache directory; the
        // IOException fails the file through the caller's catch.
        if (tmp.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw java.io.IOException("Invalid file name: $name")
        }
        // A null stream makes !! throw, and the caller's catch reports the file as failed. Both
        // streams are closed by use, and the copy uses a 1 MiB buffer.
        contentResolver.openInputStream(uri)!!.use { input ->
            tmp.outputStream().use { output -> input.copyTo(output, bufferSize = 1 shl 20) }
        }
        return tmp
    }
}
