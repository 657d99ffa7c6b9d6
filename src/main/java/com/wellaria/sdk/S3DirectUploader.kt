package com.wellaria.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Multipart object upload straight to S3-compatible storage, striping parts over WiFi and
 * cellular at once (per [LinkPolicy]).
 *
 * Control plane (`controlPlaneUrl`, Bearer `apiKey`), JSON over HTTPS:
 * - `POST /v1/uploads` `{key, size, part_size, parts, provider}` → `{upload_id, parts:[{part_number, url}]}`
 *   (presigned part URLs);
 * - each part is `PUT` to its URL over the worker's interface; the reply's `ETag` header is kept;
 * - `POST /v1/uploads/{upload_id}/complete` `{key, parts:[{part_number, etag}], sha256}` →
 *   `{sha256, location}` (server's SHA-256 of the assembled object, where it landed);
 * - `POST /v1/uploads/{upload_id}/abort` `{key}` when the upload fails or is cancelled.
 */
class S3DirectUploader(private val context: Context, val config: Config) {

    enum class StorageProvider(val wireName: String) {
        S3("s3"),
        CLOUDFLARE_R2("r2");

        companion object {
            fun fromWire(value: String?): StorageProvider =
                entries.firstOrNull { it.wireName.equals(value, ignoreCase = true) } ?: CLOUDFLARE_R2
        }
    }

    enum class LinkPolicy { AGGREGATE, WIFI_ONLY, WIFI_PRIMARY_CELL_FILL }

    data class Config(
        val controlPlaneUrl: String,
        val apiKey: String? = null,
        val provider: StorageProvider = StorageProvider.CLOUDFLARE_R2,
        val partSize: Int = 8 * 1024 * 1024,
        val concurrencyPerInterface: Int = 4,
        val policy: LinkPolicy = LinkPolicy.AGGREGATE,
        val stallTimeoutMs: Long = 5_000L,
        val verify: Boolean = true,
        val onLog: ((String) -> Unit)? = null,
        val onRetry: (() -> Unit)? = null,
    ) {
        /** The upload screen's names: control URL and token, part size in bytes, workers per interface. */
        constructor(
            controlUrl: String,
            token: String?,
            partSizeBytes: Int,
            concurrency: Int,
            policy: LinkPolicy,
            stallTimeoutMs: Long,
            onRetry: (() -> Unit)?,
            onLog: ((String) -> Unit)? = null,
        ) : this(
            controlPlaneUrl = controlUrl, apiKey = token, partSize = partSizeBytes,
            concurrencyPerInterface = concurrency, policy = policy, stallTimeoutMs = stallTimeoutMs,
            onRetry = onRetry, onLog = onLog,
        )
    }

    data class Result(
        val success: Boolean,
        val bytes: Long,
        val wifiBytes: Long,
        val cellBytes: Long,
        val numParts: Int,
        val retries: Int,
        val seconds: Double,
        val clientSha256: String,
        val serverSha256: String,
        val destinationDetail: String,
    ) {
        /** True when verification is off or the server's digest equals ours. */
        val checksumMatch: Boolean get() = serverSha256.isEmpty() || serverSha256.equals(clientSha256, ignoreCase = true)
        val effectiveMbps: Double get() = if (seconds > 0) bytes * 8 / seconds / 1e6 else 0.0
        val wifiMbps: Double get() = if (seconds > 0) wifiBytes * 8 / seconds / 1e6 else 0.0
        val cellMbps: Double get() = if (seconds > 0) cellBytes * 8 / seconds / 1e6 else 0.0
    }

    /** The Network one interface's workers send on; null while that link is down. */
    class NetHolder(@Volatile var network: Network? = null)

    /** State the workers of one upload share. */
    class Shared(numParts: Int) {
        val lock = Any()
        /** Parts waiting for a worker (1-based part numbers). */
        val pending = ArrayDeque<Int>((1..numParts).toList())
        /** Parts a worker is sending, with the time of its last progress. */
        val inFlight = HashMap<Int, Long>()
        /** Parts the monitor has declared stalled; their worker gives up and requeues them. */
        val abortPart = HashSet<Int>()
        val etags = HashMap<Int, String>()
        var wifiBytes = 0L
        var cellBytes = 0L
        var cellInFlight = 0
        var retries = 0
        var sentBytes = 0L
        var failure: String? = null
    }

    @Volatile var cancelled = false
        private set
    /** While true, workers hold off taking new parts (same as [pause] / [resume]). */
    @Volatile var paused = false
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun cancel() {
        cancelled = true
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    internal fun log(message: String) {
        Log.i(TAG, message)
        config.onLog?.invoke(message)
    }

    /** Uploads [file] to [key]; [progress] gets 0.0..1.0. */
    suspend fun upload(file: File, key: String, progress: (Double) -> Unit): Result = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        val totalSize = file.length()
        val partSize = config.partSize.coerceAtLeast(MIN_PART_SIZE)
        val numParts = maxOf(1, ((totalSize + partSize - 1) / partSize).toInt())
        val clientSha = ObupUploader.sha256(file).hex

        val init = controlPost("/v1/uploads", JSONObject().apply {
            put("key", key)
            put("size", totalSize)
            put("part_size", partSize)
            put("parts", numParts)
            put("provider", config.provider.wireName)
        })
        val uploadId = init.getString("upload_id")
        val partUrls = HashMap<Int, String>()
        val arr = init.optJSONArray("parts") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            partUrls[p.getInt("part_number")] = p.getString("url")
        }
        this@S3DirectUploader.partUrls = partUrls
        log("upload $key: id=$uploadId size=$totalSize parts=$numParts × $partSize policy=${config.policy}")

        val wifiHolder = NetHolder()
        val cellHolder = if (config.policy == LinkPolicy.WIFI_ONLY) null else NetHolder()
        val callbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
        watchInterface(NetworkCapabilities.TRANSPORT_WIFI, wifiHolder, "wifi")?.let { callbacks += it }
        if (cellHolder != null) watchInterface(NetworkCapabilities.TRANSPORT_CELLULAR, cellHolder, "cell")?.let { callbacks += it }
        // Without a WiFi network callback answer (no WiFi), fall back to the default network,
        // unless that is cellular and the policy restricts cellular use.
        if (wifiHolder.network == null) wifiHolder.network = cm.activeNetwork?.takeIf {
            config.policy == LinkPolicy.AGGREGATE ||
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) != true
        }

        val shared = Shared(numParts)
        val sentBytes = java.util.concurrent.atomic.AtomicLong(0)
        val onBytes: (Long) -> Unit = { n ->
            val sent = sentBytes.addAndGet(n)
            progress((sent.toDouble() / maxOf(1L, totalSize)).coerceIn(0.0, 1.0))
        }
        // FILL keeps cellular to at most a third of the object and one part at a time.
        val cellCap = if (config.policy == LinkPolicy.WIFI_PRIMARY_CELL_FILL) totalSize / 3 else Long.MAX_VALUE
        val probeCap = if (config.policy == LinkPolicy.WIFI_PRIMARY_CELL_FILL) 1 else config.concurrencyPerInterface
        val deadline = System.nanoTime() + maxOf(60_000L, totalSize / 50_000L * 1000L) * 1_000_000L
        try {
            coroutineScope {
                runTransferLaunches(
                    this@S3DirectUploader, cellHolder, shared, numParts, wifiHolder, file, partSize,
                    totalSize, config.stallTimeoutMs * 4, onBytes, uploadId, key, deadline, cellCap,
                    cellHolder != null, probeCap,
                )
            }
            val failure = synchronized(shared.lock) {
                shared.failure ?: if (shared.etags.size != numParts) "incomplete: ${shared.etags.size}/$numParts parts" else null
            }
            if (cancelled) throw CancellationException("upload cancelled")
            if (failure != null) throw IllegalStateException(failure)

            val done = controlPost("/v1/uploads/$uploadId/complete", JSONObject().apply {
                put("key", key)
                put("sha256", clientSha)
                put("parts", JSONArray().apply {
                    synchronized(shared.lock) { shared.etags.toSortedMap() }.forEach { (n, etag) ->
                        put(JSONObject().put("part_number", n).put("etag", etag))
                    }
                })
            })
            val serverSha = if (config.verify) done.optString("sha256", "") else ""
            val seconds = (System.nanoTime() - start) / 1e9
            val result = Result(
                success = !config.verify || serverSha.isEmpty() || serverSha.equals(clientSha, ignoreCase = true),
                bytes = totalSize,
                wifiBytes = shared.wifiBytes,
                cellBytes = shared.cellBytes,
                numParts = numParts,
                retries = shared.retries,
                seconds = seconds,
                clientSha256 = clientSha,
                serverSha256 = serverSha,
                destinationDetail = done.optString("location", key),
            )
            log("upload $key done in ${"%.1f".format(seconds)} s: wifi=${shared.wifiBytes} cell=${shared.cellBytes} retries=${shared.retries} match=${result.checksumMatch}")
            result
        } catch (e: Exception) {
            try {
                controlPost("/v1/uploads/$uploadId/abort", JSONObject().put("key", key))
            } catch (_: Exception) {
            }
            throw e
        } finally {
            callbacks.forEach { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        }
    }

    @Volatile private var partUrls: Map<Int, String> = emptyMap()

    private fun watchInterface(transport: Int, holder: NetHolder, iface: String): ConnectivityManager.NetworkCallback? {
        val callback = NetworkInterfaceCallback(holder, this, iface)
        return try {
            cm.requestNetwork(
                NetworkRequest.Builder().addTransportType(transport)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback,
            )
            callback
        } catch (e: Exception) {
            log("iface=$iface not requested: ${e.message}")
            null
        }
    }

    /** Declares a part stalled when it made no progress for the stall timeout. */
    internal suspend fun liveMonitor(shared: Shared, numParts: Int) {
        while (kotlin.coroutines.coroutineContext.isActive) {
            delay(500)
            val now = System.nanoTime()
            synchronized(shared.lock) {
                for ((part, lastNs) in shared.inFlight) {
                    if ((now - lastNs) / 1_000_000 > config.stallTimeoutMs && part !in shared.abortPart) {
                        shared.abortPart += part
                        log("part $part/$numParts stalled > ${config.stallTimeoutMs} ms — reassigning")
                    }
                }
            }
        }
    }

    /**
     * One worker on one interface: takes parts off the queue and PUTs them until none is left.
     * A failed or stalled part goes back on the queue (counted as a retry); a part that fails
     * [MAX_PART_ATTEMPTS] times, or the deadline, fails the upload.
     */
    internal suspend fun worker(
        file: File,
        shared: Shared,
        partSize: Int,
        totalSize: Long,
        patientStallMs: Long,
        progress: (Long) -> Unit,
        numParts: Int,
        uploadId: String,
        key: String,
        deadlineNs: Long,
        cellCap: Long,
        cellInPlay: Boolean,
        probeCap: Int,
        holder: NetHolder,
        isWifi: Boolean,
    ) {
        if (!isWifi && !cellInPlay) return
        val attempts = HashMap<Int, Int>()
        var idleSinceNs = 0L
        var deadline = deadlineNs
        while (!cancelled) {
            if (System.nanoTime() > deadline) {
                synchronized(shared.lock) { if (shared.failure == null) shared.failure = "deadline passed" }
                return
            }
            if (paused) {
                val pausedAt = System.nanoTime()
                delay(200)
                deadline += System.nanoTime() - pausedAt
                continue
            }
            val network = holder.network
            if (network == null) {
                // Link down: wait for it (the other interface keeps going), but not forever.
                if (idleSinceNs == 0L) idleSinceNs = System.nanoTime()
                if ((System.nanoTime() - idleSinceNs) / 1_000_000 > patientStallMs && isWifi.not()) return
                if (synchronized(shared.lock) { shared.pending.isEmpty() && shared.inFlight.isEmpty() }) return
                delay(200)
                continue
            }
            idleSinceNs = 0L
            val partRef = Ref.IntRef()
            val part = synchronized(shared.lock) {
                if (shared.failure != null) return
                if (!isWifi && (shared.cellBytes >= cellCap || shared.cellInFlight >= probeCap)) null
                else shared.pending.removeFirstOrNull()?.also {
                    shared.inFlight[it] = System.nanoTime()
                    if (!isWifi) shared.cellInFlight++
                }
            }
            if (part == null) {
                if (synchronized(shared.lock) { shared.pending.isEmpty() && shared.inFlight.isEmpty() }) return
                delay(100)
                continue
            }
            partRef.element = part
            val offset = (part - 1).toLong() * partSize
            val length = minOf(partSize.toLong(), totalSize - offset).toInt()
            val abortCheck = WorkerEtagAbortCheck(this, shared, partRef)
            val etag = try {
                putPart(network, part, uploadId, file, offset, length, abortCheck) { n ->
                    synchronized(shared.lock) { shared.inFlight[part] = System.nanoTime() }
                }
            } catch (e: Exception) {
                log("part $part/$numParts on ${if (isWifi) "wifi" else "cell"} failed: ${e.message}")
                null
            }
            synchronized(shared.lock) {
                shared.inFlight.remove(part)
                shared.abortPart.remove(part)
                if (!isWifi) shared.cellInFlight--
                if (etag != null) {
                    shared.etags[part] = etag
                    if (isWifi) shared.wifiBytes += length else shared.cellBytes += length
                } else if (!cancelled) {
                    val n = (attempts[part] ?: 0) + 1
                    attempts[part] = n
                    shared.retries++
                    if (n >= MAX_PART_ATTEMPTS) shared.failure = "part $part failed $n times"
                    else shared.pending.addFirst(part)
                }
            }
            if (etag != null) progress(length.toLong()) else if (!cancelled) config.onRetry?.invoke()
        }
    }

    /** PUTs one part over [network]; returns its ETag, or null when [abort] said stop. */
    private fun putPart(
        network: Network,
        part: Int,
        uploadId: String,
        file: File,
        offset: Long,
        length: Int,
        abort: () -> Boolean,
        onProgress: (Int) -> Unit,
    ): String? {
        val url = partUrls[part] ?: partUrl(uploadId, part)
        val conn = network.openConnection(URL(url)) as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(length)
            conn.connectTimeout = config.stallTimeoutMs.toInt().coerceAtLeast(1000)
            conn.readTimeout = (config.stallTimeoutMs * 2).toInt().coerceAtLeast(2000)
            val buf = ByteArray(64 * 1024)
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                conn.outputStream.use { out ->
                    var left = length
                    while (left > 0) {
                        if (abort()) return null
                        val n = raf.read(buf, 0, minOf(buf.size, left))
                        if (n < 0) break
                        out.write(buf, 0, n)
                        left -= n
                        onProgress(n)
                    }
                }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            return (conn.getHeaderField("ETag") ?: "").trim('"').ifEmpty { "part-$part" }
        } finally {
            conn.disconnect()
        }
    }

    /** Part URL from the control plane when the initiate reply listed none for this part. */
    private fun partUrl(uploadId: String, part: Int): String =
        controlPost("/v1/uploads/$uploadId/parts/$part", JSONObject()).getString("url")

    private fun controlPost(path: String, body: JSONObject): JSONObject {
        val conn = URL(config.controlPlaneUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            config.apiKey?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = try { conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(200) } catch (_: Exception) { null }
                throw IllegalStateException("control plane $path: HTTP $code ${err ?: ""}".trim())
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "S3DirectUploader"
        private const val MIN_PART_SIZE = 5 * 1024 * 1024
        private const val MAX_PART_ATTEMPTS = 5
    }
}
