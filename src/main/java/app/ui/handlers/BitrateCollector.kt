/*
 * Hands recommended bitrate values from the manager to a new BitrateDisplayUpdater for the
 * activity, through q6.bridged.
 */
package app.ui.handlers

import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

class BitrateCollector(
    private val wellaria: WellaRiaManager,
    private val activity: StreamingActivity
) {
    suspend fun collect() {
        // collectLatest cancels a still-running handler once a newer value arrives.
        wellaria.recommendedBitrateKbps.collectLatest { q6.bridged(BitrateDisplayUpdater(activity, null))(it) }
    }
}
