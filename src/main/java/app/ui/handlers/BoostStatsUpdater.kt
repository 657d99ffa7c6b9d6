/*
 * Runs an endless loop that, once per second, reads raw, global and filter statistics from the
 * shared WellaRiaManager and writes rates, packet counts, sent megabytes, round-trip time and
 * transport mode into the activity's binding. Rates come from deltas against the previous tick's
 * counters, which are kept in local variables. Any exception inside a tick is swallowed and the
 * loop carries on. The loop has no exit condition; cancellation surfaces at the delay, which sits
 * outside the try.
 */
package app.ui.handlers

import android.os.SystemClock
import android.view.View
import app.continuation.ResumeHandle
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Polls bond stats once per second, renders them in the Booster UI, and switches the
 * stream to LIVE once the server reports uploaded packets.
 */
internal class BoostStatsUpdater(private val activity: StreamingActivity) : suspend (CoroutineScope) -> Unit {
    /** As StreamerInfoCollector launches it: in the activity's lifecycle scope. */
    constructor(activity: StreamingActivity, completion: ResumeHandle?) : this(activity)

    /**
     * Lets the class be launched as a suspend (CoroutineScope) -> Unit block; the scope argument
     * is not used.
     */
    override suspend fun invoke(launched: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        // Zero baselines together with lastStatsElapsedMs = 0 force durationSec to 0.0 on the
        // first tick, so no rate is derived from cumulative totals.
        var lastCellBytes = 0L
        var lastWifiBytes = 0L
        var lastServerReceivedPkts = 0L
        var lastStatsElapsedMs = 0L
        val bondManager = WellaRiaManager.getInstance()
        activity.binding.topPanel.visibility = View.VISIBLE
        while (true) {
            delay(1000)
            try {
                val stats = bondManager.getRawStats()
                val globalStats = bondManager.getGlobalBondStats()
                val filterStats = bondManager.getResponsibilityFilterStats()
                val cellPath = bondManager.cellularPath.value
                val nowElapsed = SystemClock.elapsedRealtime()
                // The guard also rejects a non-increasing clock. For example, ticks at 10,000 and
                // 11,020 ms give 1.02 s.
                val durationSec = if (lastStatsElapsedMs > 0 && nowElapsed > lastStatsElapsedMs)
                    (nowElapsed - lastStatsElapsedMs) / 1000.0 else 0.0

                val bytesCellUpload = stats.cellularBytesSent
                val bytesWifiDownload = globalStats.wifiBytesReceived

                // coerceAtLeast keeps a counter that dropped below its baseline from yielding a
                // negative rate. For example, 250,000 bytes over 1.0 s gives 2,000,000 bps.
                val cellBps = if (durationSec > 0)
                    (bytesCellUpload - lastCellBytes).coerceAtLeast(0L) * 8.0 / durationSec else 0.0
                var uploadBps = if (durationSec > 0)
                    (bytesWifiDownload - lastWifiBytes).coerceAtLeast(0L) * 8.0 / durationSec else 0.0

                // With little measured WiFi traffic, estimate throughput from the packets the
                // server received (1316 bytes each).
                val serverReceivedNow = filterStats?.packetsReceived ?: 0L
                // The estimate applies only below 8 kbps measured, and only if the server count
                // did not go backwards. For example, 100 packets in 1.0 s gives 1,052,800 bps; max
                // keeps the larger figure.
                if (uploadBps < 8000.0 && durationSec > 0 && serverReceivedNow >= lastServerReceivedPkts) {
                    val serverPktDelta = serverReceivedNow - lastServerReceivedPkts
                    val estimatedBps = serverPktDelta.coerceAtLeast(0L) * 1316.0 * 8.0 / durationSec
                    uploadBps = Math.max(uploadBps, estimatedBps)
                }

                // Baselines move only after a successful computation. After a failed tick, the
                // next delta and duration both span two intervals, so the rate stays consistent.
                lastStatsElapsedMs = nowElapsed
                lastCellBytes = bytesCellUpload
                lastWifiBytes = bytesWifiDownload
                lastServerReceivedPkts = serverReceivedNow

                val uploadMbps = uploadBps / 1_000_000.0
                activity.binding.captionText.text = String.format(Locale.US, "%.1f Mbps", uploadMbps)
                val videoMbps = Math.max(stats.currentBitrate, cellBps) / 1_000_000.0
                activity.binding.labelText.text = String.format(Locale.US, "%.1f Mbps", videoMbps)
                // These counts use default-locale grouping, unlike the Locale.US Mbps texts.
                activity.binding.hintText.text = String.format("%,d", filterStats?.packetsReceived ?: 0L)
                activity.binding.infoText.text = String.format("%,d", filterStats?.packetsUploaded ?: 0L)
                activity.binding.counterText.text = String.format(Locale.US, "%.2f MB", stats.cellularBytesSent / 1_000_000.0)

                // Prefer the native cellular RTT, then the path RTT, then the average send latency.
                val rttNative = stats.cellRttMs
                val rttFromPath = cellPath.rttMs.toDouble()
                val rttFromSendLatencyMs = stats.cellAvgSendLatencyMs
                val rttMs = when {
                    rttNative > 0.0 -> rttNative
                    rttFromPath > 0.0 -> rttFromPath
                    rttFromSendLatencyMs > 0.0 -> rttFromSendLatencyMs
                    else -> 0.0
                }
                activity.binding.subtitleText.text = if (rttMs > 0) "${rttMs.roundToInt()} ms" else "—"

                val mode = bondManager.getTransportMode()
                activity.binding.modeText.text = mode ?: "—"

                // Until the state is LIVE, this re-checks every tick; null filter stats count as
                // zero uploaded packets.
                if (activity.connectionState != StreamPhase.LIVE) {
                    val uploaded = filterStats?.packetsUploaded ?: 0L
                    if (uploaded > 0) {
                        activity.updateConnectionStatus(StreamPhase.LIVE)
                        activity.binding.levelPanel.visibility = View.VISIBLE
                        activity.binding.filterNameText.text = "BOOST"
                    }
                }
            } catch (e: Exception) {
                // Skip this tick's update.
            }
        }
    }
}
