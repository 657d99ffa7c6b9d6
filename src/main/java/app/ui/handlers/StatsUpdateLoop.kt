/*
 * Fills a StreamingActivity's bonding statistics panel: run launches four collectors in the given
 * scope, then loops once a second while the scope is active. Each pass fetches a WellaRiaStats
 * snapshot off the caller's thread and writes text, colors, tints and visibility into the
 * activity's binding. Bitrate, connection quality and bonding mode come from the WellaRiaManager
 * singleton, not from the injected manager.
 */
package app.ui.handlers

import androidx.core.content.ContextCompat
import com.evdavio.R
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsUpdateLoop(
    private val manager: WellaRiaManager,
    private val activity: StreamingActivity
) {
    /**
     * Suspends for the life of the scope, so code after this call in the same coroutine waits
     * until the loop ends.
     */
    suspend fun run(scope: CoroutineScope) {
        scope.launch(block = { WellaRiaStatusCollector(manager, activity).collect() })
        scope.launch(block = { BitrateCollector(manager, activity).collect() })
        scope.launch(block = { BoosterCollector(manager, activity).collect() })
        scope.launch(block = { GroupStatsObserver(manager, activity).collect() })
        var stats: WellaRiaManager.WellaRiaStats
        // Refresh the bonding stats panel once per second while the scope is active
        while (scope.isActive) {
            // The fetch runs on Dispatchers.Default, and withContext resumes on the caller's
            // dispatcher, so the view writes below stay on the thread that called run.
            val nonBlockingLambda: suspend CoroutineScope.() -> WellaRiaManager.WellaRiaStats =
                { q6.bridged(StatsFetchLambda(manager, null))(this) as WellaRiaManager.WellaRiaStats }
            stats = withContext(Dispatchers.Default, nonBlockingLambda)
            val binding = activity.binding
            val instance = WellaRiaManager.getInstance()
            // Integer division truncates: 2500 kbps shows as "2 Mbps", and anything under 1000
            // kbps shows as "0 Mbps".
            val kbps = instance.recommendedBitrateKbps.value.toInt()
            val mbps = kbps / 1000
            val mbpsFormat = "$mbps Mbps"
            binding.optionTwoText.setText(mbpsFormat)
            // Only the first channel of each type is used; when none exists, the label gets the
            // hint color.
            val wifi = stats.channels.firstOrNull { it.type == "wifi" }
            val cellular = stats.channels.firstOrNull { it.type == "cellular" }
            val wifiLabelColor = if (wifi?.isActive == true) ContextCompat.getColor(activity, R.color.text_primary) else ContextCompat.getColor(activity, R.color.text_hint)
            val coloredWifiText = StreamingActivity.formatPathLabel("WiFi", wifi, stats.wifiPacketPercent)
            binding.optionThreeText.setText(coloredWifiText)
            binding.optionThreeText.setTextColor(wifiLabelColor)
            val background = binding.optionThreeText.background
            if (background != null) {
                val healthScore = wifi?.healthScore ?: 0.0
                // The and with 0x26FFFFFF keeps the RGB bits and cuts an opaque color's alpha byte
                // from 0xFF to 0x26, so the tint is faint.
                val tintColor = if (wifi?.isActive == true) {
                    // Bands are checked from the top down, so 0.65 takes the 0.6 band; an active
                    // path scoring 0 or less falls to else, which reuses the 0.8 band's color.
                    when {
                        healthScore >= 0.8 -> android.graphics.Color.parseColor("#22c55e")
                        healthScore >= 0.6 -> android.graphics.Color.parseColor("#84cc16")
                        healthScore >= 0.4 -> android.graphics.Color.parseColor("#f59e0b")
                        healthScore > 0 -> android.graphics.Color.parseColor("#ef4444")
                        else -> android.graphics.Color.parseColor("#22c55e")
                    } and 0x26FFFFFF
                } else {
                    // A tint of 0 is fully transparent, so a missing or inactive WiFi path clears
                    // the highlight.
                    0
                }
                background.setTint(tintColor)
            }
            val colorAdaptive = if (cellular?.isActive == true) ContextCompat.getColor(activity, R.color.text_primary) else ContextCompat.getColor(activity, R.color.text_hint)
            val cellText = StreamingActivity.formatPathLabel("Cell", cellular, stats.cellularPacketPercent)
            binding.toolHintText.setText(cellText)
            binding.toolHintText.setTextColor(colorAdaptive)
            val qualityScore = instance.getConnectionQuality()
            val barFills = listOf(
                binding.popupDividerOne,
                binding.popupDividerTwo,
                binding.popupDividerThree,
                binding.popupDividerFour,
                binding.popupDividerFive
            )
            // toInt truncates: a quality of 0.65 fills 3 bars, in the color of the over-0.4 band.
            val filledBars = (qualityScore * 5).toInt()
            val qualityColor = when {
                qualityScore > 0.7 -> android.graphics.Color.parseColor("#22c55e")
                qualityScore > 0.4 -> android.graphics.Color.parseColor("#f59e0b")
                else -> android.graphics.Color.parseColor("#ef4444")
            }
            val inactiveBarColor = ContextCompat.getColor(activity, R.color.text_hint) and 0x4DFFFFFF
            barFills.forEachIndexed { index, bar ->
                val barColor = if (index < filledBars) qualityColor else inactiveBarColor
                (bar.background as? android.graphics.drawable.ColorDrawable)?.setColor(barColor)
                bar.setBackgroundColor(barColor)
            }
            val modeName = instance.bondingMode.displayName
            binding.toolLabelText.setText(modeName)
            // Counts under 1000 are shown raw. From 1000 up, the count is multiplied by 1400 and
            // divided by 1024 in integer math: 2000 gives 2734, which is shown as "2.7 MB".
            val arqDisplay = stats.arqBufferSize.let { sizePkt ->
                when {
                    sizePkt == 0 -> "0"
                    sizePkt < 1000 -> sizePkt.toString()
                    else -> {
                        val sizeKb = sizePkt * 1400 / 1024
                        if (sizeKb < 1000) "$sizeKb KB" else String.format("%.1f MB", sizeKb / 1024.0)
                    }
                }
            }
            binding.effectNameText.setText(arqDisplay)
            val wifiRtt = stats.wifiBufferbloatMs
            // %.0f rounds to whole milliseconds, so 12.6 shows as "13 ms"; a pending count of 3
            // appends " (3q)".
            val wifiRttDisplay = String.format("%.0f ms", wifiRtt)
            val wifiPending = if (stats.wifiPendingSends > 0) " (${stats.wifiPendingSends}q)" else ""
            binding.effectHintText.setText(wifiRttDisplay + wifiPending)
            val wifiColor = StreamingActivity.colorForLatency(wifiRtt)
            binding.effectHintText.setTextColor(wifiColor)
            val cellRtt = stats.cellBufferbloatMs
            val cellRttDisplay = String.format("%.0f ms", cellRtt)
            val cellPending = if (stats.cellPendingSends > 0) " (${stats.cellPendingSends}q)" else ""
            binding.effectValueText.setText(cellRttDisplay + cellPending)
            val cellColor = StreamingActivity.colorForLatency(cellRtt)
            binding.effectValueText.setTextColor(cellColor)
            val nacksValue = stats.nacksReceived
            binding.toolValueText.setText(nacksValue.toString())
            val nacksColor = if (nacksValue > 0) ContextCompat.getColor(activity, R.color.status_connecting) else ContextCompat.getColor(activity, R.color.text_primary)
            binding.toolValueText.setTextColor(nacksColor)
            val rtxSent = stats.packetsRetransmitted
            binding.toolStatusText.setText(rtxSent.toString())
            val rtxColor = if (rtxSent > 0) ContextCompat.getColor(activity, R.color.status_connected) else ContextCompat.getColor(activity, R.color.text_primary)
            binding.toolStatusText.setTextColor(rtxColor)
            val bpEvents = stats.backpressureEvents
            val poOverflows = stats.pacingQueueOverflows
            // The panel is shown only while either counter is nonzero, with a title such as "2/0".
            if (bpEvents > 0 || poOverflows > 0) {
                binding.toolPanel.visibility = android.view.View.VISIBLE
                binding.toolTitleText.setText("$bpEvents/$poOverflows")
            } else {
                binding.toolPanel.visibility = android.view.View.GONE
            }
            // The delay is a cancellation point, so cancelling the scope ends the loop here or
            // inside withContext.
            delay(1000)
        }
    }
}
