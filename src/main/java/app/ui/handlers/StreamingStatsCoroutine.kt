package app.ui.handlers

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h
import com.evdavio.streaming.StreamingService
import com.evdavio.ui.StreamingActivity

import kotlinx.coroutines.CoroutineScope

/**
 * Launched from [StreamingServiceConnection] inside the activity's lifecycleScope.
 */
internal suspend fun CoroutineScope.collectStreamStats(
    service: StreamingService,
    activity: StreamingActivity
) {
    h(service.streamStats) { stats ->
        activity.updateStreamStats(stats)
    }
}
