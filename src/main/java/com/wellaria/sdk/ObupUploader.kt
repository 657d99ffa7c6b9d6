package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Uploads one file over a connected [BondSession] with OBUP framing ([Obup]): BEGIN (size,
 * segment size, SHA-256, key), the file in [Obup.DEFAULT_SEG_SIZE] SEG frames, END; the server's
 * ACKs name the gaps, which are resent, until its DONE carries the stored object's SHA-256.
 * Frames travel as bond DATA payloads; the server's frames come back the same way.
 */
class ObupUploader(private val session: BondSession) {

    data class Result(
        val success: Boolean,
        val status: Int,
        val bytes: Long,
        val wireBytes: Long,
        val seconds: Double,
        val clientSha256: String,
        val serverSha256: String,
        val destinationDetail: String,
    ) {
        val statusName: String get() = Obup.statusName(status)
        val checksumMatch: Boolean get() = serverSha256.isNotEmpty() && serverSha256 == clientSha256
        val effectiveMbps: Double get() = if (seconds > 0) bytes * 8 / seconds / 1e6 else 0.0
        val wireMbps: Double get() = if (seconds > 0) wireBytes * 8 / seconds / 1e6 else 0.0
        val overheadPercent: Double get() = if (bytes > 0) (wireBytes - bytes) * 100.0 / bytes else 0.0
    }

    private val inbound = Channel<ByteArray>(Channel.UNLIMITED)

    suspend fun upload(file: File, remoteName: String, onProgress: (Double) -> Unit): Result = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        val size = file.length()
        val segSize = Obup.DEFAULT_SEG_SIZE
        val totalSegs = ((size + segSize - 1) / segSize).coerceAtLeast(1)
        val sha = sha256(file)
        val uploadId = (SecureRandom().nextInt() and 0x7FFFFFFF).toLong()
        var wireBytes = 0L
        fun send(frame: ByteArray) {
            if (session.send(frame) < 0) throw BondError.NotConnected
            wireBytes += frame.size + WellaRiaCore.HEADER_SIZE
        }

        val previous = session.onDataReceived
        session.onDataReceived = { payload ->
            if (Obup.checkMagic(payload)) inbound.trySend(payload) else previous?.invoke(payload)
        }
        try {
            RandomAccessFile(file, "r").use { raf ->
                val buf = ByteArray(segSize)
                fun sendSeg(index: Long) {
                    raf.seek(index * segSize)
                    val len = minOf(segSize.toLong(), size - index * segSize).toInt().coerceAtLeast(0)
                    raf.readFully(buf, 0, len)
                    send(Obup.encodeSeg(uploadId, index, buf, len))
                }

                send(Obup.encodeBegin(uploadId, size, segSize.toLong(), totalSegs, sha, remoteName))
                for (i in 0 until totalSegs) {
                    sendSeg(i)
                    if (i % PACE_BATCH == PACE_BATCH - 1) {
                        delay(PACE_DELAY_MS)
                        onProgress(i.toDouble() / totalSegs * 0.95)
                        drainAcks(uploadId)?.let { return@withContext finish(it, size, wireBytes, start, sha) }
                    }
                }
                send(Obup.encodeEnd(uploadId))

                var rounds = 0
                while (rounds < MAX_ROUNDS) {
                    val frame = withTimeoutOrNull(ACK_WAIT_MS) { inbound.receive() }
                    if (frame == null) {
                        // Nothing heard: repeat END so the server reports its gaps again.
                        rounds++
                        send(Obup.encodeEnd(uploadId))
                        continue
                    }
                    when (Obup.opcode(frame)) {
                        Obup.OP_DONE -> {
                            val done = Obup.decodeDone(frame) ?: continue
                            if (done.uploadId != uploadId) continue
                            onProgress(1.0)
                            return@withContext finish(done, size, wireBytes, start, sha)
                        }
                        Obup.OP_ACK -> {
                            val ack = Obup.decodeAck(frame) ?: continue
                            if (ack.uploadId != uploadId) continue
                            onProgress(0.95 + 0.05 * ack.recvSegs / totalSegs)
                            if (ack.gaps.isEmpty() && ack.cumSegs >= totalSegs) continue
                            rounds++
                            for (gap in ack.gaps) {
                                for (i in gap.start..minOf(gap.end, totalSegs - 1)) sendSeg(i)
                            }
                            if (ack.gaps.isEmpty()) {
                                for (i in ack.cumSegs until totalSegs) sendSeg(i)
                            }
                            send(Obup.encodeEnd(uploadId))
                        }
                    }
                }
            }
            Log.w(TAG, "upload $remoteName: no DONE after $MAX_ROUNDS rounds")
            Result(false, Obup.DONE_INTERNAL, size, wireBytes, (System.nanoTime() - start) / 1e9, sha.hex, "", "no DONE from server")
        } finally {
            session.onDataReceived = previous
        }
    }

    /** Consumes ACKs that arrived while sending; returns a DONE if one came early. */
    private fun drainAcks(uploadId: Long): Obup.Done? {
        while (true) {
            val frame = inbound.tryReceive().getOrNull() ?: return null
            if (Obup.opcode(frame) == Obup.OP_DONE) {
                val done = Obup.decodeDone(frame)
                if (done != null && done.uploadId == uploadId) return done
            }
        }
    }

    private fun finish(done: Obup.Done, size: Long, wireBytes: Long, start: Long, sha: ByteArray): Result =
        Result(
            success = done.status == Obup.DONE_OK && done.serverSha.contentEquals(sha),
            status = done.status,
            bytes = size,
            wireBytes = wireBytes,
            seconds = (System.nanoTime() - start) / 1e9,
            clientSha256 = sha.hex,
            serverSha256 = done.serverSha.hex,
            destinationDetail = done.detail,
        )

    companion object {
        private const val TAG = "ObupUploader"
        private const val PACE_BATCH = 64L
        private const val PACE_DELAY_MS = 2L
        private const val ACK_WAIT_MS = 2000L
        private const val MAX_ROUNDS = 20

        /** The file's SHA-256, read in 64 KiB blocks. */
        internal fun sha256(file: File): ByteArray {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest()
        }
    }
}
