// Stand-in for the app's native media pipeline (libevdavio's JNI front, not in the tree). It does no
// encoding: every pushed video frame or audio buffer is cut into 188-byte MPEG-TS-sized packets (sync byte 0x47,
// PID 0x100 video / 0x101 audio, payload-start flag, continuity counter, 184 payload bytes, the last one
// padded with 0xFF) and sent on in chunks of tsPacketsPerIpPacket packets:
// - SRT and UDP: each chunk is one UDP datagram to host:port (no SRT handshake);
// - RTMP: the chunks are written to a TCP connection to host:port;
// - WELLARIA and RECORD_UPLOAD: each chunk goes to the TS-data callback.
// Stats count the bytes and frames sent; the stream callback gets them once a second.
package com.evdavio.streaming

import android.util.Log
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

object NativeStreamer {
    private const val TAG = "NativeStreamer"
    private const val TS_PACKET = 188
    private const val TS_PAYLOAD = 184

    interface TsDataCallback {
        fun onTsData(data: ByteArray, length: Int, timestamp: Long, isKeyframe: Boolean)
    }

    interface StreamCallback {
        fun onStateChanged(isRunning: Boolean, message: String)
        fun onError(error: String)
        fun onStatsUpdated(bitrate: Double, bytesSent: Long, packetsLost: Long, rtt: Double, streamTimeMs: Long)
    }

    private val lock = Any()
    @Volatile private var tsCallback: TsDataCallback? = null
    @Volatile private var streamCallback: StreamCallback? = null
    private var config: StreamConfig? = null
    private var udp: DatagramSocket? = null
    private var target: InetAddress? = null
    private var tcp: Socket? = null
    private var tcpOut: OutputStream? = null
    @Volatile private var running = false
    private var ticker: Thread? = null
    private var startedAtMs = 0L
    private var bytesSent = 0L
    private var videoFrames = 0L
    private var audioBuffers = 0L
    private var framesDropped = 0L
    private var lastBytes = 0L
    private var lastFrames = 0L
    private var bitrate = 0.0
    private var fps = 0.0
    private var encoderBitrateKbps = 0
    private var state = SrtConnectionState.DISCONNECTED
    private val counters = IntArray(2)

    fun initialize(): Boolean = true

    fun setTsDataCallback(callback: TsDataCallback?) {
        tsCallback = callback
    }

    fun setStreamCallback(callback: StreamCallback?) {
        streamCallback = callback
    }

    fun setEncoderBitrate(kbps: Int) {
        encoderBitrateKbps = kbps
    }

    fun createPipeline(config: StreamConfig): Boolean {
        synchronized(lock) {
            if (running) return false
            this.config = config
            encoderBitrateKbps = config.videoBitrate / 1000
            return true
        }
    }

    /** Opens the output; false when no pipeline was created or the output cannot be opened. */
    fun start(): Boolean {
        val cfg: StreamConfig
        synchronized(lock) {
            cfg = config ?: return false
            if (running) return true
            state = SrtConnectionState.CONNECTING
            try {
                when (cfg.transport) {
                    TransportMode.SRT, TransportMode.UDP -> {
                        target = InetAddress.getByName(cfg.srtHost)
                        udp = DatagramSocket()
                    }
                    TransportMode.RTMP -> {
                        val socket = Socket(cfg.srtHost, cfg.srtPort)
                        tcp = socket
                        tcpOut = socket.getOutputStream()
                    }
                    TransportMode.WELLARIA, TransportMode.RECORD_UPLOAD -> Unit
                }
            } catch (e: Exception) {
                Log.w(TAG, "output open failed: $e")
                closeOutputs()
                state = SrtConnectionState.DISCONNECTED
                streamCallback?.onError("Connection refused: ${e.message}")
                return false
            }
            bytesSent = 0; videoFrames = 0; audioBuffers = 0; framesDropped = 0
            lastBytes = 0; lastFrames = 0; bitrate = 0.0; fps = 0.0
            startedAtMs = System.currentTimeMillis()
            state = SrtConnectionState.CONNECTED
            running = true
            ticker = Thread({ tick() }, "native-streamer-stats").also { it.isDaemon = true; it.start() }
        }
        streamCallback?.onStateChanged(true, "Streaming to ${cfg.transport} ${cfg.srtHost}:${cfg.srtPort}")
        return true
    }

