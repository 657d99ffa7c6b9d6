/*
 * Hands status values from the manager to a new StreamingStatusUpdater for the activity, through
 * q6.bridged.
 */
package app.ui.handlers

import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

class WellaRiaStatusCollector(
    private val wellaria: WellaRiaManager,
    private val activity: StreamingActivity
) {
    suspend fun collect() {
        wellaria.status.collectLatest { q6.bridged(StreamingStatusUpdater(activity, null))(it) }
    }
}
