/*
 * Runs a foreground service that records camera and microphone input through NativeStreamer and
 * uploads it in segments through a SegmentUploadSession, or drains a queue that an earlier
 * recording saved to disk. startRecording builds the session, routes TS chunks from the streamer
 * into session.appendTS and moves the state to RECORDING. stopRecording detaches the streamer and
 * calls finish, so segments already queued keep uploading while the state is DRAINING. The session
 * callbacks feed progress, backpressure and errors into state flows, and when the queue is drained
 * they mark DONE, remove the notification and stop the service. Companion helpers scan the
 * recording directories for queues that still hold segments not in the DONE state.
 */
package com.evdavio.streaming

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.wellaria.sdk.S3DirectUploader
import com.wellaria.sdk.SegmentUploadSession
import com.evdavio.EvdaVioApp
import com.evdavio.R
import app.control.DeviceIdentity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Record & Upload foreground service.
 *
 * The native streamer is started with TS *data* delivery, and every media chunk
 * is appended to a [SegmentUploadSession] that cuts 6-second segments and
 * uploads them to the selected cloud storage provider.
 */
class RecordUploadService : Service() {

  /**
   * IDLE at creation and after cancel; RECORDING once the pipeline starts; DRAINING after stop or
   * during a resumed drain; DONE when the session reports drained; ERROR only when the pipeline
   * fails to start.
   */
  enum class RecordState { IDLE, RECORDING, DRAINING, DONE, ERROR }

  /**
   * Returned from onBind, so clients in the same process can call the public methods directly
   * instead of sending intents.
   */
  inner class LocalBinder : Binder() {
    fun getService(): RecordUploadService = this@RecordUploadService
  }

  private val binder = LocalBinder()
  private val _state = MutableStateFlow(RecordState.IDLE)
  val state: flows.StateFlow<RecordState> = i7.StateFlowHandle(_state)
  /** Aggregate upload progress snapshot. */
  private val _progress = MutableStateFlow<SegmentUploadSession.Progress?>(null)
  val progress: StateFlow<SegmentUploadSession.Progress?> = _progress.asStateFlow()
  /** True while the upload session reports backpressure. */
  private val _backpressure = MutableStateFlow(false)
  val backpressure: StateFlow<Boolean> = _backpressure.asStateFlow()
  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> = _error.asStateFlow()
  /** Results of the successfully uploaded segments. */
  val segmentResults = ArrayList<S3DirectUploader.Result>()

  /**
   * Set to rec-<millis> for a new recording, or to the directory name for a resumed drain; it is
   * also the last part of the upload key prefix.
   */
  @Volatile var recordingId: String? = null
    private set

  /**
   * Read without locking by the frame push methods and by stopRecording; it is true only between a
   * successful pipeline start and a stop or cancel.
   */
  @Volatile private var recording = false
  /**
   * Non-null from session creation until the drain finishes, cancel runs or the start fails;
   * resumeDrain refuses to run while it is set.
   */
  private var session: SegmentUploadSession? = null

