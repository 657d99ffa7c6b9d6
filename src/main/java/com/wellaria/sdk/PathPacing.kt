package com.wellaria.sdk

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.exp

/**
 * Per-path token bucket pacing.
 *
 * Token refill: tokens += elapsed_sec * (rate_bps / 8)
 * send_allowed iff tokens >= packet_size; on send: tokens -= packet_size
 *
 * AIMD controller (at most one step per second):
 * - On loss > 0.10 with queue fill <= 0.25: target_bps *= 0.7
 * - On loss > 0.10 with queue fill > 0.25: target_bps += aimdStep (queue recovery)
 * - On loss < 0.03: target_bps += aimdStep
 *
 * Passive RTT / loss / bandwidth / jitter measurements feed a smoothed health score,
 * and measured input raises the target to ~1.3x the input rate.
 */
class PathPacing(
    val pathId: PathId,
    initialBps: Double = 10_000_000.0,
    initialTokens: Double = 14_000.0,
    private val aimdCeiling: Double = 200_000_000.0,
    private val aimdStep: Double = 5_000_000.0,
) {
    companion object {
        private const val TAG = "PathPacing"
        const val MIN_BPS = 500_000.0          // 0.5 Mbps minimum (avoid dead paths)
        const val MAX_BPS = 200_000_000.0       // 200 Mbps maximum
        const val AIMD_DECREASE_FACTOR = 0.7
        const val DEFAULT_INITIAL_TOKENS = 14_000.0
        const val DEFAULT_AIMD_STEP = 5_000_000.0
        const val MAX_TOKENS = 256 * 1024.0     // Cap token accumulation (256KB)

        // AIMD warm-up grace period: during the first 5 seconds after PathPacing
        // creation, updateAimd does nothing.
        const val WARMUP_GRACE_US = 5_000_000L  // 5 seconds in microseconds

        /**
         * Compute pacing parameters from a bitrate and transport config.
         *
         * When no bitrate is given (<=0), defaults apply:
         *   targetBps=10Mbps, initialTokens=14KB, aimdCeiling=200Mbps, step=5Mbps.
         *
         * Otherwise:
         *   targetBps = maxBitrateKbps * 1000 * (1.5 with FEC and ARQ, 1.3 with FEC only, else 1.0)
         *   initialTokens = min(0.2 * targetBps / 8, 256 KB)
         *   aimdCeiling = (isRedundant ? 3.0 : 2.0) * targetBps
         *   aimdStep = 0.1 * targetBps
         *
         * @param maxBitrateKbps Configured bitrate (0 = no estimate available)
         * @param isRedundant Selects a 3x rather than 2x AIMD ceiling
         * @param hasFec Receive-path FEC recovery enabled
         * @param hasArq Receive-path ARQ repair enabled
         */
        fun computeFromConfig(
            maxBitrateKbps: Int,
            isRedundant: Boolean,
            hasFec: Boolean,
            hasArq: Boolean,
        ): PacingParams {
            if (maxBitrateKbps <= 0) {
                // These values match the constructor defaults.
                return PacingParams(10_000_000.0, 14_000.0, 200_000_000.0, 5_000_000.0)
            }
            val fecMultiplier = when {
                hasFec && hasArq -> 1.5
                hasFec -> 1.3
                else -> 1.0
            }
            // Example: 4000 kbps with FEC and ARQ gives 6 Mbps, 150 KB of tokens, a 12 or 18 Mbps
            // ceiling and a 600 kbps step.
            val targetBps = maxBitrateKbps * 1000.0 * fecMultiplier
            // The 256 KB cap applies from about 10.5 Mbps upward (262144 × 8 / 0.2).
            val initialTokens = minOf(targetBps / 8.0 * 0.2, MAX_TOKENS)
            val ceilingMultiplier = if (isRedundant) 3.0 else 2.0
            val ceiling = targetBps * ceilingMultiplier
            val step = targetBps * 0.1
            return PacingParams(targetBps, initialTokens, ceiling, step)
        }
    }

    data class PacingParams(
        val targetBps: Double,
        val initialTokens: Double,
        val aimdCeiling: Double,
        val aimdStep: Double,
    )

    @Volatile var targetBps: Double = initialBps
        private set

    /** Current adaptive encoder target; raises the AIMD decrease floor to 1.5x this value. */
    @Volatile var currentAbrTargetBps: Double = 0.0

    /** When true, updateAimd does nothing. Starts true; callers enable AIMD via setAimdDisabled(false). */
    @Volatile var aimdDisabled: Boolean = true

    @Volatile var tokens: Double = initialTokens
        private set
    /**
     * Retransmit-only token bucket. Refilled in updateAimd at
     * max(0.2 Mbps, 15% of targetBps) and capped at retransmitMaxTokens,
     * independently of the admission pacer. Starts empty.
     */
    @Volatile var retransmitTokens: Double = 0.0
        private set
    /**
     * Microseconds from System.nanoTime, which is monotonic and unaffected by wall-clock changes.
     */
    @Volatile private var lastTokenRefill = System.nanoTime() / 1000L
    private val createdAt = System.nanoTime() / 1000L  // When this PathPacing was created (for warm-up grace)

    // Stats (read externally)
    @Volatile var lossRate: Double = 0.0
    @Volatile var smoothedLoss: Double = 0.0
    @Volatile var smoothedRtt: Double = 50_000.0  // 50ms initial
        private set
    @Volatile var peakRtt: Double = 50_000.0     // 50ms initial (peak ever observed)
        private set
    /** Measured receive rate (kbps); when set, AIMD increases are capped at 1.5x this rate. */
    @Volatile var measuredReceiveRateKbps: Int = 0

    /** Transport error rate (0.0-1.0). */
    @Volatile var sendErrorRate: Double = 0.0
        private set

    /** Passive RTT baseline (µs). */
    @Volatile var minRtt: Double = 50_000.0
        private set
    @Volatile var smoothedJitter: Double = 0.0
        private set
    @Volatile var smoothedBandwidth: Double = 10_000_000.0
        private set
    @Volatile var healthScore: Double = 0.8  // Start at 0.8 (assume good until proven otherwise)
        private set

    // ABR: estimate incoming bitrate to adapt sending rate
    private var measuredInputBytes: Long = 0
    private var measuredInputStartUs: Long = 0

    // Per-path packet counters for rate reporting
    private val _packetsInFlight = AtomicLong(0)
    private val _packetsSentWindow = AtomicLong(0)
    private val _packetsAckedWindow = AtomicLong(0)

    private fun refillTokens() {
        val now = System.nanoTime() / 1000L
        val elapsedUs = now - lastTokenRefill
        // A zero or negative interval leaves the timestamp alone, so no time is credited twice.
        if (elapsedUs > 0) {
            val elapsedSec = elapsedUs / 1_000_000.0
            val refillBytes = elapsedSec * (targetBps / 8.0)
            // The cap bounds bursts after idle. At 10 Mbps (1.25 MB/s) an empty bucket reaches the
            // 256 KB cap in about 0.21 s.
            tokens = minOf(MAX_TOKENS, tokens + refillBytes)
            lastTokenRefill = now
        }
    }

    /** Check if we can send a packet of the given size */
    @Synchronized
    fun canSend(packetSize: Int): Boolean {
        refillTokens()
        // A packet larger than the bucket can ever hold (256 KB) never passes this check.
        return tokens >= packetSize
    }

    /** Consume tokens for a sent packet */
    @Synchronized
    fun consumeTokens(packetSize: Int) {
        // The caller checks canSend first; any overdraft is clamped to zero rather than carried as
        // debt.
        tokens = maxOf(0.0, tokens - packetSize)
        _packetsInFlight.incrementAndGet()
        _packetsSentWindow.incrementAndGet()
    }

    /** Record a successful ACK (updates in-flight tracking for rate calculations). */
    fun onAck() {
        // Atomic counters, so no lock is taken here.
        _packetsInFlight.decrementAndGet()
        _packetsAckedWindow.incrementAndGet()
    }

    /** Loss-free interval: additive increase up to aimdCeiling, loss estimate decays. */
    @Synchronized
    fun onClear() {
        // Unlike updateAimd, this has no once-per-second limit and uses aimdCeiling, not the
        // measured-rate ceiling.
        targetBps = minOf(aimdCeiling, targetBps + aimdStep)
        lossRate = maxOf(0.0, lossRate - 0.01)
    }

    /** Loss detected: multiplicative decrease down to MIN_BPS, loss estimate rises. */
    @Synchronized
    fun onLoss() {
        // Uses MIN_BPS as the floor, not the encoder-target floor used by updateAimd.
        targetBps = maxOf(MIN_BPS, targetBps * AIMD_DECREASE_FACTOR)
        lossRate = minOf(1.0, lossRate + 0.1)
        Log.w(TAG, "[$pathId] Loss detected - reducing to ${(targetBps / 1_000_000).toInt()} Mbps")
    }

    /**
     * Measure the incoming bitrate over windows of at least 2s and raise the
     * pacing target to 1.3x the measured input (capped at aimdCeiling).
     */
    @Synchronized
    fun recordInputBytes(bytes: Int) {
        val now = System.nanoTime() / 1000L
        val startUs = measuredInputStartUs
        // The first call only opens the window; its bytes are not counted.
        if (startUs == 0L) {
            measuredInputStartUs = now
            measuredInputBytes = 0L
            return
        }
        measuredInputBytes += bytes.toLong()
        val totalBytes = measuredInputBytes
        val elapsedUs = now - startUs
        if (elapsedUs >= 2_000_000L) {
            // Example: 2.5 MB over 2 s is 10 Mbps, giving an abrTarget of 13 Mbps.
            val measuredBps = totalBytes * 8.0 / (elapsedUs / 1_000_000.0)
            val abrTarget = 1.3 * measuredBps
            // Measured input only raises the target and never lowers it.
            if (abrTarget > targetBps) {
                val previousBps = targetBps
                targetBps = maxOf(previousBps, minOf(aimdCeiling, abrTarget))
                // Only jumps of more than 10% are logged.
                if ((targetBps - previousBps) / previousBps > 0.1) {
                    Log.i(TAG, "[$pathId] Adaptive pacing: ${(previousBps / 1_000_000).toInt()} -> " +
                        "${(targetBps / 1_000_000).toInt()} Mbps " +
                        "(measured input=${"%.1f".format(measuredBps / 1_000_000.0)} Mbps)")
                }
            }
            // The next window starts now, so bytes from this call are not counted in it.
            measuredInputBytes = 0L
            measuredInputStartUs = now
        }
    }

    /** Get current packets in-flight (sent but not yet ACKed). */
    fun getPacketsInFlight(): Long = _packetsInFlight.get()

    /** Queue delay proxy: smoothedRtt - minRtt (ms). */
    fun getQueueDelayMs(): Double {
        // Clamped because minRtt can exceed smoothedRtt.
        return maxOf(0.0, (smoothedRtt - minRtt) / 1000.0)
    }

    /** Get pacing rate in Mbps. */
    fun getRateMbps(): Double = targetBps / 1_000_000.0

    /** Get packets sent in the current rate window. */
    fun getPacketsSentWindow(): Long = _packetsSentWindow.get()

    /** Get packets ACKed in the current rate window. */
    fun getPacketsAckedWindow(): Long = _packetsAckedWindow.get()

    /** Reset the rate/ack window counters for next interval. */
    @Synchronized
    fun resetWindow() {
        val sent = _packetsSentWindow.getAndSet(0)
        val acked = _packetsAckedWindow.getAndSet(0)
        if (sent > 0) {
            // Example: 100 sent and 95 acked give 0.05. With nothing sent, the previous lossRate
            // is kept.
            lossRate = 1.0 - (acked.toDouble() / sent.toDouble())
        }
    }

    /** Retransmit rate cap (bps) and bucket size (bytes). */
    private fun getRetransmitTargetBps(): Double = maxOf(200_000.0, targetBps * 0.15)
    private val retransmitMaxTokens: Double = 16_384.0

    /** Try to consume tokens for a retransmitted packet. Drops retransmit if empty. */
    @Synchronized
    fun tryConsumeRetransmit(packetSize: Int): Boolean {
        // A packet is sent only if it fits the retransmit bucket; it is never sent on partial
        // credit, and no refill happens here.
        if (retransmitTokens < packetSize) return false
        retransmitTokens -= packetSize
        return true
    }

    /**
     * Seed the initial pacing rate from a known prior.
     * The rate is clamped to [MIN_BPS, MAX_BPS] and the token bucket is filled.
     */
    @Synchronized
    fun seedRate(bps: Double) {
        // Resetting the refill clock ensures no time before seeding is credited on top of the full
        // bucket.
        val clamped = bps.coerceIn(MIN_BPS, MAX_BPS)
        targetBps = clamped
        tokens = MAX_TOKENS
        lastTokenRefill = System.nanoTime() / 1000L
        Log.i(TAG, "[$pathId] Pacing seeded: ${"%.1f".format(clamped / 1_000_000)} Mbps")
    }

    /**
     * Update per-path AIMD from the loss rate and queue fill.
     *
     * @param loss Loss rate [0..1]
     * @param queueFill Queue fill ratio [0..1]
     */
    @Synchronized
    fun updateAimd(loss: Double, queueFill: Double = 0.0) {
        // Both returns come before the retransmit refill, so while disabled or warming up the
        // retransmit bucket stays empty and tryConsumeRetransmit returns false.
        if (aimdDisabled) return
        val now = System.nanoTime() / 1000L

        // Warm-up grace period: no AIMD during first 5s
        if (now - createdAt < WARMUP_GRACE_US) return

        // Cap AIMD at 1.5x measured receive rate, but not below half of aimdCeiling.
        val probeCeiling = if (measuredReceiveRateKbps > 0) {
            (measuredReceiveRateKbps * 1000.0) * 1.5
        } else {
            aimdCeiling
        }
        // Example: aimdCeiling 20 Mbps and a measured 4000 kbps give a probe of 6 Mbps, but the
        // ceiling stays at max(10, 6) = 10 Mbps.
        val effectiveCeiling = maxOf(aimdCeiling * 0.5, minOf(aimdCeiling, probeCeiling))
        // Example: an encoder target of 4 Mbps gives a 6 Mbps floor. If targetBps is below the
        // floor, a "decrease" raises it to the floor.
        val effectiveFloor = maxOf(MIN_BPS, currentAbrTargetBps * 1.5)
        val effectiveDecrease = AIMD_DECREASE_FACTOR
        // Retransmit bucket refill — independent of admission tokens.
        val elapsedUsR = now - lastRetransmitRefill
        if (elapsedUsR > 0) {
            val refill = elapsedUsR / 1_000_000.0 * (getRetransmitTargetBps() / 8.0)
            retransmitTokens = minOf(retransmitMaxTokens, retransmitTokens + refill)
            lastRetransmitRefill = now
        }
        // Loss from 0.03 to 0.10 inclusive changes nothing. Increases and decreases keep separate
        // timestamps, so one does not delay the other.
        if (loss > 0.10) {
            // High loss with queue fill above 25%: probe upward instead of decreasing.
            if (queueFill > 0.25) {
                if (now - lastAimdIncreaseTime > 1_000_000L) {
                    targetBps = minOf(effectiveCeiling, targetBps + aimdStep)
                    lastAimdIncreaseTime = now
                    if (WellaRiaDebugLog.enabled) Log.i(TAG, "[DEBUG] [$pathId] AIMD queue-recovery: ${(targetBps / 1e6).toInt()} Mbps " +
                        "(loss=${"%.1f".format(loss * 100)}%, queueFill=${"%.0f".format(queueFill * 100)}%)")
                }
            } else if (now - lastAimdDecreaseTime > 1_000_000L) {
                targetBps = maxOf(effectiveFloor, targetBps * effectiveDecrease)
                lastAimdDecreaseTime = now
                if (WellaRiaDebugLog.enabled) Log.i(TAG, "[DEBUG] [$pathId] AIMD decrease: ${(targetBps/1e6).toInt()} Mbps " +
                    "(loss=${"%.1f".format(loss*100)}%, ceiling=${(effectiveCeiling/1e6).toInt()})")
            }
        } else if (loss < 0.03 && (now - lastAimdIncreaseTime > 1_000_000L)) {
            // Increase when loss is low: +aimdStep at most once per second
            targetBps = minOf(effectiveCeiling, targetBps + aimdStep)
            lastAimdIncreaseTime = now
            if (WellaRiaDebugLog.enabled) Log.i(TAG, "[DEBUG] [$pathId] AIMD increase: ${(targetBps/1e6).toInt()} Mbps " +
                "(ceiling=${(effectiveCeiling/1e6).toInt()})")
        }
    }

    private var lastAimdDecreaseTime: Long = 0
    private var lastAimdIncreaseTime: Long = 0
    private var lastRetransmitRefill: Long = System.nanoTime() / 1000L

    private var lastHealthUpdate: Long = 0

    @Synchronized
    fun updateHealthScore(rttUs: Long, loss: Double, bwBytesPerSec: Long, jitterUs: Int) {
        val now = System.nanoTime() / 1000L
        val emaAlpha = 0.33  // EMA decay factor for smoothing

        // Update smoothed metrics with EMA (decay 0.33)
        smoothedRtt = smoothedRtt * (1 - emaAlpha) + rttUs * emaAlpha
        smoothedLoss = smoothedLoss * (1 - emaAlpha) + loss * emaAlpha
        smoothedBandwidth = smoothedBandwidth * (1 - emaAlpha) + bwBytesPerSec * emaAlpha
        smoothedJitter = smoothedJitter * (1 - emaAlpha) + jitterUs * emaAlpha

        // Compute instantaneous health (0..1) from weighted components
        // Weights: RTT 30%, Loss 50%, Bandwidth 15%, Jitter 5%
        val rttHealth = minOf(1.0, 20_000.0 / maxOf(1.0, smoothedRtt)) // Penalize >20ms
        val lossHealth = exp(-smoothedLoss * 20.0) // Exponential decay: loss=0.1 → health=0.135
        val bandwidthHealth = minOf(1.0, smoothedBandwidth / 50_000_000.0) // Normalize to 5e7
        val jitterHealth = maxOf(0.0, 1.0 - smoothedJitter / 50_000.0) // Jitter <50ms is good

        // The weights sum to 1.0, so with non-negative inputs instantHealth stays within [0, 1].
        val instantHealth = 0.50 * lossHealth + 0.30 * rttHealth + 0.15 * bandwidthHealth + 0.05 * jitterHealth

        // Slow EMA for final healthScore: weight 0.67 on the previous score
        healthScore = healthScore * 0.67 + instantHealth * 0.33
        lastHealthUpdate = now
    }

    @Synchronized
    fun updateRtt(rttUs: Long) {
        // Non-positive samples are ignored.
        if (rttUs <= 0) return
        smoothedRtt = smoothedRtt * 0.8 + rttUs * 0.2

        // Peak RTT: rapid rise, slow decay (captures worst-case latency spike)
        if (rttUs > peakRtt) {
            // Example: a 50 ms peak and a 150 ms sample give 100 ms.
            peakRtt = peakRtt * 0.5 + rttUs * 0.5
        } else {
            peakRtt = peakRtt * 0.95 + rttUs * 0.05
        }

        // MinRTT EWMA (downwards quick, upwards slow)
        if (rttUs < minRtt) {
            // A new low is taken at once.
            minRtt = rttUs.toDouble()
        } else {
            // Otherwise minRtt drifts 0.5% per sample toward smoothedRtt, so the baseline can rise
            // after a route change.
            minRtt = minRtt * 0.995 + smoothedRtt * 0.005
        }
    }

    override fun toString(): String {
        return "PathPacing[$pathId: ${(targetBps/1e6).toInt()}Mbps, health=${"%.2f".format(healthScore)}, " +
               "loss=${"%.1f".format(lossRate*100)}%]"
    }
}
