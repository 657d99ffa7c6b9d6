/*
 * Routes clicks from the upload screen by the integer action code. Codes 0 and 1 open the media
 * and file pickers, and 2 starts an upload, or only flags a cancel while streaming. Code 3 clears
 * the selection, 4 toggles pause and resume on the current uploader, 5 cancels it, and any other
 * code copies the log to the clipboard. Starting an upload saves the form settings to prefs and
 * builds one (file, object key) pair per selected file. It then resets the activity's progress and
 * counter fields and hands the pairs to the activity's uploadLoop. All shared state lives on the
 * activity.
 */
package app.ui.handlers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.evdavio.ui.BondedUploadActivity

import kotlinx.coroutines.launch

/** Click handler for the upload screen's buttons; [action] selects the button it serves. */
class BondedUploadClickListener(
    private val activity: BondedUploadActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.choosePhotosLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            )

            1 -> activity.chooseFileLauncher.launch(arrayOf("*/*"))

            2 -> {
                // With nothing selected, the upload button does nothing at all.
                if (activity.selectedFiles.isEmpty()) return

                // While a stream is running, the same button only raises the cancel flag and
                // returns, so no upload starts.
                if (activity.isStreaming()) {
                    activity.runOnUiThread {
                        activity.cancelRequested = true
                    }
                    return
                }

                // The form values are saved before the upload starts, so they persist even if the
                // upload later fails; apply() writes them asynchronously.
                activity.prefs.edit()
                    .putBoolean("useDirectS3", activity.isDirectS3Mode())
                    .putString("controlUrl", activity.getControlUrl())
                    .putString("controlToken", activity.getControlToken())
                    .putString(
                        "policy",
                        when {
                            // inputWellariaSrtStreamId wins over inputWellariaSrtPassphrase when
                            // both are checked.
                            activity.binding.radioPolicyFill.isChecked -> "wifiFill"
                            // The fill radio is checked first, so if both radios report checked,
                            // "wifiFill" is stored; if neither does, "aggregate" is stored.
                            activity.binding.radioPolicyWifiOnly.isChecked -> "wifiOnly"
                            else -> "aggregate"
                        }
                    )
                    .putInt("stallTimeoutSec", activity.getStallTimeoutSec())
                    .putInt("concurrency", activity.getConcurrency())
                    .putInt("partSizeMiB", activity.getPartSizeMiB())
                    .apply()

                val isDirectS3 = activity.isDirectS3Mode()
                val totalFiles = activity.selectedFiles.size
                val uploadItems = activity.selectedFiles.map { file ->
                    val fileName = file.name
                    val basePrefix = activity.binding.editObjectKey.text?.toString()?.trim().orEmpty()
                    // With one file, a non-blank field is the full object key; a blank field gives
                    // "mobile-android/a.jpg" for a.jpg. With several files the field is a folder,
                    // so "dir/" gives "dir/a.jpg" and a blank field gives "mobile-android/a.jpg".
                    val prefix = if (totalFiles <= 1) {
                        if (basePrefix.isBlank()) "mobile-android/$fileName" else basePrefix
                    } else {
                        val root = basePrefix.ifBlank { "mobile-android" }.trimEnd('/')
                        // root is blank only when the field held nothing but slashes, such as "/",
                        // and then the key is the bare file name.
                        if (root.isBlank()) fileName else "$root/$fileName"
                    }
                    Pair(file, prefix)
                }
                // Both flags are reset before launch so that a cancel or finish left over from the
                // last run cannot end the new one at once.
                activity.cancelRequested = false
                activity.uploadFinished = false
                // The log is cleared only in direct S3 mode; in the other mode, earlier lines
                // stay.
                if (isDirectS3) {
                    activity.logBuilder.setLength(0)
                    activity.binding.logText.text = ""
                }
                activity.setUploading(true)
                activity.binding.resultPanel.visibility =
                    android.view.View.GONE
                activity.binding.uploadProgress.progress = 0
                // The throughput sampling state is zeroed so that the first speed estimate does
                // not mix in the previous run.
                activity.lastSampleNanos = 0L
                activity.lastSampleProgress = 0.0
                activity.smoothedBytesPerSec = 0.0
                activity.binding.progressLabel.text = ""
                activity.fileCount = uploadItems.size
                activity.retryCount = 0
                activity.chunkCount = 0
                activity.pendingUris.clear()
                activity.pendingNames.clear()
                activity.uploadStartMillis = System.currentTimeMillis()
                // uploadLoop runs in the activity's lifecycleScope, so it is cancelled when the
                // activity is destroyed.
                activity.lifecycleScope.launch {
                    activity.uploadLoop(uploadItems, isDirectS3)
                }
            }

            3 -> {
                activity.selectedFiles.clear()
                activity.lastAutoName = ""
                activity.binding.editObjectKey.setText("")
                activity.updateFileLabel()
                activity.binding.resultPanel.visibility = android.view.View.GONE
                activity.binding.statusText.setText("")
                activity.updateUploadButton()
            }

            4 -> {
                // Without an active uploader, pause and resume do nothing.
                val uploader = activity.s3Uploader ?: return
                // cancelRequested doubles as the paused flag here, and the button label shows the
                // next action.
                if (activity.cancelRequested) {
                    uploader.resume()
                    activity.cancelRequested = false
                    activity.binding.pauseButton.text = "Pause"
                } else {
                    uploader.pause()
                    activity.cancelRequested = true
                    activity.binding.pauseButton.text = "Resume"
                }
            }

            5 -> {
                // uploadFinished is set and the button is disabled before cancel() is called, so a
                // second tap cannot send another cancel.
                activity.uploadFinished = true
                activity.binding.controlButton.isEnabled = false
                activity.binding.statusText.text = "Cancelling…"
                activity.s3Uploader?.cancel()
            }

            else -> {
                // Any unmatched action code copies the accumulated log text as plain text.
                val cm = activity.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager
                cm.setPrimaryClip(
                    ClipData.newPlainText(
                        "upload log",
                        activity.logBuilder.toString()
                    )
                )
            }
        }
    }
}