  override fun onBind(intent: Intent?): IBinder = binder

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  /**
   * Dispatches on the intent action; a null intent or an unknown action does nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> {
        // A missing URL becomes an empty string; a missing token stays null and is later treated
        // the same as a blank one.
        val url = intent.getStringExtra(EXTRA_CONTROL_URL).orEmpty()
        val token = intent.getStringExtra(EXTRA_CONTROL_TOKEN)
        val provider = storageProviderFromExtra(intent.getStringExtra(EXTRA_STORAGE_PROVIDER))
        startRecording(url, token, provider)
      }
      ACTION_STOP -> stopRecording()
      ACTION_RESUME -> {
        val dirName = intent.getStringExtra(EXTRA_DIR)
        // Without a directory name the resume request is ignored; the name is resolved under
        // recordRoot, the same parent that startRecording writes into.
        if (dirName != null) {
          val queueDir = File(recordRoot(this), dirName)
          resumeDrain(
            dir = queueDir,
            controlUrl = intent.getStringExtra(EXTRA_CONTROL_URL).orEmpty(),
            controlToken = intent.getStringExtra(EXTRA_CONTROL_TOKEN),
            provider = storageProviderFromExtra(intent.getStringExtra(EXTRA_STORAGE_PROVIDER)),
          )
        }
      }
    }
    // START_NOT_STICKY: if the process is killed, the system does not restart this service with a
    // null intent.
    return START_NOT_STICKY
  }

  // --- Public API ---

  fun startRecording(
    controlUrl: String,
    controlToken: String?,
    provider: S3DirectUploader.StorageProvider = S3DirectUploader.StorageProvider.CLOUDFLARE_R2,
  ) {
    // A second start while recording does nothing, so repeated start intents never build a second
    // session.
    if (recording || _state.value == RecordState.RECORDING) return
    // Foreground is requested before the native engine starts, with camera and microphone types
    // included on newer platforms.
    startForegroundCompat("Recording…", includeCapture = true)
    _error.value = null
    segmentResults.clear()

    val engine = NativeStreamer
    engine.initialize()

    // The same id names both the local directory and the remote prefix; for example, rec-123 gives
    // record_uploads/rec-123 and the prefix mobile-android/rec-123/.
    val recId = "rec-${System.currentTimeMillis()}"
    recordingId = recId
    val segmentDir = File(filesDir, "record_uploads/$recId")
    val streamCfg = buildRecordStreamConfig()
    // A live recording uses 6-second segments and two concurrent uploads, rising to at most four.
    // The queue is persisted in segmentDir so that a later resumeDrain can continue it, and
    // buffering is capped at MAX_BUFFERED_BYTES.
    val session = SegmentUploadSession(
      appContext = applicationContext,
      config = SegmentUploadSession.Config(
        controlURL = controlUrl,
        controlToken = controlToken?.takeIf { it.isNotBlank() },
        storageProvider = provider,
        keyPrefix = "mobile-android/$recId/",
        segmentDurationSec = RECORD_SEGMENT_DURATION_SEC,
        uploadConcurrency = 2,
        maxConcurrency = 4,
        linkPolicy = S3DirectUploader.LinkPolicy.AGGREGATE,
        persistQueue = true,
        resumeFromDisk = true,
        metadata = recordingMetadata(recId, provider, streamCfg, resumed = false),
        localDir = segmentDir,
        maxBufferedBytes = MAX_BUFFERED_BYTES,
      ),
    )
    // Callbacks are attached before start(), so any events the session raises from start onward
    // reach the flows.
    wireCallbacks(session)
    this.session = session
    session.start()

    // Encoded TS chunks are appended to the upload session.
    engine.setTsDataCallback(object : NativeStreamer.TsDataCallback {
      override fun onTsData(data: ByteArray, offset: Int, ptsUs: Long, isConfig: Boolean) {
        // Only data and isConfig are passed on; offset and ptsUs are dropped here.
        session.appendTS(data, isConfig)
      }
    })

    // The && short-circuits, so start() runs only if the pipeline was built.
    val ok = engine.createPipeline(streamCfg) && engine.start()
    if (ok) {
      recording = true
      _state.value = RecordState.RECORDING
    } else {
      recording = false
      _error.value = "Failed to start record pipeline"
      _state.value = RecordState.ERROR
      try {
        session.cancel()
      } catch (e: Exception) {
      }
      this.session = null
      stopForegroundCompat()
    }
  }

  /**
   * Does nothing unless recording. The streamer is stopped and its callback detached before
   * finish(), so no chunk is appended after the session is told to finish. The notification is
   * reposted without capture types because only uploading continues.
   */
  fun stopRecording() {
    if (!recording) return
    recording = false
    try {
      NativeStreamer.stop()
    } catch (e: Exception) {
    }
    NativeStreamer.setTsDataCallback(null)
    _state.value = RecordState.DRAINING
    startForegroundCompat("Uploading remaining segments…", includeCapture = false)
    session?.finish()
  }

  /**
   * Unlike stopRecording, this runs in any state, discards the session instead of finishing it,
   * and stops the service at once.
   */
  fun cancel() {
    recording = false
    try {
      NativeStreamer.stop()
    } catch (e: Exception) {
    }
    NativeStreamer.setTsDataCallback(null)
    session?.cancel()
    session = null
    _state.value = RecordState.IDLE
    stopForegroundCompat()
    stopSelf()
  }

  /**
   * All three calls do nothing when there is no session.
   */
  fun pauseUploads() { session?.pause() }
  fun clearError() { _error.value = null }
  fun resumeUploads() { session?.resume() }

  // Pass-through of the live camera streams into the native streamer.
  fun pushVideoFrame(data: ByteArray, offset: Int, size: Int, timestampUs: Long) {
    // Frames arriving before start or after stop are dropped.
    if (recording) NativeStreamer.pushVideoFrame(data, offset, size, timestampUs)
  }

