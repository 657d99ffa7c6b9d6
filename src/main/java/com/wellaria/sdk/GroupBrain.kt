/*
 * Turns periodic booster health reports and streamer link stats into per-phone traffic weights,
 * token ranges and an encoder bitrate target for a group of phones that share one stream. Each
 * report updates that phone's RTT, loss and capacity estimates. recomputeWeights then turns all
 * estimates into normalized weights and an ABR target, and generateResponsibilitySets turns the
 * weights into contiguous token ranges that listeners receive through the callbacks. Public
 * mutators are @Synchronized on the instance, so the per-phone state, the streamer stats and the
 * recompute timestamps are changed under one lock.
 */
package com.wellaria.sdk

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

class GroupBrain(private val streamerPhoneId: String) {

    // Called when a booster is dropped from the group (heartbeat timeout)
    var onBoosterDropped: ((String) -> Unit)? = null
    // Called with updated responsibility sets when weights change
    var onResponsibilityUpdate: ((Map<String, ResponsibilitySet>) -> Unit)? = null
    // Called when ABR target changes
    var onAbrTargetChange: ((Int) -> Unit)? = null

    // Current ABR target bitrate (kbps).
    @Volatile var abrTargetKbps: Int = 4000
        private set

    /**
     * Counts consecutive server feedback values below EMERGENCY_THRESHOLD of the target. It resets
     * to zero on any value at or above the threshold, and also after each halving.
     */
    private var emergencyLowCount = 0

    /**
     * Mutable per-phone record kept in phones. Its fields are written only inside the synchronized
     * report and recompute paths.
     */
    data class PhoneState(
        var info: BoosterInfo,
        var cellularRttUs: Double = 0.0,
        var cellularMinRttUs: Double = Double.MAX_VALUE,
        var cellularLossRate: Double = 0.0,
        var cellularCapacityKbps: Double = 0.0,
        var smoothedRttUs: Double = 0.0,
        var peakRttUs: Double = 0.0,
        var weight: Double = 0.0,
        var responsibilitySet: ResponsibilitySet? = null,
        var lastHeartbeatTime: Long = 0L,
        var lastHealthReportTime: Long = 0L,
        var joinedTime: Long = 0L,

        // Asymmetric recovery state
        // Phones start in recovering mode — leave it after 40 consecutive reports
        var isRecovering: Boolean = true,
        var consecutiveNormals: Int = 0,

        // Capacity measurement state
        var capacitySource: CapacitySource = CapacitySource.SEED,
        var observedThroughputKbps: Double = 0.0,
        var provenCeiling: Double? = null,       // ceiling estimated from lossy throughput
        var prevPacketsUploaded: Int = 0,
        var lastCeilingUpdateTime: Long = 0L,

        // Capacity change detection
        var capacityChangeDetections: Int = 0
    )

    /**
     * SEED is set on join, DEGRADED after a detected capacity drop, and MEASURED after a lossy
     * throughput sample. PROBE is not assigned by any code in this class.
     */
    enum class CapacitySource { SEED, PROBE, MEASURED, DEGRADED }

    private val phones = ConcurrentHashMap<String, PhoneState>()
    private var streamerCapacityKbps: Double = 0.0
    private var streamerRttUs: Double = 0.0
    private var streamerLossRate: Double = 0.0
    /**
     * Time of the last report-driven recompute (200 ms cadence). Streamer updates keep their own
     * 250 ms clock in the next field, so the two paths can both trigger a recompute close
     * together.
     */
    private var lastWeightComputeTime = 0L
    private var lastStreamerStatsRecomputeUs = 0L

    /**
     * Monotonic microseconds derived from nanoTime. All timestamps and thresholds in this class
     * are in microseconds, for example 30_000_000 = 30 s.
     */
    private fun currentTimeUs(): Long = System.nanoTime() / 1000

    @Synchronized
    fun addBooster(info: BoosterInfo) {
        val now = currentTimeUs()
        // Gives the phone a starting capacity before any throughput is measured. For example, an
        // "LTE" phone starts at 3000 kbps.
        val seedKbps = seedCapacity(info)
        phones[info.id] = PhoneState(info = info, joinedTime = now, lastHeartbeatTime = now, isRecovering = true,
            consecutiveNormals = 0, capacitySource = CapacitySource.SEED, cellularCapacityKbps = seedKbps.toDouble())
        // Join and leave recompute right away instead of waiting for the report cadence, so the
        // new member gets a token range at once.
        recomputeWeights()
        broadcastResponsibility()
    }

