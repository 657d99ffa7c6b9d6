package com.wellaria.sdk

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max

/**
 * Health stats for a single socket.
 *
 * Thread-safe: Can be read from any thread while being updated from another.
 */
class SocketHealth {

    @Volatile
    var avgSendLatencyUs: Long = 0
        private set

    @Volatile
    var jitterUs: Long = 0
        private set

    @Volatile
    var lastActivityTimeUs: Long = 0
        private set

    @Volatile
    var maxPendingSends: Int = 0
        private set

    // Smoothed RTT, updated by updateRtt.
    @Volatile
    var rttUs: Long = 0
        private set

    // Minimum RTT observed - used as the "floor" for network distance comparisons.
    // Decays upward slowly to account for route changes.
    @Volatile
    var minRttUs: Long = Long.MAX_VALUE
        private set

    // Counters updated atomically.
    private val _pendingSends = AtomicInteger(0)
    private val _totalSends = AtomicLong(0)
    private val _sendErrors = AtomicLong(0)
    private val _consecutiveErrors = AtomicInteger(0)

    /**
     * Get the number of consecutive send errors.
     * Used to track socket health degradation.
     */
    fun getConsecutiveErrors(): Int = _consecutiveErrors.get()

    /**
     * Calculate expected send completion time in microseconds.
     * Higher = longer expected delay = worse socket.
     *
     * Note: This is only valid for comparison at the same time T.
     *
     * Priority:
     * 1. Network RTT (primary factor for latency)
     * 2. Jitter (unpredictable delays)
     * 3. Pending sends (congestion)
     */
    val expectedDeliveryUs: Long
        get() {
            // Use network RTT if available, otherwise fall back to raw RTT
            val effectiveRtt = if (networkRttUs > 0) networkRttUs else rttUs
            // Each pending send adds 1 ms. For example, rtt 20000 µs, jitter 3000 µs and 2 pending
            // sends give 25000 µs.
            val congestionDelay = max(0, pendingSends) * 1_000L
            return effectiveRtt + jitterUs + congestionDelay
        }

    /**
     * Calculate socket health score (0.0 to 1.0, higher = better).
     *
     * Components:
     * - RTT ratio (min_rtt / current_rtt): 50% weight - best connection has highest score
     * - Load factor (based on pending sends): 30% weight
     * - Error rate: 20% weight
     *
     * Returns 0.0 if socket is marked unhealthy.
     */
    val healthScore: Double
        get() {
            // Unhealthy sockets get 0.0
            if (!isHealthy) return 0.0

            // This uses the same RTT choice as expectedDeliveryUs, so the score and the delivery
            // estimate rank sockets on one RTT.
            val effectiveRtt = if (networkRttUs > 0) networkRttUs else rttUs

            // RTT ratio: 1.0 for min RTT socket, lower for others.
            val rttScore = if (minRttUs > 0 && minRttUs != Long.MAX_VALUE && effectiveRtt > 0) {
                // For example, minRtt 20000 µs against an effective RTT of 40000 µs scores 0.5.
                minRttUs.toDouble() / effectiveRtt
            } else {
                1.0 // No baseline yet or no RTT - treat equally
            }

            // Load factor: 1.0 when no pending sends, decreases as congestion increases
            val loadFactor = max(0.0, 1.0 - (pendingSends.toDouble() / 100.0))

            // Error score: 1.0 if no errors, decreases with error rate
            val total = totalSends
            // With no sends yet, the rate is 0 rather than a division by zero. Sends are counted
            // when they start, so in-flight sends also dilute the rate. For example, 5 errors over
            // 100 sends gives an errorScore of 0.95.
            val errorRate = if (total > 0) {
                sendErrors.toDouble() / total
            } else {
                0.0
            }
            val errorScore = 1.0 - errorRate

            // Weighted combination (RTT ratio is primary, then load, then errors)
            return rttScore * 0.5 + loadFactor * 0.3 + errorScore * 0.2
        }

    @Volatile
    private var isHealthy = true

    /**
     * Check if this socket is healthy.
     * Unhealthy sockets have 0 health score.
     */
    fun isHealthy(): Boolean = isHealthy

    /**
     * Mark socket as healthy.
     */
    fun markHealthy() {
        isHealthy = true
    }

    /**
     * Mark socket as unhealthy (will get health score of 0.0).
     */
    fun markUnhealthy() {
        isHealthy = false
    }
    /**
     * Estimated network RTT (RTT accounting for measured send latency).
     *
     * The measured RTT includes our local send latency. To estimate the pure network
     * portion: network_rtt = (rtt - avg_send_latency) if we have send latency data,
     * otherwise use the raw RTT as an approximation.
     */
    val networkRttUs: Long
        get() {
            // Zero means no ping has been measured yet. Callers then fall back to rttUs, which is
            // also 0.
            if (rttUs == 0L) return 0L
            // Baseline floor: minimum RTT if one was observed, else the current RTT
            val floor = if (minRttUs != Long.MAX_VALUE) minRttUs else rttUs
            // If we have send latency, subtract it to get pure network RTT.
            // Otherwise, use raw RTT as conservative estimate (we might be overestimating by our send buffer latency).
            return if (avgSendLatencyUs > 0 && rttUs > avgSendLatencyUs) {
                // Network RTT should never be below our baseline
                max(floor, rttUs - avgSendLatencyUs)
            } else {
                // No send latency data - use raw RTT.
                // This overestimates by our local send time but preserves relative ordering.
                rttUs
            }
        }

