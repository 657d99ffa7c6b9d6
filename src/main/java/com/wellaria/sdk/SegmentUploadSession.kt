package com.wellaria.sdk

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.wellaria.sdk.S3DirectUploader.LinkPolicy
import com.wellaria.sdk.S3DirectUploader.StorageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import r7.a_2
import r7.c_2
import java.io.BufferedOutputStream
import java.io.File
import java.io.StringWriter
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.max

/**
 * Splits a recorded MPEG-TS byte stream into ~N-second .ts segments and uploads
 * them concurrently, with a durable queue, automatic retries + backoff, and
 * backpressure when the upload pipe is the bottleneck. After finish() the pump
 * keeps working until all queued segments are processed. When uploadManifest is
 * set it then uploads a zero-based HLS VOD playlist, `index.m3u8`, the provided
 * recording metadata as `metadata.json` and a segment map as `manifest.json`.
 */
class SegmentUploadSession(appContext: Context, private val config: Config) {
    private val context: Context = appContext
    private val lock = Any()

    @Volatile private var paused = false
    private val cancelled = AtomicBoolean(false)
    private val finishCalled = AtomicBoolean(false)

    private val segs = ArrayList<Seg>() // the durable work queue
    private var nextIndex = 1
    private var curFile: File? = null
    private var curOut: BufferedOutputStream? = null
    private var curBytes = 0L
    private var curStartNs = 0L
    private var backpressured = false
    private val activeUploaders = HashMap<Int, SegUploader>()
    private var activeCount = 0

    private var uploadedBytes = 0L
    private var wifiBytes = 0L
    private var cellBytes = 0L
    private var lastProgressEmitNs = 0L
    /**
     * Elapsed time and the progress throttle use System.nanoTime, while rotation and backoff use
     * nowNs; values from the two clocks are never compared.
     */
    private val tSessionStart = System.nanoTime()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pumpJob: Job? = null

