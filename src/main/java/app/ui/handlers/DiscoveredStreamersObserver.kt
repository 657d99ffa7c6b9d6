package app.ui.handlers

import app.logging.FileLogger
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects [WellaRiaManager.discoveredStreamers].
 */
internal class DiscoveredStreamersObserver(
    private val bondManager: WellaRiaManager,
    private val activity: StreamingActivity,
) {
    suspend operator fun invoke() {
        FileLogger.info("StreamingActivity", "Booster: observing discoveredStreamers StateFlow")
        // collectLatest is used, but runOnUiThread only posts, so each list emitted gets its own
        // DiscoveredStreamersCollector on the main thread.
        bondManager.discoveredStreamers.collectLatest { streamers ->
            activity.runOnUiThread {
                DiscoveredStreamersCollector(bondManager, activity, null).invoke(streamers, null)
            }
        }
    }
}
