package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity

class RecordUploadStateCollector(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity
) {
    suspend fun collect() {
        // collect handles every state in order and suspends until the flow ends or is cancelled.
        service.state.collect(RecordStateCollector(activity))
    }
}
