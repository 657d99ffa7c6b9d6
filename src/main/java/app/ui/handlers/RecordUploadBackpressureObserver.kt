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
        // The backlog flag is a Boolean, not a message: it goes to the activity's flag and, when
        // set, to the status line.
        service.backpressure.collect(UploadStatusCallback(activity, 1))
    }
}
