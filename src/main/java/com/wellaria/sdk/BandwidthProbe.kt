/*
 * Measures how much upload rate each network path can carry and turns the sum into a starting
 * bitrate and mode. run probes Wi‑Fi, then cellular, for whichever paths the session has.
 * probePath steps each path through a rising rate ladder of bursts. sendProbeBurst sends one paced
 * burst and polls for an acknowledgement, which handleProbeAck stores from outside into a
 * lock‑guarded map keyed by probe id. Each burst's expectation is registered before its first
 * packet and removed in a finally block, so an acknowledgement arriving early is kept and no entry
 * outlives its burst.
 */
package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration.Companion.microseconds

internal class BandwidthProbe(private val session: BondSession) {

    companion object {
        private const val TAG = "BandwidthProbe"
        private const val PACKETS_PER_RATE = 30
        private const val PACKET_SIZE = 1200

        /**
         * Rates are tried in ascending order, and a path's ladder stops at the first rate that
         * fails, so order matters.
         */
        private val WIFI_TEST_RATES_KBPS = listOf(2000, 5000, 8000, 12000, 16000, 20000, 25000, 30000)
        private val CELL_TEST_RATES_KBPS = listOf(1000, 2000, 5000, 8000, 12000, 16000, 20000, 25000, 30000)
    }

    suspend fun run(): BandwidthProbeResult = withContext(Dispatchers.IO) {
        Log.i(TAG, "🔍 Starting bandwidth probe...")
        val startTime = System.currentTimeMillis()

        val wifiResult = if (session.hasWiFiPath) {
            Log.i(TAG, "📡 Testing WiFi path...")
            probePath(PathId.WIFI).also {
                Log.i(TAG, "  WiFi capacity: ${it?.capacityKbps} kbps, RTT: ${it?.avgRttMs} ms")
            }
        } else null

        val cellResult = if (session.hasCellularPath) {
            Log.i(TAG, "📱 Testing Cellular path...")
            probePath(PathId.CELLULAR).also {
                Log.i(TAG, "  Cellular capacity: ${it?.capacityKbps} kbps, RTT: ${it?.avgRttMs} ms")
            }
        } else null

        // A missing path counts as 0 kbps, so a session with one path is judged on that path
        // alone.
        val wifiCapacity = wifiResult?.capacityKbps ?: 0
        val cellCapacity = cellResult?.capacityKbps ?: 0
        val totalCapacity = wifiCapacity + cellCapacity
        // Takes 40% of the summed capacity and divides by 1.3, then clamps. For example, 12000 +
        // 8000 = 20000 gives 8000 / 1.3 ≈ 6153 kbps, and no capacity at all gives 0, which is
        // raised to 500.
        val recommendedBitrate = ((totalCapacity * 0.4) / 1.3).toInt().coerceIn(500, 20000)
        val elapsed = (System.currentTimeMillis() - startTime).toInt()

        Log.i(TAG, "✅ Probe complete in ${elapsed}ms")
        Log.i(TAG, "📊 RECOMMENDED INITIAL BITRATE: $recommendedBitrate kbps")
        Log.i(TAG, "   Total capacity: $totalCapacity kbps (WiFi: $wifiCapacity + Cellular: $cellCapacity)")

        val paths = listOfNotNull(wifiResult, cellResult)
        val mode =
            BandwidthProbeResult.recommendMode(
                paths = paths,
                recommendedKbps = recommendedBitrate,
            )
        Log.i(TAG, "   Recommended mode: ${mode.displayName}")

        BandwidthProbeResult(
            recommendedKbps = recommendedBitrate,
            wifiKbps = wifiCapacity,
            cellularKbps = cellCapacity,
            totalKbps = totalCapacity,
            durationMs = elapsed,
            pathResults = paths,
            recommendedMode = mode
        )
    }

    // ================================================================
    // PATH PROBE
    // ================================================================

    private suspend fun probePath(pathType: PathId): PathProbeResult? {
        val socketResults = mutableListOf<SocketProbeResult>()
        val socketIndex = 0
        val pathName = if (pathType == PathId.WIFI) "WiFi" else "Cell"

        // Warmup
        val warmup1 = sendProbeBurst(pathType, socketIndex, 500, 10)
        // The two warmup bursts at 500 and 1000 kbps are only logged and never affect the measured
        // capacity.
        delay(200)
        val warmup2 = sendProbeBurst(pathType, socketIndex, 1000, 10)

        if (WellaRiaDebugLog.enabled) Log.i(TAG, "[DEBUG]   [$pathName] Warmup: burst1=${(warmup1.first * 100).toInt()}% burst2=${(warmup2.first * 100).toInt()}%")

        // Starts at 500, so a path whose first ladder rate already fails is still reported at 500
        // kbps.
        var lastPassingRate = 500
        var avgRtt = 0
        val rtts = mutableListOf<Int>()

        val rates = if (pathType == PathId.WIFI) WIFI_TEST_RATES_KBPS else CELL_TEST_RATES_KBPS

        for (testRateKbps in rates) {
            val burst = sendProbeBurst(pathType, socketIndex, testRateKbps, 30)
            val loss = burst.first
            val rtt = burst.second
            rtt?.let { rtts.add(it) }

            // With 30 packets per burst, a single lost packet gives 1/30 ≈ 0.033 loss, so only a
            // burst with every packet acknowledged passes. A timed‑out burst reports 1.0 and stops
            // the ladder.
            if (loss >= 0.02f) {
                if (WellaRiaDebugLog.enabled) Log.i(TAG, "[DEBUG]   Path ${pathType.name} hit ${(loss * 100).toInt()}% loss at $testRateKbps kbps")
                break
            }
            lastPassingRate = testRateKbps
        }

        // The RTT values being averaged are burst durations from first send to acknowledgement,
        // not per‑packet round trips. They include the failing burst, if one was reached.
        avgRtt = if (rtts.isNotEmpty()) rtts.sum() / rtts.size else 30
        val socketResult = SocketProbeResult(
            socketIndex = socketIndex,
            capacityKbps = lastPassingRate,
            rttMs = avgRtt,
            lossRate = 0f
        )
        socketResults.add(socketResult)

        return PathProbeResult(
            pathName = if (pathType == PathId.WIFI) "wifi" else "cellular",
            capacityKbps = lastPassingRate,
            avgRttMs = avgRtt,
            lossRate = 0f,
            socketResults = socketResults
        )
    }

