package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity

class RecordUploadProgressCollector(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity
) {
    suspend fun collect() {
        // collect handles every progress value in order and suspends until the flow ends or is
        // cancelled.
        service.progress.collect(RecordProgressCollector(activity))
    }
}