    fun stop() {
        val wasRunning: Boolean
        synchronized(lock) {
            wasRunning = running
            running = false
            ticker?.interrupt()
            ticker = null
            closeOutputs()
            state = SrtConnectionState.DISCONNECTED
        }
        if (wasRunning) streamCallback?.onStateChanged(false, "Stopped")
    }

    fun pushVideoFrame(data: ByteArray, arg1: Int, arg2: Int, timestamp: Long) {
        if (!running) return
        synchronized(lock) {
            if (!running) return
            if (send(data, 0, timestamp, true)) videoFrames++ else framesDropped++
        }
    }

    fun pushAudioSamples(data: ByteArray, arg1: Int, arg2: Int, timestamp: Long) {
        if (!running) return
        synchronized(lock) {
            if (!running) return
            if (send(data, 1, timestamp, false)) audioBuffers++
        }
    }

    fun getStats(): StreamStats = synchronized(lock) {
        StreamStats(
            currentBitrate = bitrate,
            bytesSent = bytesSent,
            streamTimeMs = if (running) System.currentTimeMillis() - startedAtMs else 0,
            bandwidth = bitrate.toLong(),
            connectionState = state,
            inputFps = fps,
            outputFps = fps,
            framesDropped = framesDropped,
            hardwareEncoderActive = false
        )
    }

    /** Packs one buffer into TS-sized packets and sends them in chunks; false when the output failed. */
    private fun send(data: ByteArray, stream: Int, timestamp: Long, key: Boolean): Boolean {
        val cfg = config ?: return false
        val perChunk = cfg.tsPacketsPerIpPacket.coerceIn(1, 7)
        val packets = (data.size + TS_PAYLOAD - 1) / TS_PAYLOAD
        var offset = 0
        var index = 0
        try {
            while (index < packets) {
                val n = minOf(perChunk, packets - index)
                val chunk = ByteArray(n * TS_PACKET)
                for (p in 0 until n) {
                    val at = p * TS_PACKET
                    val pid = 0x100 + stream
                    chunk[at] = 0x47
                    chunk[at + 1] = (((if (index + p == 0) 0x40 else 0) or (pid shr 8)) and 0xFF).toByte()
                    chunk[at + 2] = (pid and 0xFF).toByte()
                    chunk[at + 3] = (0x10 or (counters[stream] and 0x0F)).toByte()
                    counters[stream]++
                    val len = minOf(TS_PAYLOAD, data.size - offset)
                    System.arraycopy(data, offset, chunk, at + 4, len)
                    if (len < TS_PAYLOAD) java.util.Arrays.fill(chunk, at + 4 + len, at + TS_PACKET, 0xFF.toByte())
                    offset += len
                }
                emit(cfg, chunk, timestamp, key && index == 0)
                bytesSent += chunk.size
                index += n
            }
            return true
        } catch (e: Exception) {
            Log.w(TAG, "send failed: $e")
            state = SrtConnectionState.DISCONNECTED
            val cb = streamCallback
            if (cb != null) Thread { cb.onError("Connection broken: ${e.message}") }.start()
            running = false
            closeOutputs()
            return false
        }
    }

    private fun emit(cfg: StreamConfig, chunk: ByteArray, timestamp: Long, key: Boolean) {
        when (cfg.transport) {
            TransportMode.SRT, TransportMode.UDP ->
                udp!!.send(DatagramPacket(chunk, chunk.size, target, cfg.srtPort))
            TransportMode.RTMP -> tcpOut!!.write(chunk)
            TransportMode.WELLARIA, TransportMode.RECORD_UPLOAD ->
                tsCallback?.onTsData(chunk, chunk.size, timestamp, key)
        }
    }

    private fun tick() {
        while (running) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                return
            }
            val snapshot = synchronized(lock) {
                if (!running) return
                bitrate = (bytesSent - lastBytes) * 8.0
                fps = (videoFrames - lastFrames).toDouble()
                lastBytes = bytesSent
                lastFrames = videoFrames
                doubleArrayOf(bitrate, bytesSent.toDouble(), (System.currentTimeMillis() - startedAtMs).toDouble())
            }
            streamCallback?.onStatsUpdated(snapshot[0], snapshot[1].toLong(), 0, 0.0, snapshot[2].toLong())
        }
    }

    private fun closeOutputs() {
        try { udp?.close() } catch (_: Exception) {}
        try { tcp?.close() } catch (_: Exception) {}
        udp = null
        tcp = null
        tcpOut = null
    }
}
