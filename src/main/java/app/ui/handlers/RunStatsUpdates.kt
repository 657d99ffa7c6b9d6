package app.ui.handlers

import com.evdavio.ui.StreamingActivity
import com.evdavio.wellaria.WellaRiaManager
import kotlinx.coroutines.coroutineScope

/**
 * The bonded-uplink (WELLARIA) stats panel of the streaming screen, as StreamingServiceConnection
 * starts it: StatsUpdateLoop with its collectors, until the caller's job is cancelled.
 */
internal suspend fun WellaRiaManager.runStatsUpdates(activity: StreamingActivity) {
    coroutineScope { StatsUpdateLoop(this@runStatsUpdates, activity).run(this) }
}
