/*
 * Runs a RecordUploadStartJob for a RecordUploadActivity while it is at least STARTED, restarting
 * it on each return to STARTED; run suspends until the lifecycle is destroyed.
 */
package app.ui.handlers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.evdavio.streaming.RecordUploadService
import com.evdavio.ui.RecordUploadActivity

class LifecycleStartedCollector(
    private val activity: RecordUploadActivity,
    private val service: RecordUploadService
) {
    suspend fun run() {
        if (activity.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                q6.bridged(RecordUploadStartJob(service, activity, null))(this)
            }
        }
    }
}