    val pendingSends: Int get() = _pendingSends.get()

    val sendErrors: Long get() = _sendErrors.get()

    val totalSends: Long get() = _totalSends.get()

    /**
     * Called when a send operation is completed.
     *
     * @param latencyUs The measured latency in microseconds
     * @param success True if the send completed without error
     */
    fun onSendComplete(latencyUs: Long, success: Boolean) {
        // The counter is decremented before the clamp, so a completion without a matching start
        // briefly reads -1.
        val pending = _pendingSends.decrementAndGet()
        if (pending < 0) _pendingSends.set(0) // Safety clamp

        // Update average latency with EWMA
        avgSendLatencyUs = if (avgSendLatencyUs == 0L) {
            // The first sample seeds the average, because 0 doubles as "no data". For example, avg
            // 800 and new 1600 give (5600 + 1600) / 8 = 900.
            latencyUs
        } else {
            // EWMA with alpha = 0.125 (1/8)
            (avgSendLatencyUs * 7 + latencyUs) / 8
        }

        // A single success clears the error streak and re-marks the socket healthy, even one set
        // unhealthy by markUnhealthy.
        if (success) {
            // Reset consecutive errors on successful send
            _consecutiveErrors.set(0)
            // Mark socket as healthy if it was previously unhealthy
            if (!isHealthy) {
                isHealthy = true
            }
        } else {
            _sendErrors.incrementAndGet()
            // Track consecutive errors
            val errorCount = _consecutiveErrors.incrementAndGet()
            // Only an unbroken run of 5 failures marks the socket unhealthy. Scattered failures
            // lower errorScore instead.
            if (errorCount >= UNHEALTHY_THRESHOLD) {
                markUnhealthy()
            }
        }

        // The value comes from the monotonic nanoTime clock, so it is meaningful only as a
        // difference, not as a wall-clock time.
        lastActivityTimeUs = System.nanoTime() / 1_000
    }

    /**
     * Called when a send operation starts.
     */
    fun onSendStart() {
        val pending = _pendingSends.incrementAndGet()
        _totalSends.incrementAndGet()

        // Track max pending (note: this is a race but good enough for stats)
        if (pending > maxPendingSends) {
            maxPendingSends = pending
        }
    }

    /**
     * Reset all statistics.
     */
    fun reset() {
        // These fields are cleared one at a time, so a concurrent reader may see a mix of old and
        // reset values.
        rttUs = 0
        jitterUs = 0
        minRttUs = Long.MAX_VALUE
        _pendingSends.set(0)
        maxPendingSends = 0
        _totalSends.set(0)
        _sendErrors.set(0)
        _consecutiveErrors.set(0)
        avgSendLatencyUs = 0
        lastActivityTimeUs = 0
        isHealthy = true
    }

    override fun toString(): String {
        // RTT and jitter are shown truncated to whole milliseconds.
        return "SocketHealth(rtt=${rttUs/1000}ms, jitter=${jitterUs/1000}ms, " +
                "pending=$pendingSends, health=${"%.2f".format(healthScore)}, " +
                "errors=$sendErrors)"
    }

    /**
     * Update RTT from ping response using exponential weighted moving average.
     */
    fun updateRtt(newRttUs: Long) {
        // Zero is the "no sample" sentinel. For example, rtt 10000 and a new sample of 18000 give
        // delta 8000, smoothed rtt 11000 and jitter 8000.
        if (rttUs == 0L) {
            // First measurement
            rttUs = newRttUs
            minRttUs = newRttUs
        } else {
            // Calculate jitter (delta in RTT)
            val delta = newRttUs - rttUs
            // Update smoothed RTT with EWMA (alpha = 0.125)
            rttUs = rttUs + delta / 8
            // Calculate jitter as absolute delta
            jitterUs = abs(delta)

            // Update minimum RTT baseline:
            // - Immediately decrease if we see a new minimum (best case improves)
            // - Slowly increase toward current RTT (adapts to route changes)
            if (newRttUs < minRttUs) {
                // This compares against the raw sample, while the upward decay uses the smoothed
                // rtt. For example, min 10000 and rtt 30000 raise min by 20 µs. Integer division
                // leaves gaps under 1000 µs unmoved.
                minRttUs = newRttUs
            } else if (minRttUs > 0 && rttUs > minRttUs) {
                // Decay upward slowly - minRtt moves 0.1% toward current rtt per measurement.
                // This prevents a network route change from permanently skewing our baseline.
                minRttUs += (rttUs - minRttUs) / 1000
            }
        }
        lastActivityTimeUs = System.nanoTime() / 1_000
    }

    companion object {
        // Number of consecutive errors before marking socket unhealthy
        const val UNHEALTHY_THRESHOLD = 5
    }
}
