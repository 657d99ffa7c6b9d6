/*
 * Measures upload throughput by sending UDP packets over two concurrent streams to one server for
 * a set time. runParallelTest starts two runStream calls and adds up their rates. Each stream has
 * its own socket and a 16-byte session id. It sends a hello, then timed batches of 1400-byte data
 * packets, then a close. buildSpeedTestPacket frames every packet with a 45-byte big-endian
 * header.
 */
package com.wellaria.sdk

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WellaRiaParallelSpeedTest(
    private val serverHost: String,
    private val serverPort: Int = 28000
) {
    companion object {
        private const val TAG = "ParallelSpeedTest"
    }
    
    /**
     * The header fields add up to 2+1+1+2+16+8+8+1+2+4 = 45 bytes, so sessionId must be exactly 16
     * bytes for this layout; a longer one overflows the buffer.
     */
    private fun buildSpeedTestPacket(
        msgType: Int,
        sessionId: ByteArray,
        seq: Long = 0,
        payload: ByteArray? = null
    ): ByteArray {
        val payloadLen = payload?.size ?: 0
        val buffer = ByteBuffer.allocate(45 + payloadLen)
        buffer.order(ByteOrder.BIG_ENDIAN)
        
        // Header (45 bytes)
        buffer.putShort(0x4F42.toShort()) // Magic 'OB'
        buffer.put(1.toByte()) // Version
        buffer.put(msgType.toByte()) // Msg Type
        buffer.putShort(0.toShort()) // Svc ID
        buffer.put(sessionId) // Session ID (16 bytes)
        buffer.putLong(seq) // Seq
        // Taken from the monotonic clock, so only differences between send times carry meaning.
        buffer.putLong(System.nanoTime() / 1000) // Send Time (microseconds)
        buffer.put(PathId.WIFI.value.toByte()) // Path ID
        // Written as a signed short, so payload sizes above 32767 would wrap.
        buffer.putShort(payloadLen.toShort()) // Payload Len
        buffer.putInt(0) // Fragment info
        
        // Payload
        if (payload != null) {
            buffer.put(payload)
        }
        
        return buffer.array()
    }
    
    private suspend fun runStream(streamId: Int, durationSec: Double): ParallelSpeedTestResult.StreamResult {
        return withContext(Dispatchers.IO) {
            // Stream 1 gets bytes 100..115 and stream 2 gets 200..215, wrapped to signed bytes, so
            // the two sessions differ.
            val sessionId = ByteArray(16) { (it + streamId * 100).toByte() }
            val socket = DatagramSocket()
            try {
                val serverAddress = InetSocketAddress(serverHost, serverPort)
            
                // Send hello
                val hello = buildSpeedTestPacket(0x40, sessionId, 0, byteArrayOf('u'.code.toByte()))
                socket.send(DatagramPacket(hello, hello.size, serverAddress))
            
                // Upload data
                val payload = ByteArray(1400) { 'X'.code.toByte() }
                var packetsSent = 0
                var bytesSent = 0
                var seq = 1L
            
                val startTime = System.nanoTime()
                val endTime = startTime + (durationSec * 1_000_000_000).toLong()
            
                Log.i(TAG, "Stream $streamId starting for ${durationSec}s")
            
                val batchSize = 10
                // The deadline is checked only between batches, so up to ten packets may go out
                // after it.
                while (System.nanoTime() < endTime) {
                    repeat(batchSize) {
                        val packet = buildSpeedTestPacket(0x41, sessionId, seq, payload)
                        try {
                            socket.send(DatagramPacket(packet, packet.size, serverAddress))
                            // Only successful sends are counted, but seq still advances on
                            // failure, which leaves gaps. Byte counts cover the payload only, not
                            // the 45-byte header.
                            packetsSent++
                            bytesSent += payload.size
                        } catch (e: Exception) {
                            Log.w(TAG, "Stream $streamId send error: ${e.message}")
                        }
                        seq++
                    }
                    // Suspends about a millisecond after each batch of ten, which caps the send
                    // rate.
                    delay(1)
                }
            
                Log.i(TAG, "Stream $streamId sent $packetsSent packets, $bytesSent bytes")
            
                // Send close
                val close = buildSpeedTestPacket(0x42, sessionId)
                try {
                    socket.send(DatagramPacket(close, close.size, serverAddress))
                } catch (e: Exception) {}
            
                // This 100 ms wait falls inside elapsed and lowers the reported rate slightly.
                delay(100)
                // The finally block closes the socket again; a second close has no effect.
                socket.close()
            
                val elapsed = (System.nanoTime() - startTime) / 1_000_000_000.0
                // Payload bits per elapsed microsecond: for example, 10_000_000 bytes in 30.1 s
                // gives 80_000_000 / 30_100_000 ≈ 2.66 Mbps.
                val mbps = (bytesSent * 8.0) / (elapsed * 1_000_000)
            
                ParallelSpeedTestResult.StreamResult(
                    uploadMbps = mbps,
                    packetsSent = packetsSent,
                    bytesSent = bytesSent
                )
            } finally {
                socket.close()
            }
        }
    }
    
    /**
     * Both streams start before either is awaited, so they run at the same time. If one throws,
     * coroutineScope cancels the other. The reported duration is the requested one, not the
     * measured one.
     */
    suspend fun runParallelTest(durationSeconds: Double = 30.0): ParallelSpeedTestResult {
        return coroutineScope {
            val stream1 = async { runStream(1, durationSeconds) }
            val stream2 = async { runStream(2, durationSeconds) }
            
            val result1 = stream1.await()
            val result2 = stream2.await()
            
            ParallelSpeedTestResult(
                stream1 = result1,
                stream2 = result2,
                combinedUploadMbps = result1.uploadMbps + result2.uploadMbps,
                durationSeconds = durationSeconds
            )
        }
    }
}
