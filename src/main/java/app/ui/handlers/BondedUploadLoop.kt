package app.ui.handlers

import com.evdavio.ui.BondedUploadActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads each queued file in turn, counting successes and failures on
 * [BondedUploadActivity], and stops early once the activity flags the upload as finished.
 */
class BondedUploadLoop(
    private val items: List<Pair<UploadRequest, String>>,
    private val activity: BondedUploadActivity,
    private val isRetry: Boolean,
) {
    suspend operator fun invoke() {
        for ((index, file) in items.withIndex()) {
            // Checked before each file only, so a file already uploading finishes and the rest are
            // skipped.
            if (activity.uploadFinished) break
            val request = file.first
            val session = file.second
            activity.currentFile = request.file
            withContext(Dispatchers.Main) { DataTransformResetLambda(activity, index, request).invoke() }
            // A retry uploads directly, while a first pass goes through the bond.
            val success = if (isRetry) {
                activity.uploadDirect(request, session)
            } else {
                activity.uploadViaBond(request, session)
            }
            // Successes are counted in fileCount and failures in chunkCount.
            if (success) activity.fileCount++ else activity.chunkCount++
        }
        // This also runs after an early break.
        withContext(Dispatchers.Main) { FilterApplierLambda(activity, isRetry).invoke() }
    }
}