    /**
     * Written by handleProbeAck and read through each expectation by sendProbeBurst, which can run
     * on different threads, so every access holds probeAckLock.
     */
    private val probeAckExpectations = mutableMapOf<Int, ProbeAckExpectation>()
    private val probeAckLock = Any()

    private fun registerProbeAck(expectation: ProbeAckExpectation) {
        synchronized(probeAckLock) {
            probeAckExpectations[expectation.probeId] = expectation
        }
    }

    private fun unregisterProbeAck(probeId: Int) {
        synchronized(probeAckLock) {
            probeAckExpectations.remove(probeId)
        }
    }

    private suspend fun sendProbeBurst(
        pathType: PathId,
        socketIndex: Int,
        rateKbps: Int,
        packetCount: Int
    ): Pair<Float, Int?> {
        // Gap between 1200-byte packets at this rate. At 5000 kbps it is 1200*8*1e9 / 5,000,000 =
        // 1,920,000 ns. Each packet waits for its own time since the burst's start, so the burst
        // keeps this rate although delay counts in whole ms (gaps under 1 ms send a few at once).
        val burstIntervalNs = (1200L * 8 * 1_000_000_000L) / (rateKbps.toLong() * 1000)
        // Random id in 0 until Int.MAX_VALUE, used to match an incoming acknowledgement to this
        // burst.
        val probeId = (Math.random() * Int.MAX_VALUE).toInt()
        val sendStartUs = System.nanoTime() / 1000

        val expectation = ProbeAckExpectation(probeId)
        registerProbeAck(expectation)

        try {
            for (i in 0 until packetCount) {
                val sendTimeUs = System.nanoTime() / 1000

                // Probe header: probeId(4) + type(1) + socketIndex(1) + kbps(4) + seq(2) + total(2) + sendTimeUs(8) + padding
                val buf = ByteBuffer.allocate(1232).order(ByteOrder.BIG_ENDIAN)
                buf.putInt(probeId)
                buf.put(if (pathType == PathId.WIFI) 0.toByte() else 1.toByte())
                buf.put(socketIndex.toByte())
                buf.putInt(rateKbps)
                buf.putShort(i.toShort())
                buf.putShort(packetCount.toShort())
                buf.putLong(sendTimeUs)

                // Pad to PACKET_SIZE
                val remaining = PACKET_SIZE - buf.position()
                if (remaining > 0) buf.put(ByteArray(remaining))

                // After padding, the header's 22 bytes plus padding bring position to 1200. flip
                // then copies exactly those 1200 bytes.
                val packet = ByteArray(buf.position()).also { buf.flip(); buf.get(it) }

                try {
                    // A failed send is only logged, so the packet counts as lost in the
                    // acknowledged total rather than aborting the burst.
                    session.sendProbePacket(129, packet, pathType)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send probe packet: ${e.message}")
                }

                if (i < packetCount - 1) {
                    // Waits until packet i+1's scheduled time since burst start. For example, at
                    // 5000 kbps packet 1 is due 1920 µs after start; if 300 µs have already
                    // passed, it waits 1620 µs. A late schedule gives a non‑positive delay, which
                    // returns at once.
                    delay(((i + 1) * burstIntervalNs / 1000 - (System.nanoTime() / 1000 - sendStartUs)).microseconds)
                }
            }

            // Wait for ACK
            val deadlineNs = System.nanoTime() + 1_500_000_000L
            while (System.nanoTime() < deadlineNs) {
                val ack = expectation.ack
                if (ack != null) {
                    // Loss is the share of packets not reported received. For example, 27 of 30
                    // received gives 0.1.
                    val ackLoss = (packetCount - ack.packetsReceived).toFloat() / packetCount
                    // Elapsed ms since the burst started, clamped to 32767
                    val elapsedMs = ((System.nanoTime() / 1000 - sendStartUs) / 1000).toInt()
                    return Pair(ackLoss, if (elapsedMs <= Short.MAX_VALUE.toInt()) elapsedMs else Short.MAX_VALUE.toInt())
                }
                delay(10)
            }
            // Timeout
            val elapsedMs = ((System.nanoTime() / 1000 - sendStartUs) / 1000).toInt()
            // With no acknowledgement, the burst is treated as total loss.
            return Pair(1.0f, if (elapsedMs <= Short.MAX_VALUE.toInt()) elapsedMs else Short.MAX_VALUE.toInt())
        } finally {
            // Runs on return, timeout or cancellation, so a late acknowledgement for this id finds
            // no entry and is dropped.
            unregisterProbeAck(probeId)
        }
    }

    /**
     * Records an acknowledgement only while its burst is still waiting. Ids that are unknown or
     * already removed are ignored.
     */
    fun handleProbeAck(probeId: Int, receivedCount: Int, gotLast: Int, throughputKbps: Int) {
        synchronized(probeAckLock) {
            probeAckExpectations[probeId]?.let {
                it.ack = ProbeAckData(receivedCount, gotLast, throughputKbps)
            }
        }
    }
}
