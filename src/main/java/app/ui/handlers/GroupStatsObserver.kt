/*
 * Hands group stats values from the manager to a new BoosterStatsLambda built with the manager and
 * activity.
 */
package app.ui.handlers

import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

class GroupStatsObserver(
    private val wellaria: WellaRiaManager,
    private val activity: StreamingActivity
) {
    suspend fun collect() {
        // collect returns only when the flow completes or the caller is cancelled.
        wellaria.groupStats.collectLatest { q6.bridged(BoosterStatsLambda(wellaria, activity, null))(it) }
    }
}
