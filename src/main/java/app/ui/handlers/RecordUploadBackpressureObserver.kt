package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity

class RecordUploadBackpressureObserver(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity
) {
    suspend fun run() {
        // Every emitted message becomes a toast, with no filtering or deduplication.
        service.backpressure.collect { msg ->
            activity.toast(msg)
        }
    }
}