  fun pushAudioSamples(data: ByteArray, offset: Int, size: Int, timestampUs: Long) {
    if (recording) NativeStreamer.pushAudioSamples(data, offset, size, timestampUs)
  }

  // --- Session wiring ---

  private fun wireCallbacks(session: SegmentUploadSession) {
    // Each progress event also rewrites the notification; for example, 3 uploaded of 5 recorded at
    // 2.345 Mbps shows "Uploaded 3/5 • 2.3 Mbps".
    session.onProgress = { p ->
      _progress.value = p
      updateNotification(
        "Uploaded ${p.uploaded}/${p.recorded} • %.1f Mbps".format(p.aggregateMbps)
      )
    }
    session.onSegmentUploaded = { ev ->
      if (ev.success && ev.result != null) {
        // Only successful events that carry a result are kept, and the add holds the list's own
        // monitor.
        synchronized(segmentResults) { segmentResults.add(ev.result!!) }
      }
    }
    session.onBackpressure = { _backpressure.value = it }
    session.onError = { _error.value = it }
    // Ends the service after a finished drain: it clears the session, marks DONE, removes the
    // foreground notification and calls stopSelf.
    session.onDrained = {
      this.session = null
      _state.value = RecordState.DONE
      updateNotification("Upload complete")
      stopForegroundCompat()
      stopSelf()
    }
  }

  /** The app's stream settings switched to the WELLARIA transport with a short keyframe interval. */
  private fun buildRecordStreamConfig(): StreamConfig {
    // Requires the Application to be EvdaVioApp; otherwise the cast throws.
    val base = (application as EvdaVioApp).settings.buildStreamConfig()
    // The keyframe interval is clamped to 1..RECORD_KEYFRAME_INTERVAL_SEC, so 5 becomes 2 and 0
    // becomes 1.
    return base.copy(
      TransportMode.WELLARIA,
      keyframeInterval = base.keyframeInterval.coerceIn(1, RECORD_KEYFRAME_INTERVAL_SEC),
    )
  }

