package app.ui.handlers

import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class StreamDurationUpdater(private val activity: StreamingActivity) {
    // Refreshes the duration/bitrate label once per second while the flag is set and the scope lives.
    suspend fun run(scope: CoroutineScope) {
        while (activity.darkModeActive && scope.isActive) {
            // With no service or no stats yet, placeholders show instead.
            val stats = activity.service?.streamStats?.value
            val text = stats?.formattedDuration ?: "00:00:00"
            // Uses the default locale, e.g. 12.34 becomes "12.3 Mbps", or "12,3" where commas mark
            // decimals.
            val mbps = if (stats != null) "%.1f Mbps".format(stats.bitrateMbps) else "-- Mbps"
            activity.binding.isoText.text = "$text  •  $mbps"
            delay(1000)
        }
    }
}
