/*
 * Hands booster values from the manager to a new GroupStatsCollector built with the manager and
 * activity.
 */
package app.ui.handlers

import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.ui.StreamingActivity
import kotlinx.coroutines.flow.collectLatest

class BoosterCollector(
    private val wellaria: WellaRiaManager,
    private val activity: StreamingActivity
) {
    suspend fun collect() {
        // collectLatest cancels an unfinished handler once a newer value arrives.
        wellaria.boosters.collectLatest { q6.bridged(GroupStatsCollector(wellaria, activity, null))(it) }
    }
}
