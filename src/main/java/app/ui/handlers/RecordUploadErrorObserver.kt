/*
 * Turns each non-null error from the upload service into an "Error: …" toast, then clears it
 * through the activity's recordService, which is skipped when that reference is null.
 */
package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity
import kotlinx.coroutines.CoroutineScope

class RecordUploadErrorObserver(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        service.error.collect { error ->
            if (error != null) {
                activity.toast("Error: $error")
                activity.recordService?.clearError()
            }
        }
    }
}
