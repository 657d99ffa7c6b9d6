/*
 * Collects the shared manager's connected-streamer flow for as long as the calling coroutine runs,
 * passing each non-null streamer to the activity and ignoring nulls.
 */
package app.ui.handlers

import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects [WellaRiaManager.connectedStreamer].
 */
class ConnectedStreamerCollector(
    private val bondManager: WellaRiaManager,
    private val activity: StreamingActivity,
) {
    suspend operator fun invoke() {
        bondManager.connectedStreamer.collectLatest { streamer ->
            streamer?.let { activity.applyStreamerInfo(it) }
        }
    }
}
