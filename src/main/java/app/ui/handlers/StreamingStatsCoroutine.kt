/*
 * Suspends while passing each value of the service's streamStats flow to the activity's
 * updateStreamStats, until the flow ends or the caller is cancelled.
 */
package app.ui.handlers

import kotlinx.coroutines.flow.collect
import com.evdavio.streaming.StreamingService
import com.evdavio.ui.StreamingActivity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectStreamStats(
    service: StreamingService,
    activity: StreamingActivity
) {
    service.streamStats.collect { stats ->
        activity.updateStreamStats(stats)
    }
}
