package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * WellaRia Bandwidth Test Tool
 * Measures upload/download speed and latency against the server over UDP
 */
class WellaRiaSpeedTest(
    private val serverHost: String,
    private val serverPort: Int = 28000,
    private val config: SpeedTestConfig = SpeedTestConfig()
) {
    
    companion object {
        private const val TAG = "SpeedTest"
    }
    
    private var socket: DatagramSocket? = null
    private var isRunning = false
    
    // Data counters
    private var bytesSent = 0
    private var bytesReceived = 0
    private var packetsSent = 0
    private var packetsReceived = 0
    
    // Timing
    private var startTime = 0L
    private val latencySamples = mutableListOf<Double>()
    
    // Session ID for correlation
    private val sessionId: ByteArray = UUID.randomUUID().let { uuid ->
        val buffer = ByteBuffer.allocate(16)
        // Two big-endian longs form the 16-byte session ID sent in every packet header.
        buffer.putLong(uuid.mostSignificantBits)
        buffer.putLong(uuid.leastSignificantBits)
        buffer.array()
    }
    
    // Progress callback for upload data
    var onProgress: ((SpeedTestProgress) -> Unit)? = null
    
    /**
     * Run bidirectional speed test
     * @param durationSeconds Test duration in seconds
     */
    suspend fun runBidirectionalTest(
        durationSeconds: Double = 5.0
    ): SpeedTestResult = runTest(SpeedTestMode.BIDIRECTIONAL, durationSeconds)
    
    /**
     * Run download-only test
     * @param durationSeconds Test duration in seconds
     */
    suspend fun runDownloadTest(
        durationSeconds: Double = 5.0
    ): SpeedTestResult = runTest(SpeedTestMode.DOWNLOAD, durationSeconds)
    
    /**
     * Run upload-only test
     * @param durationSeconds Test duration in seconds
     * @param onProgress Progress callback with a [SpeedTestProgress] object capturing current status
     */
    suspend fun runUploadTest(
        durationSeconds: Double = 30.0,
        onProgress: ((SpeedTestProgress) -> Unit)? = null
    ): SpeedTestResult {
        // Stored on the instance, so the callback persists into later runs. Passing null clears
        // it.
        this.onProgress = onProgress
        return runTest(SpeedTestMode.UPLOAD, durationSeconds)
    }
    
    private suspend fun runTest(mode: SpeedTestMode, duration: Double): SpeedTestResult = withContext(Dispatchers.IO) {
        // Initialize
        bytesSent = 0
        bytesReceived = 0
        packetsSent = 0
        packetsReceived = 0
        latencySamples.clear()
        isRunning = true
        
        // Each run gets a fresh socket, which the finally block always closes, even when a step
        // throws.
        socket = DatagramSocket()
        val serverAddress = InetSocketAddress(serverHost, serverPort)
        
        try {
            // Send start message
            sendSpeedTestStart(mode, serverAddress)
            
            // Start receiver
            startTime = System.currentTimeMillis()
            
            val receiverJob = launch {
                startReceiving()
            }
            
            // Send data for upload or bidirectional
            if (mode == SpeedTestMode.UPLOAD || mode == SpeedTestMode.BIDIRECTIONAL) {
                sendDataForDuration(duration, serverAddress)
            } else {
                // Just wait for download
                delay((duration * 1000).toLong())
            }
            
            // Stop receiving
            isRunning = false
            // startReceiving blocks rather than suspends, so cancel alone does not stop it.
            // Clearing isRunning does, within one 100 ms receive timeout.
            receiverJob.cancel()
            receiverJob.join()
            // Elapsed runs from just before the receiver started to after it stopped, so it leaves
            // out the server result wait of up to 2 s. For example, 6_250_000 bytes over 5.0 s gives
            // 10.0 Mbps.
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            
            // Send end message and get server results
            val serverResults = sendSpeedTestEnd(serverAddress)
            
            // Calculate results
            val uploadMbps = (bytesSent * 8.0) / (elapsed * 1_000_000)
            val downloadMbps = (bytesReceived * 8.0) / (elapsed * 1_000_000)
            // With no samples, the average latency is reported as 0.0.
            val avgLatency = if (latencySamples.isNotEmpty()) latencySamples.sum() / latencySamples.size else 0.0
            
            // Use server results if available, otherwise client estimates
            val actualUpload = serverResults?.uploadMbps ?: uploadMbps
            val actualDownload = serverResults?.downloadMbps ?: downloadMbps
            val actualReceived = serverResults?.packetsReceived ?: packetsReceived
            val packetLoss = if (packetsSent > 0) {
                // Clamped at 0 so that a server count above packetsSent never yields negative
                // loss. For example, 1000 sent and 950 received gives 5.0%. In download mode
                // packetsSent stays 0, so loss is 0.0.
                maxOf(0.0, ((packetsSent - actualReceived).toDouble() / packetsSent) * 100)
            } else 0.0
            
            Log.i(TAG, "Packets: sent=$packetsSent, server received=$actualReceived, loss=${"%.1f".format(packetLoss)}%")
            
            SpeedTestResult(
                uploadMbps = actualUpload,
                downloadMbps = actualDownload,
                latencyMs = avgLatency,
                packetsSent = packetsSent,
                packetsReceived = actualReceived,
                packetLossPercent = packetLoss,
                durationSeconds = elapsed,
                testMode = mode
            )
        } finally {
            socket?.close()
            socket = null
        }
    }
    
    private suspend fun sendDataForDuration(duration: Double, serverAddress: InetSocketAddress) {
        val endTime = System.currentTimeMillis() + (duration * 1000).toLong()
        val payload = ByteArray(config.packetSize) { 'X'.toByte() }
        var lastReportTime = System.currentTimeMillis()
        
        // Calculate interval for rate limiting
        var packetIntervalMs = if (config.targetBandwidthMbps > 0) {
            val bitsPerPacket = config.packetSize * 8.0
            val targetBps = config.targetBandwidthMbps * 1_000_000
            val packetsPerSecond = targetBps / bitsPerPacket
            // Delay between batches of 10 packets
            (1000.0 / (packetsPerSecond / 10)).toLong().coerceAtLeast(1)
        } else {
            1L // 1ms between batches for unlimited
        }
        
        Log.i(TAG, "Config: ${if (config.targetBandwidthMbps == 0) "unlimited" else "${config.targetBandwidthMbps} Mbps"}, " +
                  "${config.packetSize} byte packets, ${duration.toInt()}s duration")
        
        // Reporting interval and packets sent per batch
        val TEST_INTERVAL_MS = 1000L       // Report every 1000ms
        val PACKETS_PER_DELIVERY = 10      // 10 packets delivered at once
        val BATCH_SIZE = PACKETS_PER_DELIVERY  // Single batch size for internal logic
        
        var lastIntervalBytes = 0
        var lastIntervalPackets = 0
        
        // The loop also stops early if isRunning is cleared.
        while (System.currentTimeMillis() < endTime && isRunning) {
            // Send a fixed-size batch
            val batchSize = BATCH_SIZE
            for (i in 0 until batchSize) {
                sendDataPacket(payload, serverAddress)
                packetsSent++
                bytesSent += payload.size
            }
            
            val currentIntervalTime = System.currentTimeMillis()
            val elapsedInInterval = currentIntervalTime - lastReportTime
            
            // Reporting interval
            val reportInterval = TEST_INTERVAL_MS
            
            // Checked only after each batch, so a report interval is at least 1000 ms and often
            // slightly longer.
            if (elapsedInInterval >= reportInterval) {
                val elapsed = (currentIntervalTime - startTime) / 1000.0
                
                // Calculate interval metrics (not cumulative)
                val intervalBytes = bytesSent - lastIntervalBytes
                // For example, 1_250_000 bytes in 1000 ms gives 10.0 Mbps.
                val intervalMbps = (intervalBytes * 8.0) / (elapsedInInterval / 1000.0 * 1_000_000)
                val intervalPackets = packetsSent - lastIntervalPackets
                val intervalPps = (intervalPackets / (elapsedInInterval / 1000.0)).toInt()
                
                Log.i(TAG, "${"%.1f".format(elapsed)}s: ${"%.1f".format(intervalMbps)} Mbps, " +
                          "$intervalPps pps, $packetsSent packets sent")
                
                // Notify the progress listener, if any
                onProgress?.invoke(SpeedTestProgress(
                    currentMbps = intervalMbps,
                    bytesSent = bytesSent,
                    elapsedSeconds = elapsed,
                    packetsPerSecond = intervalPps
                ))
                
                // The baselines reset so that the next report covers only its own interval.
                lastIntervalBytes = bytesSent
                lastIntervalPackets = packetsSent
                lastReportTime = currentIntervalTime
            }
            
            // Rate limiting
            delay(packetIntervalMs)
        }
        
        // Final report
        val totalElapsed = (System.currentTimeMillis() - startTime) / 1000.0
        val avgMbps = (bytesSent * 8.0) / (totalElapsed * 1_000_000)
        Log.i(TAG, "COMPLETE: ${"%.1f".format(avgMbps)} Mbps average over ${"%.1f".format(totalElapsed)}s, $packetsSent packets")
    }
    
    private fun sendDataPacket(payload: ByteArray, serverAddress: InetSocketAddress) {
        // Build TYPE 0x41 (SPEED_TEST_DATA) packet
        val headerSize = 2 + 1 + 1 + 2 + 16 + 8 + 8 + 1 + 2 + 4  // 45 bytes header
        val packetSize = headerSize + payload.size
        val buffer = ByteBuffer.allocate(packetSize).order(ByteOrder.BIG_ENDIAN)
        
        buffer.putShort(0x4F42.toShort())  // Magic
        buffer.put(1.toByte())              // Version
        buffer.put(0x41.toByte())           // Type: DATA (0x41)
        buffer.putShort(0.toShort())       // Flags
        buffer.put(sessionId)               // Session ID (16 bytes)
        // Read before the caller increments packetsSent, so sequence numbers run 0 to n-1 within a
        // run.
        buffer.putLong(packetsSent.toLong()) // Sequence number
        buffer.putLong(System.nanoTime() / 1000) // Timestamp (microseconds)
        buffer.put(PathId.WIFI.value.toByte()) // Path ID
        buffer.putShort(payload.size.toShort()) // Payload length
        buffer.putInt(0)                    // Reserved
        
        // Add payload
        buffer.put(payload)
        
        // position() equals the full allocation once every field and the payload are written.
        val packet = DatagramPacket(buffer.array(), buffer.position(), serverAddress)
        socket?.send(packet)
    }
    
    data class ServerResult(
        val uploadMbps: Double,
        val downloadMbps: Double,
        val packetsReceived: Int
    )
    
    private fun sendSpeedTestEnd(serverAddress: InetSocketAddress): ServerResult? {
        val headerSize = 2 + 1 + 1 + 2 + 16 + 8 + 8 + 1 + 2 + 4
        val buffer = ByteBuffer.allocate(headerSize).order(ByteOrder.BIG_ENDIAN)
        
        buffer.putShort(0x4F42.toShort())  // Magic
        buffer.put(1.toByte())              // Version
        buffer.put(0x42.toByte())           // Type: SPEED_TEST_END (0x42)
        buffer.putShort(0.toShort())       // Flags
        buffer.put(sessionId)               // Session ID (16 bytes)
        buffer.putLong(0) // Sequence
        buffer.putLong(System.nanoTime() / 1000) // Timestamp
        buffer.put(PathId.WIFI.value.toByte()) // Path ID
        buffer.putShort(0.toShort())       // No payload
        buffer.putInt(0)                    // Reserved
        
        val packet = DatagramPacket(buffer.array(), buffer.position(), serverAddress)
        socket?.send(packet)
        
        // Wait for server result packet
        try {
            socket?.soTimeout = 2000  // 2 second timeout
            val responseBuffer = ByteArray(2048)
            val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
            do socket?.receive(responsePacket) while (responseBuffer[3] != 0x42.toByte())
            
            // Parse server JSON response
            if (responsePacket.length > headerSize) {
                // The JSON text starts right after a 45-byte header. A reply of header size or
                // shorter yields no result.
                val jsonStr = String(responseBuffer, headerSize, responsePacket.length - headerSize)
                // Simple JSON parsing
                val upMatch = Regex("\\{\"up\":([0-9.]+),\"down\":([0-9.]+).*?\"pkts\":(\\d+)").find(jsonStr)
                if (upMatch != null) {
                    val (upload, download, packets) = upMatch.destructured
                    return ServerResult(
                        uploadMbps = upload.toDouble(),
                        downloadMbps = download.toDouble(),
                        packetsReceived = packets.toInt()
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure here, whether timeout, send error or parse error, returns null so the
            // caller falls back to client-side estimates.
            Log.d(TAG, "No speed test result from server: ${e.message}")
        }
        return null
    }
    
    private fun sendSpeedTestStart(mode: SpeedTestMode, serverAddress: InetSocketAddress) {
        val headerSize = 2 + 1 + 1 + 2 + 16 + 8 + 8 + 1 + 2 + 4
        // DOWNLOAD sends one mode value; UPLOAD and BIDIRECTIONAL share the other.
        val modeValue = if (mode == SpeedTestMode.DOWNLOAD) 0x64 else 0x75
        // One extra byte after the header carries the mode.
        val buffer = ByteBuffer.allocate(headerSize + 1).order(ByteOrder.BIG_ENDIAN)
        
        buffer.putShort(0x4F42.toShort())  // Magic
        buffer.put(1.toByte())              // Version
        buffer.put(0x40.toByte())           // Type: SPEED_TEST_START (0x40)
        buffer.putShort(0.toShort())       // Flags
        buffer.put(sessionId)               // Session ID (16 bytes)
        buffer.putLong(0) // Sequence
        buffer.putLong(System.nanoTime() / 1000) // Timestamp
        buffer.put(PathId.WIFI.value.toByte()) // Path ID
        buffer.putShort(1.toShort())       // Payload: 1 byte (mode)
        buffer.putInt(0)                    // Reserved
        buffer.put(modeValue.toByte())     // Mode byte
        
        val packet = DatagramPacket(buffer.array(), buffer.position(), serverAddress)
        socket?.send(packet)
    }
    
    private fun startReceiving() {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        
        while (isRunning) {
            try {
                // The short timeout makes the loop recheck isRunning about every 100 ms.
                socket?.soTimeout = 100  // 100ms timeout for responsive shutdown
                socket?.receive(packet)
                
                // Every datagram is counted, header bytes included.
                bytesReceived += packet.length
                packetsReceived++
                
                // Extract timestamp for latency calculation (offset 30)
                if (packet.length >= 2 + 1 + 1 + 2 + 16 + 8 + 8 + 1 + 2 + 4) {
                    val buf = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN)
                    buf.position(30)
                    val rxTimestamp = buf.getLong()
                    
                    // Calculate latency from send timestamp
                    if (rxTimestamp > 0) {
                        // Both values are treated as microseconds; dividing the difference by 1000
                        // gives ms. For example, a 25_000 µs difference is 25.0 ms.
                        val latencyMs = (System.nanoTime() / 1000 - rxTimestamp) / 1000.0
                        // Samples outside the range 0 to 10000 ms are dropped, not clamped.
                        if (latencyMs > 0 && latencyMs < 10000) {  // Sanity check
                            latencySamples.add(latencyMs)
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                // Continue - this is normal
            } catch (e: Exception) {
                // Once isRunning is false, errors from the closing socket are expected and not
                // logged. Any non-timeout error ends the loop.
                if (isRunning) {
                    Log.e(TAG, "Receive error: ${e.message}")
                }
                break
            }
        }
    }
}