    private fun seedCapacity(info: BoosterInfo): Int = when (info.cellularTechnology) {
        "LTE-A"        -> 4000
        "LTE"          -> 3000
        "5G", "NR"     -> 8000
        "3G", "HSPA+"  -> 800
        else           -> 2000
    }

    @Synchronized
    fun removeBooster(id: String) {
        phones.remove(id)
        recomputeWeights()
        broadcastResponsibility()
    }

    @Synchronized
    fun handleHealthReport(report: BoosterHealthReport) {
        // Reports from ids that were never added, or that have already been dropped, are ignored.
        val state = phones[report.phoneId] ?: return
        val now = currentTimeUs()
        val cellRtt = report.cellularRttUs.toDouble()
        val cellLoss = report.cellularLossPermille / 1000.0
        val cellCap = report.cellularCapacityKbps.toDouble()

        state.cellularRttUs = cellRtt
        state.cellularLossRate = cellLoss
        // A reported capacity of zero or less keeps the previous estimate, so the seed survives
        // until real data arrives.
        if (report.cellularCapacityKbps > 0) state.cellularCapacityKbps = cellCap
        state.lastHeartbeatTime = now

        // Smoothed RTT: jump UP fast (50% blend), smooth DOWN slowly (5%).
        val alpha = if (cellRtt > state.smoothedRttUs) 0.5 else 0.05
        // The first report sets the value directly. After that, with 40 ms stored: an 80 ms report
        // uses alpha 0.5 and gives 60 ms, while a 20 ms report uses alpha 0.05 and gives 39 ms.
        state.smoothedRttUs = if (state.smoothedRttUs == 0.0) cellRtt
            else alpha * cellRtt + (1 - alpha) * state.smoothedRttUs

        // Min-RTT baseline: drops instantly, drifts back up at 0.1%/cycle
        if (cellRtt < state.cellularMinRttUs) {
            state.cellularMinRttUs = cellRtt
        } else {
            // While reports stay above the minimum, the baseline creeps toward the smoothed RTT by
            // 0.1% per report. A lasting route change therefore raises it slowly rather than
            // leaving it stuck at an old low.
            state.cellularMinRttUs = state.cellularMinRttUs * 0.999 + state.smoothedRttUs * 0.001
        }

        // Asymmetric peak-RTT: 5%-per-cycle decay keeps a previous spike's worth
        // of conservatism
        state.peakRttUs = maxOf(state.peakRttUs * 0.95, cellRtt)

        state.info = state.info.copy(
            state = BoosterState.ACTIVE,
            cellularRttMs = (cellRtt / 1000).toInt(),
            cellularLossPermille = report.cellularLossPermille,
            batteryPercent = report.batteryPercent
        )

        // Asymmetric recovery: keep in recovering until 40 consecutive reports
        if (state.isRecovering) {
            state.consecutiveNormals++
            if (state.consecutiveNormals >= 40) {
                state.isRecovering = false
            }
        }

        // Order matters here. The throughput update reads lastHealthReportTime before the line
        // further down overwrites it, so dt is the gap since the previous report. The change
        // detector then sees the just-updated minimum RTT.
        updateCapacityFromThroughput(report, state)
        detectCapacityChange(state, cellRtt, cellLoss)

        // Persist capacity back to BoosterInfo so getGroupStats() reflects it
        state.info = state.info.copy(
            uplinkCapacityKbps = state.cellularCapacityKbps.toInt().coerceAtLeast(0)
        )

        // Set after the capacity update, so the next report's dt spans exactly one report
        // interval.
        state.lastHealthReportTime = now

        // Capacity changes from reports are folded into weights at most every 200 ms, whatever the
        // report rate.
        if (now - lastWeightComputeTime >= 200_000) {
            recomputeWeights()
            lastWeightComputeTime = now
        }
    }

    @Synchronized
    fun updateStreamerHealth(streamerCapacityKbps: Double, streamerRttUs: Double, streamerLossRate: Double) {
        this.streamerCapacityKbps = streamerCapacityKbps
        this.streamerRttUs = streamerRttUs
        this.streamerLossRate = streamerLossRate
        // Recompute drives ABR target; limited to a 250ms cadence
        val now = currentTimeUs()
        if (now - lastStreamerStatsRecomputeUs >= 250_000) {
            lastStreamerStatsRecomputeUs = now
            recomputeWeights()
        }
    }

