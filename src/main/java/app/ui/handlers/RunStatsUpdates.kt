package app.ui.handlers

import app.logging.FileLogger
import com.evdavio.ui.StreamingActivity
import com.evdavio.wellaria.WellaRiaManager

/**
 * The bonded-uplink (WELLARIA) stats panel of the streaming screen, as StreamingServiceConnection
 * starts it. Its loop is StatsUpdateLoop (with its collectors), which is not in the build yet
 * (issue 9: bonded-uplink panels); once it is, this becomes
 * `coroutineScope { StatsUpdateLoop(this@runStatsUpdates, activity).run(this) }`.
 */
internal suspend fun WellaRiaManager.runStatsUpdates(activity: StreamingActivity) {
    FileLogger.info("StreamingActivity", "Bonded-uplink stats panel not available in this build")
}