    // Hooks — the app consumes these to render progress and handle failures.
    var onProgress: ((Progress) -> Unit)? = null
    var onSegmentFinalized: ((SegmentInfo) -> Unit)? = null
    var onSegmentUploaded: ((SegmentResult) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onDrained: (() -> Unit)? = null
    var onBackpressure: ((Boolean) -> Unit)? = null

    // ---- config / result types ----

    /** Durability + integrity options for the recording. */
    data class Config(
        val controlPlaneUrl: String,
        val apiKey: String? = null,
        val provider: StorageProvider = StorageProvider.CLOUDFLARE_R2,
        val keyPrefix: String,
        val segmentDurationSec: Double = 6.0,
        val partSize: Int = 8 * 1024 * 1024,
        val concurrentSegments: Int = 2,
        val concurrencyPerInterface: Int = 4,
        val policy: LinkPolicy = LinkPolicy.AGGREGATE,
        val stallTimeoutMs: Long = 5_000L,
        val maxAttemptsPerSegment: Int = 4,
        val deleteAfterUpload: Boolean = true,
        val verify: Boolean = true,
        val uploadManifest: Boolean = true,
        val recordingMetadata: c_2 = c_2(),
        val workDir: File, // durable queue + segment .ts files live here
        val maxBufferedBytes: Long = 0L,
        val onLog: ((String) -> Unit)? = null,
    ) {
        /**
         * The recording service's names for the same settings. The session always keeps its
         * queue in `queue.json` and resumes from it, so [persistQueue] and [resumeFromDisk]
         * only state that.
         */
        constructor(
            controlURL: String,
            controlToken: String?,
            storageProvider: StorageProvider,
            keyPrefix: String,
            segmentDurationSec: Double = 6.0,
            uploadConcurrency: Int = 2,
            maxConcurrency: Int = 4,
            linkPolicy: LinkPolicy = LinkPolicy.AGGREGATE,
            persistQueue: Boolean = true,
            resumeFromDisk: Boolean = true,
            metadata: org.json.JSONObject,
            localDir: File,
            maxBufferedBytes: Long = 0L,
        ) : this(
            controlPlaneUrl = controlURL,
            apiKey = controlToken,
            provider = storageProvider,
            keyPrefix = keyPrefix,
            segmentDurationSec = segmentDurationSec,
            concurrentSegments = uploadConcurrency,
            concurrencyPerInterface = maxConcurrency,
            policy = linkPolicy,
            recordingMetadata = c_2(metadata.toString()),
            workDir = localDir,
            maxBufferedBytes = maxBufferedBytes,
        )
    }

    /** Observable progress — what an app subscribes to for a duration progress bar + bitrate. */
    data class Progress(
        val recorded: Int,
        val uploaded: Int,
        val uploading: Int,
        val pending: Int,
        val failed: Int,
        val uploadedBytes: Long,
        val bufferedBytes: Long,
        val wifiBytes: Long,
        val cellBytes: Long,
        val aggregateMbps: Double,
        val elapsedSec: Double,
    )

    data class SegmentResult(
        val index: Int,
        val key: String,
        val success: Boolean,
        val result: S3DirectUploader.Result?,
        val error: String?,
    )

    data class SegmentInfo(
        val index: Int,
        val file: String,
        val key: String,
        val bytes: Long,
    )

    enum class State { PENDING, UPLOADING, DONE, FAILED }

    // An item in the queue: the source file, its computed object key, and retry
    // state. Mutated under the session lock.
    class Seg(
        val index: Int,
        val file: File,
        val key: String,
        var bytes: Long,
        @Volatile var state: State,
        var attempts: Int = 0,
        var nextAttemptAtNs: Long = 0L, // backoff release gate, monotonic ns
        var result: S3DirectUploader.Result? = null,
    )

    // Test seam: a per-segment uploader abstraction so uploadSegment can be driven
    // without real S3 / network I/O. The production implementation wraps a
    // fresh S3DirectUploader per segment; tests substitute an in-memory fake.
    internal interface SegUploader {
        suspend fun upload(
            file: File,
            key: String,
            progress: (Double) -> Unit,
        ): S3DirectUploader.Result

        fun cancel()

        fun pause()

        fun resume()
    }

    // Test seam: monotonic clock + backoff table. Defaults delegate to SystemClock /
    // the production 2/5/12/30 seconds; tests override them to drive deterministic
    // fake time through nextPendingLocked / onFailureLocked.
    internal var nowNs: () -> Long = { SystemClock.elapsedRealtimeNanos() }

    internal var backoffS = longArrayOf(2, 5, 12, 30)

    /**
     * Counts every segment that is not DONE, FAILED ones included, so failed segments keep holding
     * buffered bytes; the open segment's curBytes is not included.
     */
    private fun bufferedBytesLocked(): Long = segs.filter { it.state != State.DONE }.sumOf { it.bytes }

    private fun buildProgressLocked(): Progress {
        var up = 0
        var ul = 0
        var pend = 0
        var fail = 0
        for (s in segs) {
            when (s.state) {
                State.DONE -> up++
                State.UPLOADING -> ul++
                State.PENDING -> pend++
                State.FAILED -> fail++
            }
        }
        val elapsed = (System.nanoTime() - tSessionStart) / 1e9
        val mbps = if (elapsed > 0) (uploadedBytes * 8.0 / 1e6) / elapsed else 0.0
        return Progress(
            segs.size,
            up,
            ul,
            pend,
            fail,
            uploadedBytes,
            bufferedBytesLocked(),
            wifiBytes,
            cellBytes,
            mbps,
            elapsed,
        )
    }

    private fun checkBackpressureLocked() {
        // A cap of zero or below disables backpressure entirely.
        if (config.maxBufferedBytes <= 0L) return
        val buf = bufferedBytesLocked()
        if (!backpressured && buf > config.maxBufferedBytes) {
            backpressured = true
            log("backpressure ON — buffered ${fmtBytes(buf)} > cap ${fmtBytes(config.maxBufferedBytes)}")
            onBackpressure?.invoke(true)
        } else if (backpressured && buf < (config.maxBufferedBytes * 8 / 10)) {
            backpressured = false
            log("backpressure OFF — buffered ${fmtBytes(buf)}")
            onBackpressure?.invoke(false)
        }
    }

    private fun emitProgress(force: Boolean) {
        val cb = onProgress ?: return
        val now = System.nanoTime()
        val snapshot =
            synchronized(lock) {
                // The return leaves emitProgress from inside the inline synchronized block, so
                // throttled calls (at most one per 300 ms) never reach the callback; forced calls
                // skip the throttle.
                if (!force && now - lastProgressEmitNs < PROGRESS_THROTTLE_NS) return
                lastProgressEmitNs = now
                buildProgressLocked()
            }
        cb(snapshot)
    }

    // Close the open segment and add it to the durable queue. Caller holds the lock.
    private fun finalizeCurrentLocked() {
        val out = curOut ?: return
        val file = curFile!!
        try {
            out.flush()
            out.close()
        } catch (_: Exception) {
        }
        curOut = null
        curFile = null
        if (curBytes <= 0L) {
            // Rotation opened a file that received no data — never enqueue a
            // zero-byte segment; just delete the empty file.
            try {
                file.delete()
            } catch (_: Exception) {
            }
            return
        }
        val idx = indexFromFileName(file.name)
        // Trailing slashes are trimmed so "rec/" and "rec" both give "rec/seg-00001-….ts".
        val key = "${config.keyPrefix.trimEnd('/')}/${file.name}"
        val seg = Seg(index = idx, file = file, key = key, bytes = curBytes, state = State.PENDING)
        segs.add(seg)
        persistQueueLocked()
        log("segment ${seg.index} finalized ${fmtBytes(seg.bytes)} -> ${seg.key}")
        onSegmentFinalized?.invoke(SegmentInfo(seg.index, file.name, seg.key, seg.bytes))
        checkBackpressureLocked()
        // Called with the lock held; the reentrant monitor lets emitProgress take it again, and
        // onProgress then runs while the lock is held.
        emitProgress(true)
    }

    // Called by the pump once finish() has been requested AND all work is drained.
    private suspend fun finalizeDrain() {
        // After cancel() neither the artifacts nor onDrained are produced.
        if (cancelled.get()) return
        if (config.uploadManifest) {
            try {
                uploadRecordingArtifacts()
            } catch (e: Exception) {
                // A failed artifact upload is only logged; onDrained still fires.
                log("recording artifacts upload failed: ${e.message}")
            }
        }
        log("drained — all segments processed")
        onDrained?.invoke()
        emitProgress(true)
    }

    private fun fmtBytes(n: Long): String {
        if (n <= 0) return "0 B"
        val u = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = n.toDouble()
        var i = 0
        // Stops at TB; e.g. 1536 gives "1.5 KB".
        while (v >= 1024 && i < 4) {
            v /= 1024
            i++
        }
        return String.format("%.1f %s", v, u[i])
    }

    private fun hlsPlaylist(done: List<Seg>): String {
        // Target duration is the configured length rounded up, at least 1: 6.0 gives 6, 2.5 gives
        // 3, 0.4 gives 1.
        val target = max(1, ceil(config.segmentDurationSec).toInt())
        val out = StringBuilder()
        out.append("#EXTM3U\n")
        out.append("#EXT-X-VERSION:3\n")
        out.append("#EXT-X-PLAYLIST-TYPE:VOD\n")
        out.append("#EXT-X-TARGETDURATION:$target\n")
        out.append("#EXT-X-MEDIA-SEQUENCE:0\n")
        for (seg in done) {
            // Every segment is listed with the configured segment duration.
            out.append("#EXTINF:" + String.format(Locale.ROOT, "%.3f", config.segmentDurationSec) + ",\n")
            // Only the file name is listed, so the URI resolves relative to index.m3u8 under the
            // same prefix.
            out.append(File(seg.key).name).append('\n')
        }
        out.append("#EXT-X-ENDLIST\n")
        return out.toString()
    }

    // Default to the next sequential index if the file name doesn't carry one.
    private fun indexFromFileName(name: String): Int =
        Regex("seg-(\\d+)-").find(name)?.groupValues?.get(1)?.toIntOrNull()
            ?: nextIndex

    /**
     * Takes the lock itself; JVM monitors are reentrant, so it can also be called with the lock
     * held.
     */
    private fun isIdleLocked(): Boolean =
        synchronized(lock) {
            activeCount == 0 && segs.none { it.state == State.PENDING || it.state == State.UPLOADING }
        }

    private fun iso8601(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    private fun loadQueue() {
        synchronized(lock) {
            val qf = queueFile()
            val onDisk = HashSet<String>()
            if (qf.exists()) {
                try {
                    val root = c_2(qf.readText())
                    val persistedProvider =
                        StorageProvider.fromWire(
                            root.q("provider", StorageProvider.S3.wireName),
                        )
                    if (persistedProvider != config.provider) {
                        log(
                            "queue provider mismatch " +
                                "persisted=${persistedProvider.wireName} " +
                                "configured=${config.provider.wireName}; not resuming",
                        )
                        // On a provider mismatch this returns before the orphan sweep and the
                        // rewrite below, so queue.json and every .ts file stay on disk untouched
                        // and the session starts with an empty queue.
                        return@synchronized
                    }
                    val arr = root.f("segments")
                    for (i in 0 until arr.d.size) {
                        val o = arr.k(i)
                        val name = o.h("file")
                        val file = File(config.workDir, name)
                        val stateName = o.q("state", "PENDING")
                        val parsed = State.valueOf(stateName)
                        if (parsed != State.DONE && !file.exists()) continue // can't re-upload a missing file
                        onDisk.add(name)
                        // UPLOADING and FAILED entries both come back as PENDING, so an
                        // interrupted upload or an exhausted segment is tried again on the next
                        // run, with attempts starting from zero.
                        val st = if (parsed == State.DONE) State.DONE else State.PENDING
                        val s =
                            Seg(
                                index = o.e("index"),
                                file = file,
                                key = o.h("key"),
                                bytes = o.o("bytes", if (file.exists()) file.length() else 0L),
                                state = st,
                            )
                        segs.add(s)
                        // DONE segments count toward uploadedBytes, so progress after a resume
                        // includes earlier runs.
                        if (parsed == State.DONE) uploadedBytes += s.bytes
                    }
                } catch (e: Exception) {
                    log("queue load failed: ${e.message}")
                }
            }
            segs.sortBy { it.index }
            // New segments are numbered after the highest restored index, so new names do not
            // collide with queued files.
            nextIndex = (segs.maxOfOrNull { it.index } ?: 0) + 1
            // GC orphan segment files that have no queue entry.
            for (f in config.workDir.listFiles() ?: emptyArray()) {
                if (f.name.endsWith(".ts") && !onDisk.contains(f.name)) {
                    try {
                        f.delete()
                    } catch (_: Exception) {
                    }
                }
            }
            persistQueueLocked()
        }
    }

    private fun log(s: String) {
        Log.i(TAG, s)
        config.onLog?.invoke("SEGUP $s")
    }

    // Pick the first PENDING segment that is also backoff-eligible, under the lock.
    // nowNs() is read once so every segment is compared against the same clock
    // sample. Flips the chosen one to UPLOADING and increments activeCount.
    private fun nextPendingLocked(): Seg? =
        synchronized(lock) {
            // The returns leave the function from inside the synchronized block. A fresh segment
            // has nextAttemptAtNs 0, so it is eligible at once.
            if (paused || cancelled.get()) return null
            val now = nowNs()
            val s =
                segs.firstOrNull {
                    it.state == State.PENDING && now >= it.nextAttemptAtNs
                } ?: return null
            s.state = State.UPLOADING
            // Each claim is matched by exactly one activeCount decrement in uploadSegment or
            // releaseToPending.
            activeCount++
            return s
        }

    // Record an attempt failure: re-open the gate for retry after a backoff, or mark
    // FAILED once the attempt budget is exhausted. Caller holds the lock.
    private fun onFailureLocked(
        seg: Seg,
        reason: String,
    ) {
        seg.attempts++
        if (seg.attempts < config.maxAttemptsPerSegment) {
            // Attempt n waits backoffS[n-1] seconds, clamped to the last entry. With the defaults
            // and 4 attempts the waits are 2, 5 and 12 s, then the 4th failure marks FAILED; 30 s
            // is only reached with more attempts. The caller persists the change.
            val backoff = backoffS[minOf(seg.attempts - 1, backoffS.size - 1)]
            seg.nextAttemptAtNs = nowNs() + backoff * 1_000_000_000L
            seg.state = State.PENDING
            log("segment ${seg.index} retry ${seg.attempts}/${config.maxAttemptsPerSegment} in ${backoff}s ($reason)")
        } else {
            seg.state = State.FAILED
            log("segment ${seg.index} FAILED after ${seg.attempts} attempts ($reason)")
        }
    }

    private fun openSegmentLocked(startNs: Long) {
        // nextIndex is post-incremented, so the name carries the index this segment gets; %05d
        // pads it, e.g. 7 becomes "seg-00007-<millis>.ts".
        val name = String.format("seg-%05d-%d.ts", nextIndex++, System.currentTimeMillis())
        val file = File(config.workDir, name)
        curFile = file
        curOut = BufferedOutputStream(file.outputStream(), 64 * 1024)
        curBytes = 0L
        curStartNs = startNs
    }

    // ---- persistence (segments themselves live in config.workDir) ----

    private fun persistQueueLocked() {
        try {
            val arr = a_2()
            for (s in segs) {
                val o =
                    c_2().apply {
                        t("index", s.index)
                        t("file", s.file.name)
                        t("key", s.key)
                        t("bytes", s.bytes)
                        t("state", s.state.name)
                        t("attempts", s.attempts)
                    }
                arr.o(o)
            }
            val tmp = File(config.workDir, "queue.json.tmp")
            tmp.writeText(
                c_2().apply {
                    t("provider", config.provider.wireName)
                    t("segments", arr)
                }.toString(),
            )
            // Written to a temp file and then renamed, so a crash mid-write leaves the previous
            // queue.json rather than a truncated one.
            tmp.renameTo(queueFile())
        } catch (e: Exception) {
            log("queue persist failed: ${e.message}")
        }
    }

    // The single dispatcher. Owns the concurrency semaphore, launches uploads, and
    // returns when finish() has been called and all work is drained.
    private suspend fun pump() {
        // At least one slot, even if concurrentSegments is zero or negative.
        val sem = Semaphore(maxOf(1, config.concurrentSegments))
        while (true) {
            if (cancelled.get()) return
            if (paused) {
                delay(150)
                continue
            }
            // Reserve a concurrency slot FIRST, then claim exactly one segment, so a
            // segment flipped to UPLOADING always has a slot and a launched upload
            // that releases it.
            sem.acquire()
            val seg = nextPendingLocked()
            if (seg == null) {
                sem.release()
                // The pump ends only after finish() and once nothing is PENDING or UPLOADING and
                // no upload is active; FAILED segments do not hold it open.
                if (finishCalled.get() && isIdleLocked()) break // drained
                delay(150)
                continue
            }
            // The upload runs in the session scope, not as a child of pumpJob, so cancelling
            // pumpJob does not stop it; cancel() reaches in-flight uploads through activeUploaders
            // instead. The finally block returns the slot on success, failure or cancellation.
            scope.launch {
                try {
                    uploadSegment(seg)
                } finally {
                    sem.release()
                }
            }
        }
        finalizeDrain()
    }

    // The queue file lives alongside the segment files in the work dir.
    private fun queueFile(): File = File(config.workDir, "queue.json")

    // The production uploader: a fresh S3DirectUploader per call.
    private fun realUploader(): SegUploader =
        object : SegUploader {
            private val up =
                S3DirectUploader(
                    context,
                    S3DirectUploader.Config(
                        controlPlaneUrl = config.controlPlaneUrl,
                        apiKey = config.apiKey,
                        provider = config.provider,
                        partSize = config.partSize,
                        concurrencyPerInterface = config.concurrencyPerInterface,
                        policy = config.policy,
                        stallTimeoutMs = config.stallTimeoutMs,
                        verify = config.verify,
                        onLog = config.onLog,
                    ),
                )

            override suspend fun upload(
                file: File,
                key: String,
                progress: (Double) -> Unit,
            ): S3DirectUploader.Result = up.upload(file, key, progress)

            override fun cancel() = up.cancel()

            override fun pause() = up.pause()

            override fun resume() = up.resume()
        }

    // Back to PENDING for retry without burning an attempt.
    private fun releaseToPending(seg: Seg) {
        synchronized(lock) {
            activeUploaders.remove(seg.index)
            // Only an UPLOADING segment is reverted and its activeCount claim released; attempts
            // stay unchanged.
            if (seg.state == State.UPLOADING) {
                seg.state = State.PENDING
                activeCount--
            }
            persistQueueLocked()
        }
    }

    // Builds and uploads the HLS playlist + metadata + manifest after the recording has
    // drained. The HLS media sequence is zero-based, while manifest.json lists each
    // segment's own index.
    private suspend fun uploadRecordingArtifacts() {
        val completed =
            synchronized(lock) {
                segs.filter { it.state == State.DONE }.sortedBy { it.index }
            }
        // With no DONE segment nothing is written or uploaded.
        if (completed.isEmpty()) return
        val prefix = config.keyPrefix.trimEnd('/')
        val hlsKey = "$prefix/index.m3u8"
        val metadataKey = "$prefix/metadata.json"
        val manifestKey = "$prefix/manifest.json"
        // Duration is the configured length times the count, e.g. 6.0 s × 10 segments = 60.0 s;
        // actual segment lengths are not measured.
        val mediaDurationSec = config.segmentDurationSec * completed.size
        val totalBytes = completed.sumOf { it.bytes }
        val segmentManifest =
            a_2().also { array ->
                completed.forEach { seg ->
                    array.o(
                        c_2().apply {
                            t("index", seg.index)
                            t("key", seg.key)
                            t("uri", File(seg.key).name)
                            t("bytes", seg.bytes)
                            // Segments restored as DONE from queue.json carry no result, so their
                            // sha256 is written as an empty string.
                            t("sha256", seg.result?.clientSha256 ?: "")
                            t("durationSec", config.segmentDurationSec)
                        },
                    )
                }
            }
        val metadata =
            c_2(config.recordingMetadata.toString()).apply {
                t("provider", config.provider.wireName)
                t("keyPrefix", config.keyPrefix)
                t("hlsKey", hlsKey)
                t("manifestKey", manifestKey)
                t("segmentCount", completed.size)
                t("totalBytes", totalBytes)
                t("mediaDurationSec", mediaDurationSec)
                t("container", "mpegts")
                t("completedAtUtc", iso8601(System.currentTimeMillis()))
            }
        val manifest =
            c_2().apply {
                t("provider", config.provider.wireName)
                t("keyPrefix", config.keyPrefix)
                t("segmentDurationSec", config.segmentDurationSec)
                t("container", "mpegts")
                t("hlsKey", hlsKey)
                t("metadataKey", metadataKey)
                t("mediaDurationSec", mediaDurationSec)
                t("totalBytes", totalBytes)
                t("count", completed.size)
                t("segments", segmentManifest)
            }
        val playlistFile = File(config.workDir, "index.m3u8")
        playlistFile.writeText(hlsPlaylist(completed))
        val metadataFile = File(config.workDir, "metadata.json")
        metadataFile.writeText(StringWriter().also { metadata.B(it, 2, 0) }.toString())
        val manifestFile = File(config.workDir, "manifest.json")
        manifestFile.writeText(StringWriter().also { manifest.B(it, 2, 0) }.toString())
        val uploader = uploaderFactory()
        try {
            // The three uploads run in order on one uploader; an exception stops the remaining
            // ones and propagates to finalizeDrain, which logs it.
            uploader.upload(playlistFile, hlsKey) {}
            uploader.upload(metadataFile, metadataKey) {}
            uploader.upload(manifestFile, manifestKey) {}
            log("recording artifacts uploaded -> $prefix (${completed.size} segments)")
        } finally {
            if (config.deleteAfterUpload) {
                try {
                    playlistFile.delete()
                } catch (_: Exception) {
                }
                try {
                    metadataFile.delete()
                } catch (_: Exception) {
                }
                try {
                    manifestFile.delete()
                } catch (_: Exception) {
                }
            }
        }
    }

    // The per-segment uploader factory. Production constructs the real
    // uploader; tests assign this to substitute an in-memory fake before
    // calling uploadSegment without touching real S3.
    internal var uploaderFactory: () -> SegUploader = { realUploader() }

    // Upload one claimed segment and record the outcome. Errors are reported, not thrown.
    internal suspend fun uploadSegment(seg: Seg) {
        if (cancelled.get()) {
            releaseToPending(seg)
            return
        }
        // A missing file fails at once with no retry, since no later attempt could succeed.
        if (!seg.file.exists()) {
            synchronized(lock) {
                seg.state = State.FAILED
                activeCount--
                persistQueueLocked()
            }
            onError?.invoke("segment ${seg.index} file missing: ${seg.file.name}")
            onSegmentUploaded?.invoke(SegmentResult(seg.index, seg.key, false, null, "file missing"))
            emitProgress(true)
            return
        }

        val up = uploaderFactory()
        // Checked after registering, so a pause() that ran between the claim and the registration
        // still reaches this uploader.
        synchronized(lock) {
            activeUploaders[seg.index] = up
            if (paused) up.pause()
        }
        try {
            val result = up.upload(seg.file, seg.key) { emitProgress(false) }
            synchronized(lock) {
                activeUploaders.remove(seg.index)
                activeCount--
                seg.result = result
                if (result.success) {
                    seg.state = State.DONE
                    uploadedBytes += result.bytes
                    wifiBytes += result.wifiBytes
                    cellBytes += result.cellBytes
                    // The file is deleted but its byte count stays in the queue entry, so
                    // manifest.json still reports it.
                    if (config.deleteAfterUpload) {
                        try {
                            seg.file.delete()
                        } catch (_: Exception) {
                        }
                    }
                } else {
                    // A failed result without detail is recorded as "not verified".
                    onFailureLocked(seg, result.destinationDetail.ifBlank { "not verified" })
                }
                persistQueueLocked()
                checkBackpressureLocked()
            }
            onSegmentUploaded?.invoke(SegmentResult(seg.index, seg.key, result.success, result, null))
        } catch (e: Exception) {
            val err = e.message ?: e.javaClass.simpleName
            // Cancellation is recognised by the session flag or by "cancel" in the message, in any
            // case; such a segment goes back to PENDING without using an attempt and without
            // onError or onSegmentUploaded.
            val wasCancel = cancelled.get() || err.contains("cancel", ignoreCase = true)
            synchronized(lock) {
                activeUploaders.remove(seg.index)
                activeCount--
                if (wasCancel) {
                    seg.state = State.PENDING
                } else {
                    onFailureLocked(seg, err)
                }
                persistQueueLocked()
            }
            if (!wasCancel) {
                onError?.invoke("segment ${seg.index} failed: $err")
                onSegmentUploaded?.invoke(SegmentResult(seg.index, seg.key, false, null, err))
            }
        }
        emitProgress(true)
    }

    // Append bytes to the current segment, rotating to a new one when `rotate` is set
    // and the current segment has reached segmentDurationSec.
    fun appendTS(
        data: ByteArray,
        rotate: Boolean,
    ) {
        // Writes after finish() or cancel(), and empty chunks, are dropped.
        if (finishCalled.get() || cancelled.get() || data.isEmpty()) return
        synchronized(lock) {
            if (finishCalled.get() || cancelled.get()) return@synchronized
            val nowNs = nowNs()
            val elapsedSec = (nowNs - curStartNs) / 1e9
            // The first write always opens a segment; later rotation happens only on a write
            // flagged rotate, so a segment can run past segmentDurationSec until such a write
            // arrives. With 6.0 s and a rotate write at 6.2 s, a new segment starts.
            if (curOut == null || (rotate && elapsedSec >= config.segmentDurationSec)) {
                if (curOut != null) finalizeCurrentLocked()
                openSegmentLocked(nowNs)
            }
            try {
                curOut!!.write(data)
                curBytes += data.size
            } catch (e: Exception) {
                log("segment write failed: ${e.message}")
                onError?.invoke("segment write failed: ${e.message}")
            }
        }
    }

    // ---- control ----

    // Stop everything now. The open segment is finalized into the queue and queued
    // work stays persisted in queue.json so a later run can recover it.
    fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        synchronized(lock) {
            // The open segment is enqueued before uploads stop, so its data is kept in queue.json
            // for a later start().
            if (curOut != null) finalizeCurrentLocked()
            for (up in activeUploaders.values) up.cancel()
        }
        pumpJob?.cancel()
        log("cancelled")
    }

    // Signal end-of-stream: finalize the open segment and let the pump drain.
    fun finish() {
        // Idempotent; the pump keeps running and drains the queue before finalizeDrain.
        if (!finishCalled.compareAndSet(false, true)) return
        synchronized(lock) {
            if (curOut != null) finalizeCurrentLocked()
        }
        log("finish — recording stopped, draining queue")
        emitProgress(true)
    }

    fun pause() {
        // The flag is set first so nextPendingLocked stops claiming before running uploads are
        // paused.
        paused = true
        synchronized(lock) {
            for (up in activeUploaders.values) up.pause()
        }
        log("paused")
    }

    fun progress(): Progress = synchronized(lock) { buildProgressLocked() }

    fun resume() {
        paused = false
        synchronized(lock) {
            for (up in activeUploaders.values) up.resume()
        }
        log("resumed")
    }

    // Create the work dir, load any persisted queue and start the pump.
    fun start() {
        config.workDir.mkdirs()
        loadQueue()
        log("start workDir=${config.workDir} resumed=${segs.size} segments")
        pumpJob = scope.launch { pump() }
        emitProgress(true)
    }

    // ---- test/internal entry points ----

    // Internal test entry that reloads any persisted queue without the workDir
    // mkdir of start().
    internal fun loadQueueForTest() = loadQueue()

    // Internal test snapshot of the work queue: (index, state) in queue order.
    internal fun segmentStatesForTest(): List<Pair<Int, State>> =
        synchronized(lock) {
            segs.map { Pair(it.index, it.state) }
        }

    private companion object {
        private const val TAG = "SEGUP"
        /**
         * 300 ms between non-forced progress emits.
         */
        private const val PROGRESS_THROTTLE_NS = 300_000_000L
    }
}
