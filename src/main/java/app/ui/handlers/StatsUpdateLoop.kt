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
     * Launches four collectors as children of the caller's scope, then refreshes the stats panel
     * every second until that scope stops being active.
     */
    suspend fun run(scope: CoroutineScope) {
        scope.launch(block = { WellaRiaStatusCollector(manager, activity).collect() })
        scope.launch(block = { BitrateCollector(manager, activity).collect() })
        scope.launch(block = { BoosterCollector(manager, activity).collect() })
        scope.launch(block = { GroupStatsCollector2(manager, activity).collect() })
        var stats: WellaRiaManager.WellaRiaStats
        // Refresh the bonding stats panel once per second while the scope is active
        while (scope.isActive) {
            val nonBlockingLambdaCaptor: suspend CoroutineScope.() -> WellaRiaManager.WellaRiaStats =
                { q6.bridged(StatsFetchLambda(manager, null))(this) as WellaRiaManager.WellaRiaStats }
            // The fetch runs on Dispatchers.Default. Every view update below runs back on the
            // caller's dispatcher.
            stats = withContext(Dispatchers.Default, nonBlockingLambdaCaptor)
            val bindingCaptor = activity.binding
            val instanceCaptor = WellaRiaManager.getInstance()
            val valueCaptor = instanceCaptor.recommendedBitrateKbps.value.toInt()
            val kbpsCaptor = valueCaptor.toInt()
            // Integer division truncates. 2500 kbps shows as "2 Mbps", and anything under 1000
            // kbps shows as "0 Mbps".
            val mbpsCaptor = kbpsCaptor / 1000
            val mbpsFormatCaptor = "$mbpsCaptor Mbps"
            bindingCaptor.optionTwoText.setText(mbpsFormatCaptor)
            // Only the first channel of each type is used. A missing channel gives null, which is
            // shown in the hint color as inactive.
            val wifiCaptor = stats.channels.firstOrNull { it.type == "wifi" }
            val cellularCaptor = stats.channels.firstOrNull { it.type == "cellular" }
            val wifiLabelColorCaptor = if (wifiCaptor?.isActive == true) ContextCompat.getColor(activity, R.color.text_primary) else ContextCompat.getColor(activity, R.color.text_hint)
            val coloredWifiTextCaptor = StreamingActivity.formatPathLabel("WiFi", wifiCaptor, stats.wifiPacketPercent)
            bindingCaptor.optionThreeText.setText(coloredWifiTextCaptor)
            bindingCaptor.optionThreeText.setTextColor(wifiLabelColorCaptor)
            val backgroundCaptor = bindingCaptor.optionThreeText.background
            if (backgroundCaptor != null) {
                // A missing WiFi channel counts as health 0.0. An inactive channel gets tint 0,
                // which is fully transparent.
                val healthScoreCaptor = wifiCaptor?.healthScore ?: 0.0
                val tintColorCaptor = if (wifiCaptor?.isActive == true) {
                    when {
                        healthScoreCaptor >= 0.8 -> android.graphics.Color.parseColor("#22c55e")
                        healthScoreCaptor >= 0.6 -> android.graphics.Color.parseColor("#84cc16")
                        healthScoreCaptor >= 0.4 -> android.graphics.Color.parseColor("#f59e0b")
                        healthScoreCaptor > 0 -> android.graphics.Color.parseColor("#ef4444")
                        else -> android.graphics.Color.parseColor("#22c55e")
                    } and 0x26FFFFFF
                } else {
                    0
                }
                backgroundCaptor.setTint(tintColorCaptor)
            }
            val colorAdaptiveCaptor = if (cellularCaptor?.isActive == true) ContextCompat.getColor(activity, R.color.text_primary) else ContextCompat.getColor(activity, R.color.text_hint)
            val cellTextCaptor = StreamingActivity.formatPathLabel("Cell", cellularCaptor, stats.cellularPacketPercent)
            bindingCaptor.toolHintText.setText(cellTextCaptor)
            bindingCaptor.toolHintText.setTextColor(colorAdaptiveCaptor)
            val qualityScoreCaptor = instanceCaptor.getConnectionQuality()
            val barFillsCaptor = listOf(
                bindingCaptor.popupDividerOne,
                bindingCaptor.popupDividerTwo,
                bindingCaptor.popupDividerThree,
                bindingCaptor.popupDividerFour,
                bindingCaptor.popupDividerFive
            )
            // Truncates to whole bars. 0.75 gives 3 bars and 1.0 gives all 5. Any score of 1.0 or
            // above fills every bar, and scores below 0.2 fill none.
            val filledBarsCaptor = (qualityScoreCaptor * 5).toInt()
            val qualityColorCaptor = when {
                qualityScoreCaptor > 0.7 -> android.graphics.Color.parseColor("#22c55e")
                qualityScoreCaptor > 0.4 -> android.graphics.Color.parseColor("#f59e0b")
                else -> android.graphics.Color.parseColor("#ef4444")
            }
            // Unfilled bars use the hint color at alpha 0x4D, about 30% opacity.
            val inactiveBarColorCaptor = ContextCompat.getColor(activity, R.color.text_hint) and 0x4DFFFFFF
            barFillsCaptor.forEachIndexed { indexCaptor, barCaptor ->
                val barColorCaptor = if (indexCaptor < filledBarsCaptor) qualityColorCaptor else inactiveBarColorCaptor
                (barCaptor.background as? android.graphics.drawable.ColorDrawable)?.setColor(barColorCaptor)
                barCaptor.setBackgroundColor(barColorCaptor)
            }
            val modeNameCaptor = instanceCaptor.bondingMode.displayName
            bindingCaptor.toolLabelText.setText(modeNameCaptor)
            val arqDisplayCaptor = stats.arqBufferSize.let { sizePktCaptor ->
                when {
                    // Counts under 1000 are shown as a bare packet count. From 1000 up, the count
                    // is converted to size at 1400 bytes per packet. For example, 1000 packets
                    // gives 1367 KB, shown as "1.3 MB".
                    sizePktCaptor == 0 -> "0"
                    sizePktCaptor < 1000 -> sizePktCaptor.toString()
                    else -> {
                        val sizeKbCaptor = sizePktCaptor * 1400 / 1024
                        if (sizeKbCaptor < 1000) "$sizeKbCaptor KB" else String.format("%.1f MB", sizeKbCaptor / 1024.0)
                    }
                }
            }
            bindingCaptor.effectNameText.setText(arqDisplayCaptor)
            val wifiRttCaptor = stats.wifiBufferbloatMs
            // "%.0f" rounds to whole milliseconds. String.format uses the default locale. A
            // nonzero pending count is appended as, for example, " (3q)".
            val wifiRttDisplayCaptor = String.format("%.0f ms", wifiRttCaptor)
            val wifiPendingCaptor = if (stats.wifiPendingSends > 0) " (${stats.wifiPendingSends}q)" else ""
            bindingCaptor.effectHintText.setText(wifiRttDisplayCaptor + wifiPendingCaptor)
            val wifiColorCaptor = StreamingActivity.colorForLatency(wifiRttCaptor)
            bindingCaptor.effectHintText.setTextColor(wifiColorCaptor)
            val cellRttCaptor = stats.cellBufferbloatMs
            val cellRttDisplayCaptor = String.format("%.0f ms", cellRttCaptor)
            val cellPendingCaptor = if (stats.cellPendingSends > 0) " (${stats.cellPendingSends}q)" else ""
            bindingCaptor.effectValueText.setText(cellRttDisplayCaptor + cellPendingCaptor)
            val cellColorCaptor = StreamingActivity.colorForLatency(cellRttCaptor)
            bindingCaptor.effectValueText.setTextColor(cellColorCaptor)
            val nacksValueCaptor = stats.nacksReceived
            bindingCaptor.toolValueText.setText(nacksValueCaptor.toString())
            // A NACK count above zero switches to the status_connecting color. A retransmit count
            // above zero switches to status_connected.
            val nacksColorCaptor = if (nacksValueCaptor > 0) ContextCompat.getColor(activity, R.color.status_connecting) else ContextCompat.getColor(activity, R.color.text_primary)
            bindingCaptor.toolValueText.setTextColor(nacksColorCaptor)
            val rtxSentCaptor = stats.packetsRetransmitted
            bindingCaptor.toolStatusText.setText(rtxSentCaptor.toString())
            val rtxColorCaptor = if (rtxSentCaptor > 0) ContextCompat.getColor(activity, R.color.status_connected) else ContextCompat.getColor(activity, R.color.text_primary)
            bindingCaptor.toolStatusText.setTextColor(rtxColorCaptor)
            val bpEventsCaptor = stats.backpressureEvents
            val poOverflowsCaptor = stats.pacingQueueOverflows
            // The panel is hidden entirely while both counters are zero. Otherwise it shows
            // "events/overflows", for example "3/0".
            if (bpEventsCaptor > 0 || poOverflowsCaptor > 0) {
                bindingCaptor.toolPanel.visibility = android.view.View.VISIBLE
                bindingCaptor.toolTitleText.setText("$bpEventsCaptor/$poOverflowsCaptor")
            } else {
                bindingCaptor.toolPanel.visibility = android.view.View.GONE
            }
            // The one-second sleep comes after the fetch and the UI work, so each cycle takes
            // slightly longer than a second. Cancellation also ends the loop here.
            delay(1000)
        }
    }
}