    // Halves the ABR target after several consecutive reports far below it
    @Synchronized
    fun handleServerFeedback(newTargetKbps: Int) {
        // With a target of 4000 kbps, feedback below 1600 kbps on three calls in a row halves the
        // target to 2000. The target never goes below 500.
        if (newTargetKbps < abrTargetKbps * EMERGENCY_THRESHOLD) {
            if (++emergencyLowCount >= EMERGENCY_TICKS_REQUIRED) {
                abrTargetKbps = maxOf(500, abrTargetKbps / 2)
                emergencyLowCount = 0
                onAbrTargetChange?.invoke(abrTargetKbps)
            }
        } else {
            emergencyLowCount = 0
        }
    }

    /**
     * This call is not synchronized. It only refreshes the timestamp that checkForDropouts
     * compares against.
     */
    fun handleHeartbeatAck(phoneId: String) {
        phones[phoneId]?.lastHeartbeatTime = currentTimeUs()
    }

    @Synchronized
    fun checkForDropouts() {
        val now = currentTimeUs()
        // A phone is dropped when neither a health report nor a heartbeat ack has refreshed its
        // timestamp for more than 30 s.
        val dropped = phones.filter { now - it.value.lastHeartbeatTime > 30_000_000 }.keys.toList()
        dropped.forEach { phones.remove(it) }
        if (dropped.isNotEmpty()) {
            recomputeWeights()
            broadcastResponsibility()
            // Listeners are told about drops only after weights and ranges have been recomputed
            // without those phones.
            dropped.forEach { onBoosterDropped?.invoke(it) }
        }
    }

    @Synchronized
    fun getGroupStats(): GroupStats {
        val boosters = phones.values.map { it.info }
        // The sum covers every phone in the map, whatever its state, and uses raw capacity without
        // the loss adjustment that the ABR target applies.
        val totalCapacity = (streamerCapacityKbps + phones.values.sumOf { it.cellularCapacityKbps }).toInt()
        return GroupStats(
            totalCapacity,
            streamerCapacityKbps.toInt(),
            phones.size,
            boosters,
            totalCapacity,
            abrTargetKbps
        )
    }

    val activeBoosterCount: Int get() = phones.size

    /**
     * Re-sends the sets stored on each phone. After add or remove, recomputeWeights has usually
     * already invoked onResponsibilityUpdate, so listeners may receive the same sets twice. Phones
     * whose set is null are omitted.
     */
    private fun broadcastResponsibility() {
        val sets = mutableMapOf<String, ResponsibilitySet>()
        phones.forEach { (id, state) ->
            state.responsibilitySet?.let { sets[id] = it }
        }
        if (sets.isNotEmpty()) {
            onResponsibilityUpdate?.invoke(sets)
        }
    }

    // =============================================================================
    // Capacity measurement
    // =============================================================================

    private fun detectCapacityChange(state: PhoneState, cellRtt: Double, cellLoss: Double) {
        // The ratio compares the current report with the baseline. With a 20 ms minimum, any
        // report above 60 ms counts as a spike, as does loss above 10%.
        val rttRatio = if (state.cellularMinRttUs > 0.0) cellRtt / state.cellularMinRttUs else 1.0
        val rttSpiking = rttRatio > 3.0
        val lossSpiking = cellLoss > 0.10

        if (rttSpiking || lossSpiking) {
            state.capacityChangeDetections++
            if (state.capacityChangeDetections >= 3) {
                state.capacityChangeDetections = 0
                state.isRecovering = true
                state.consecutiveNormals = 0
                state.capacitySource = CapacitySource.DEGRADED
                // Three spiking reports in a row halve the capacity estimate and put the phone
                // back into recovery. Its weight is capped again until 40 more reports arrive.
                state.cellularCapacityKbps = state.cellularCapacityKbps * 0.5
            }
        } else {
            state.capacityChangeDetections = 0
        }
    }

