/*
 * Sends upload progress from the service to one RecordProgressCollector for the activity, and can
 * be invoked as a suspend function taking a scope.
 */
package app.ui.handlers

import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity
import kotlinx.coroutines.CoroutineScope

class RecordUploadProgressCollector(
    private val service: RecordUploadService,
    private val activity: RecordUploadActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Any?
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; invoking just collects.
     */
    override suspend fun invoke(scope: CoroutineScope) = collect()

    suspend fun collect() {
        // Plain collect hands values over in order, with none cancelled by a newer one.
        service.progress.collect(RecordProgressCollector(activity))
    }
}
