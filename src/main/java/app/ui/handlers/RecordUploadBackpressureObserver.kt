package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity
import kotlinx.coroutines.CoroutineScope

class RecordUploadBackpressureObserver(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // Every emitted message becomes a toast, with no filtering or deduplication.
        service.backpressure.collect { msg ->
            activity.toast(msg)
        }
    }
}