    private fun updateCapacityFromThroughput(report: BoosterHealthReport, state: PhoneState) {
        val now = currentTimeUs()
        val dt = (now - state.lastHealthReportTime) / 1_000_000.0 // seconds

        // Skip first report (no previous baseline) and reports without elapsed time
        if (dt <= 0 || state.prevPacketsUploaded == 0) {
            state.prevPacketsUploaded = report.packetsUploaded
            return
        }

        // The first report with a nonzero packet counter only stores the baseline. A counter that
        // stays at zero keeps skipping, and a counter that falls or stalls just resets the
        // baseline.
        val packetsDelta = report.packetsUploaded - state.prevPacketsUploaded
        if (packetsDelta <= 0) {
            state.prevPacketsUploaded = report.packetsUploaded
            return
        }

        // Each packet is counted as 1200 bytes. For example, 100 packets in 0.5 s gives 100 × 1200
        // × 8 / 0.5 / 1000 = 1920 kbps.
        val throughputKbps = (packetsDelta * 1200.0 * 8.0) / dt / 1000.0
        // Faster EMA convergence during recovery phase
        val alpha = if (state.isRecovering) 0.3 else 0.1
        state.observedThroughputKbps = if (state.observedThroughputKbps == 0.0) throughputKbps
            else alpha * throughputKbps + (1 - alpha) * state.observedThroughputKbps

        val lossRate = report.cellularLossPermille / 1000.0

        if (lossRate < 0.02) {
            // Clean path: throughput reflects actual link capacity
            state.cellularCapacityKbps = maxOf(state.cellularCapacityKbps, throughputKbps * 1.2)
        } else {
            // Lossy link: estimate ceiling accounting for retransmit overhead
            val estimated = throughputKbps / (1.0 - lossRate).coerceAtLeast(0.1)
            // Conservative estimate below the ceiling
            state.cellularCapacityKbps = estimated * 0.85
            // On a clean link (loss below 2%) the estimate only ever rises, to at least 1.2 ×
            // throughput; 1920 kbps raises it to at least 2304. On a lossy link it is replaced
            // outright: at 5% loss, 1920 / 0.95 ≈ 2021 becomes the ceiling and 0.85 × 2021 ≈ 1718
            // the capacity.
            state.provenCeiling = estimated
            state.capacitySource = CapacitySource.MEASURED
        }

        // Proven ceiling exploration: +3% every 30s.
        // Paused during recovery so the ceiling does not drift before the link is stable.
        if (!state.isRecovering) {
            state.provenCeiling?.let { ceiling ->
                if (now - state.lastCeilingUpdateTime > 30_000_000L) {
                    // Only provenCeiling grows here. cellularCapacityKbps is not changed by this
                    // step.
                    state.provenCeiling = ceiling * 1.03
                    state.lastCeilingUpdateTime = now
                }
            }
        }

        state.prevPacketsUploaded = report.packetsUploaded
    }

    // =============================================================================
    // Dynamic weight recomputation and responsibility generation
    // =============================================================================

    private fun recomputeWeights() {
        data class WeightEntry(val id: String?, val rawWeight: Double, val isRecovering: Boolean)

        val allEntries = mutableListOf<WeightEntry>()

        // Streamer entry
        val streamerEffectiveRtt = maxOf(streamerRttUs, 1000.0)
        // Weight is capacity divided by RTT in milliseconds. For example, 4000 kbps at 40 ms gives
        // 100, and 3000 kbps at 60 ms gives 50. RTT is floored at 1 ms to avoid dividing by zero.
        val streamerCapacityPps = streamerCapacityKbps / (streamerEffectiveRtt / 1000.0)
        val streamerQualityFactor = (1.0 - streamerLossRate).coerceAtLeast(0.1)
        allEntries.add(WeightEntry(
            id = null,
            rawWeight = streamerCapacityPps * streamerQualityFactor,
            isRecovering = false
        ))

        // Booster entries
        phones.forEach { (_, state) ->
            if (state.info.state == BoosterState.DISCONNECTED) return@forEach
            /**
             * The larger of peak and smoothed RTT is used, so a recent spike keeps lowering the
             * weight until the peak decays.
             */
            val rttUs = maxOf(state.peakRttUs, maxOf(state.smoothedRttUs, 1000.0))
            val capacityPps = state.cellularCapacityKbps / (rttUs / 1000.0)
            // Penalize weight by measured cellular loss rate
            val qualityFactor = (1.0 - state.cellularLossRate).coerceAtLeast(0.1)
            allEntries.add(WeightEntry(
                id = state.info.id,
                rawWeight = capacityPps * qualityFactor,
                isRecovering = state.isRecovering
            ))
        }

        // Normalize, cap recovering boosters, re-normalize
        val total = allEntries.sumOf { it.rawWeight }
        // When every raw weight is zero, nothing is updated, including the ABR target and the
        // ranges.
        if (total <= 0) return
        val normalized = LinkedHashMap<String?, Double>()
        allEntries.forEach { entry ->
            var w = entry.rawWeight / total
            if (entry.isRecovering) {
                // From the example above, the shares are 0.667 for the streamer and 0.333 for the
                // booster. A recovering booster is capped at 0.10, and renormalizing over 0.767
                // gives about 0.87 and 0.13.
                w = minOf(w, MAX_BOOSTER_RECOVERING_WEIGHT)
            }
            normalized[entry.id] = w
        }
        val normalizedTotal = normalized.values.sum()
        if (normalizedTotal > 0) {
            for (id in normalized.keys) {
                normalized[id] = normalized[id]!! / normalizedTotal
            }
        }

        // Update per-phone weights for UI display
        phones.forEach { (id, state) ->
            state.weight = normalized[id] ?: 0.0
            // Phones skipped above, such as DISCONNECTED ones, get weight 0 here.
            state.info = state.info.copy(assignedTrafficPercent = state.weight * 100)
        }

        // Update ABR target — streamer capacity plus quality-adjusted booster capacities maps to encoder bitrate.
        val totalEstimatedKbps = streamerCapacityKbps +
            phones.values.sumOf { it.cellularCapacityKbps * maxOf(1.0 - it.cellularLossRate, 0.1) }
        // For example, a 4000 kbps streamer plus a 3000 kbps booster at 2% loss gives 4000 + 2940
        // = 6940 kbps. Divided by 1.5, that is a target of 4626, with a floor of 500.
        val newBitrateKbps = maxOf(500, (totalEstimatedKbps / ABR_HEADROOM).toInt())
        if (newBitrateKbps != abrTargetKbps) {
            abrTargetKbps = newBitrateKbps
            onAbrTargetChange?.invoke(abrTargetKbps)
        }

        // The null key is the streamer's share. It is always present once total is positive.
        generateResponsibilitySets(normalized[null] ?: 1.0)
    }