  /** Metadata describing the recording, the app, the device, the media settings and the location. */
  private fun recordingMetadata(
    recordingId: String,
    provider: S3DirectUploader.StorageProvider,
    streamCfg: StreamConfig,
    resumed: Boolean,
  ): JSONObject {
    // Built once, when the session is created, so the start time, local time and location describe
    // that moment; for a resumed drain they describe the resume, not the original capture.
    val metadata = JSONObject()
    metadata.put("recordingId", recordingId)
    metadata.put("provider", provider.wireName)
    metadata.put("resumed", resumed)
    metadata.put("startedAtUtc", iso8601(System.currentTimeMillis()))
    // Uses the device's default zone, which is recorded in timeZone, while startedAtUtc is in UTC.
    metadata.put("localTimeOfDay", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()))
    metadata.put("timeZone", TimeZone.getDefault().id)
    metadata.put("platform", "android")
    metadata.put("app", JSONObject().apply {
      put("name", getString(R.string.app_name))
      put("version", "1.14.0")
      put("build", 29)
    })
    metadata.put("device", JSONObject().apply {
      put("id", DeviceIdentity.INSTANCE.getDeviceId(this@RecordUploadService))
      put("name", DeviceIdentity.getDeviceName())
      put("manufacturer", Build.MANUFACTURER)
      put("brand", Build.BRAND)
      put("model", Build.MODEL)
      put("sdkInt", Build.VERSION.SDK_INT)
      put("release", Build.VERSION.RELEASE)
    })
    metadata.put("media", JSONObject().apply {
      put("container", "mpegts")
      put("segmentDurationSec", RECORD_SEGMENT_DURATION_SEC)
      put("videoWidth", streamCfg.videoWidth)
      put("videoHeight", streamCfg.videoHeight)
      put("frameRate", streamCfg.frameRate)
      put("videoBitrate", streamCfg.videoBitrate)
      put("videoCodec", streamCfg.videoCodec.name.lowercase(Locale.US))
      put("audioBitrate", streamCfg.audioBitrate)
      put("sampleRate", streamCfg.sampleRate)
      // The channel count is fixed at 2 rather than read from streamCfg.
      put("audioChannels", 2)
      put("hardwareEncoder", streamCfg.useHardwareEncoder)
      put("videoSourceFormat", streamCfg.videoSourceFormat)
    })
    metadata.put("location", locationSnapshot())
    return metadata
  }

  /**
   * Creates a new formatter on each call and pins it to UTC; the literal Z suffix is accurate only
   * because of that zone setting.
   */
  private fun iso8601(epochMs: Long): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date(epochMs))
  }

  /**
   * Best-effort last known location, taken when the recording metadata is built.
   */
  @SuppressLint("MissingPermission") // guarded by the permission check below
  private fun locationSnapshot(): JSONObject {
    // Reports "fine" if fine permission is granted, otherwise "coarse" or "denied"; with neither
    // permission, only the permission field is returned.
    val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    val s = JSONObject()
    s.put("permission", if (fine) "fine" else if (coarse) "coarse" else "denied")
    if (!fine && !coarse) return s
    // If the LocationManager is missing, the result also holds just the permission field.
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return s
    // GPS is queried only with fine permission; the network provider is queried with either
    // permission.
    val providers = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    else listOf(LocationManager.NETWORK_PROVIDER)
    // Picks the newest cached fix across the providers and never requests a new one. A
    // SecurityException from one provider just skips that provider, and with no fix at all the
    // coordinates are left out.
    val best = providers.asSequence()
      .mapNotNull { provider ->
        try {
          lm.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
          null
        }
      }
      .maxByOrNull { it.time }
    if (best != null) {
      s.put("latitude", best.latitude)
      s.put("longitude", best.longitude)
      s.put("horizontalAccuracyM", best.accuracy.toDouble())
      s.put("capturedAtUtc", iso8601(best.time))
    }
    return s
  }

  // --- Resume draining a saved recording (queue.json is the source of truth) ---

  fun resumeDrain(
    dir: File,
    controlUrl: String,
    controlToken: String?,
    provider: S3DirectUploader.StorageProvider = S3DirectUploader.StorageProvider.CLOUDFLARE_R2,
  ) {
    // Refuses while recording or while any session is live, including a drain that is already
    // running.
    if (recording || session != null) return
    startForegroundCompat("Uploading saved segments…", includeCapture = false)
    _error.value = null
    segmentResults.clear()
    // The directory name becomes the recording id and the key prefix, matching what startRecording
    // used for that directory.
    recordingId = dir.name
    val streamCfg = buildRecordStreamConfig()
    // Unlike a new recording, segment duration, concurrency and link policy are not set here, so
    // Config's default values apply.
    val session = SegmentUploadSession(
      appContext = applicationContext,
      config = SegmentUploadSession.Config(
        controlURL = controlUrl,
        controlToken = controlToken?.takeIf { it.isNotBlank() },
        storageProvider = provider,
        keyPrefix = "mobile-android/${dir.name}/",
        persistQueue = true,
        resumeFromDisk = true,
        metadata = recordingMetadata(dir.name, provider, streamCfg, resumed = true),
        localDir = dir,
        maxBufferedBytes = MAX_BUFFERED_BYTES,
      ),
    )
    wireCallbacks(session)
    this.session = session
    _state.value = RecordState.DRAINING
    session.start()
    session.finish() // nothing is appended here, only the saved queue is drained
  }

  // --- Notification + foreground handling ---

  private fun startForegroundCompat(text: String, includeCapture: Boolean) {
    val notification = createNotification(text)
    // On API 34 and later the types are passed explicitly. Data sync is always included, while
    // camera and microphone are added only when includeCapture is true, so the draining
    // notification drops them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
        if (includeCapture) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
          0
        }
      startForeground(NOTIFICATION_ID, notification, types)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun stopForegroundCompat() {
    // Leaves the foreground state and also removes the notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun updateNotification(text: String) {
    // Posting again with the same id replaces the foreground notification in place.
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(NOTIFICATION_ID, createNotification(text))
  }

  private fun createNotification(text: String): Notification {
    // The activity is targeted by its class name string. Request code 0 with FLAG_UPDATE_CURRENT
    // means each notification reuses and refreshes the same PendingIntent.
    val openIntent = PendingIntent.getActivity(
      this,
      0,
      Intent().setClassName(this, "com.evdavio.ui.RecordUploadActivity"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // The Stop action sends ACTION_STOP back to this service, which finishes uploading what is
    // queued rather than cancelling.
    val stopIntent = PendingIntent.getService(
      this,
      0,
      Intent(this, RecordUploadService::class.java).apply { action = ACTION_STOP },
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Record & Upload")
      .setContentText(text)
      .setSmallIcon(R.drawable.ic_stream)
      .setOngoing(true)
      .setContentIntent(openIntent)
      .addAction(NotificationCompat.Action(android.R.drawable.ic_media_pause, "Stop", stopIntent))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }

  private fun createNotificationChannel() {
    // Low importance posts the frequent progress updates without sound.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Record & Upload",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Recording segments and uploading to cloud storage"
      setShowBadge(false)
    }
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(channel)
  }

  companion object {
    const val ACTION_START = "com.evdavio.action.RECORD_START"
    const val ACTION_STOP = "com.evdavio.action.RECORD_STOP"
    const val ACTION_RESUME = "com.evdavio.action.RECORD_RESUME"
    const val EXTRA_CONTROL_URL = "control_url"
    const val EXTRA_CONTROL_TOKEN = "control_token"
    const val EXTRA_STORAGE_PROVIDER = "storage_provider"
    const val EXTRA_DIR = "dir"

    private const val NOTIFICATION_ID = 24170
    private const val CHANNEL_ID = "record_upload"
    /**
     * Used both for the session's segment length and in the metadata, so the two values always
     * agree.
     */
    private const val RECORD_SEGMENT_DURATION_SEC = 6.0
    private const val RECORD_KEYFRAME_INTERVAL_SEC = 2
    /** Disk-spill ceiling for buffered segments. */
    private const val MAX_BUFFERED_BYTES = 1024L * 1024L * 1024L

    const val S3_CONTROL_URL = "https://s3-upload.example"
    const val S3_CONTROL_TOKEN = "YOUR_S3_CONTROL_TOKEN"
    const val R2_CONTROL_URL = "https://r2-upload.example"
    const val R2_CONTROL_TOKEN = "YOUR_R2_CONTROL_TOKEN"

    /**
     * The when covers both providers with no else branch, so adding a provider stops this from
     * compiling until it is mapped.
     */
    fun defaultControlUrl(provider: S3DirectUploader.StorageProvider): String = when (provider) {
      S3DirectUploader.StorageProvider.CLOUDFLARE_R2 -> R2_CONTROL_URL
      S3DirectUploader.StorageProvider.S3 -> S3_CONTROL_URL
    }

    fun defaultControlToken(provider: S3DirectUploader.StorageProvider): String = when (provider) {
      S3DirectUploader.StorageProvider.CLOUDFLARE_R2 -> R2_CONTROL_TOKEN
      S3DirectUploader.StorageProvider.S3 -> S3_CONTROL_TOKEN
    }

    fun storageProviderFromExtra(raw: String?): S3DirectUploader.StorageProvider =
      S3DirectUploader.StorageProvider.fromWire(raw)

    /** Parent directory for all persisted recordings (one subdir per recording id). */
    fun recordRoot(context: Context): File = File(context.filesDir, "record_uploads")

    /** Subdirectories holding an undrained queue (at least one non-DONE segment). */
    fun pendingRecordings(context: Context): List<File> =
      (recordRoot(context).listFiles() ?: emptyArray())
        .filter { it.isDirectory && hasPending(File(it, "queue.json")) }
        .sortedBy { it.name }

    /**
     * The storage provider a queued recording was created with (read from queue.json).
     * Falls back to S3 when the queue has no provider entry; null when it can't be read.
     */
    fun storageProviderForRecording(dir: File): S3DirectUploader.StorageProvider? {
      // Any exception, whether from reading the file, parsing the JSON or fromWire, yields null.
      val queueFile = File(dir, "queue.json")
      return try {
        val queue = JSONObject(queueFile.readText())
        S3DirectUploader.StorageProvider.fromWire(
          queue.optString("provider", S3DirectUploader.StorageProvider.S3.wireName),
        )
      } catch (e: Exception) {
        null
      }
    }

    /**
     * A segment with no state field counts as pending, because the empty default is not DONE. A
     * missing segments array or an unreadable file counts as nothing pending, so such directories
     * are never listed.
     */
    private fun hasPending(queueFile: File): Boolean {
      if (!queueFile.exists()) return false
      return try {
        val queue = JSONObject(queueFile.readText())
        val segments = queue.getJSONArray("segments")
        (0 until segments.length()).any { segments.getJSONObject(it).optString("state", "") != "DONE" }
      } catch (e: Exception) {
        false
      }
    }
  }
}