    private fun generateResponsibilitySets(streamerWeight: Double) {
        val sets = mutableMapOf<String, ResponsibilitySet>()
        // Streamer keeps the tokens below the first booster's range
        var currentStart = maxOf((streamerWeight * WEIGHT_MODULUS).roundToInt(), 1)

        // Baseline assignments
        val sortedBoosters = phones.entries.sortedBy { it.key.lowercase() }
        // Sorting by lowercase id makes the range order the same on every recompute, whatever
        // order the map iterates in.
        sortedBoosters.forEachIndexed { index, mapEntry ->
            val id = mapEntry.key
            val state = mapEntry.value
            // The last booster in sorted order takes whatever is left up to WEIGHT_MODULUS, which
            // absorbs rounding. A booster reached after the range is used up has no set this
            // round.
            val boosterTokens = if (index == sortedBoosters.size - 1) {
                // Continuing the example, the streamer's 0.87 rounds to 87, so the only booster
                // takes 100 − 87 = 13 tokens, which is the range 87..99. currentStart is at least
                // 1, so the streamer always keeps token 0.
                WEIGHT_MODULUS - currentStart
            } else {
                (state.weight * WEIGHT_MODULUS).roundToInt()
            }
            // A booster that is not last and whose weight rounds to zero tokens, or that comes
            // after the range is used up, has its stored set cleared.
            if (boosterTokens > 0 && currentStart < WEIGHT_MODULUS) {
                val end = minOf(currentStart + boosterTokens - 1, WEIGHT_MODULUS - 1)
                val hasRelay = true
                val redundancy = 0L
                sets[id] = ResponsibilitySet(WEIGHT_MODULUS, currentStart, end, hasRelay, redundancy)
                state.responsibilitySet = sets[id]
                currentStart = end + 1
            } else {
                state.responsibilitySet = null
            }
        }

        if (sets.isNotEmpty()) {
            onResponsibilityUpdate?.invoke(sets)
        }
    }

    companion object {
        // ABR headroom — requested encode bitrate is estimated capacity / this value, so the
        // encoder sits below the estimated capacity.
        const val ABR_HEADROOM = 1.5
        /**
         * The feedback level counts as an emergency when it is under 40% of the current target.
         */
        const val EMERGENCY_THRESHOLD = 0.4
        const val EMERGENCY_TICKS_REQUIRED = 3
        const val HEALTH_REPORT_INTERVAL_MS = 500
        const val HEARTBEAT_INTERVAL_MS = 200
        const val HEARTBEAT_TIMEOUT_MS = 30000
        const val MAX_BOOSTER_RECOVERING_WEIGHT = 0.10 // 10%
        const val RAMP_UP_DURATION_MS = 2000
        const val WEIGHT_MODULUS = 100
    }
}
