/*
 * Dispatches clicks on the settings screen by an integer action code fixed at construction, so one
 * class serves every button. Most branches call SettingsActivity methods, start activities, or
 * open confirmation dialogs whose positive buttons pass their own codes to SettingsDialogListener
 * or SettingsDialogClickListener. The hidden debug gesture keeps its tap count and last tap time
 * on the activity, so the count carries over between clicks. Any code not matched by 0 to 18 falls
 * through to clearing the log.
 */
package app.ui.handlers

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.evdavio.R
import com.evdavio.billing.ProUpgradeDialog
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.BondConfigScanActivity
import com.evdavio.ui.SettingsActivity
import app.logging.FileLogger

/**
 * Unified click listener for SettingsActivity buttons.
 * 
 * @param activity The SettingsActivity hosting the button
 * @param action The type of button action to perform
 */
internal class SettingsClickListener(
    private val activity: SettingsActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.finish() // Close
            1 -> activity.saveSettings() // Save
            2 -> activity.importFromClipboard(OutputProtocol.DIRECT)
            3 -> activity.importFromClipboard(OutputProtocol.DIRECT)
            4 -> activity.importFromClipboard(OutputProtocol.WELLARIA)
            5 -> activity.importFromClipboard(OutputProtocol.WELLARIA)
            6 -> { // Reset
                // Clears every stored preference, not only the fields shown on this screen. The
                // settings are then reloaded so the screen shows the defaults rather than the
                // values that were just erased.
                activity.settings.prefs.edit().clear().apply()
                activity.loadSettingsSafely()
                Toast.makeText(activity, R.string.defaults_restored, Toast.LENGTH_SHORT).show()
            }
            7 -> { // Privacy Policy
                activity.openUrl(activity.getString(R.string.privacy_policy_url))
            }
            8 -> { // Terms of Service
                activity.openUrl(activity.getString(R.string.terms_of_service_url))
            }
            9 -> { // Scan bond config
                val intent = Intent(activity, BondConfigScanActivity::class.java)
                // The scan screen is started through exportFileLauncher, so its result arrives at
                // the callback registered for that launcher.
                activity.exportFileLauncher.launch(intent)
            }
            10 -> { // Forget pairing
                // The pairing is removed only when the user confirms, through
                // SettingsDialogListener code 0; cancel closes the dialog and does nothing else.
                AlertDialog.Builder(activity, com.evdavio.R.style.Theme_EvdaVio_Dialog)
                    .setTitle("Forget Northwind Studio Pairing?")
                    .setMessage("This will disconnect and remove the pairing with ${activity.settings.mcrboxName}.")
                    .setPositiveButton("Forget", SettingsDialogListener(activity, 0))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            11 -> { // Debug mode tap sequence
                val now = System.currentTimeMillis()
                // Taps more than 2000 ms apart restart the count. For example, taps at 0, 1500 and
                // 3600 ms give counts 1, 2 and then 1.
                if (now - activity.lastUpdateTime > 2000) {
                    activity.pendingCount = 0
                }
                activity.lastUpdateTime = now
                activity.pendingCount++
                
                if (activity.settings.isDebugModeEnabled) {
                    // When debug mode is on, three quick taps open the disable prompt. When it is
                    // off, five taps are needed, and a countdown toast appears only in that case.
                    if (activity.pendingCount >= 3) {
                        activity.pendingCount = 0
                        AlertDialog.Builder(activity)
                            .setTitle("Debug Mode")
                            .setMessage("Debug mode is currently enabled. Disable it?")
                            .setPositiveButton("Disable", SettingsDialogListener(activity, 1))
                            .setNegativeButton("Cancel", null)
                            .show()
                    }
                } else if (activity.pendingCount >= 5) {
                    activity.pendingCount = 0
                    // The numeric keyboard only shapes input; the passcode is checked by
                    // SettingsDialogClickListener code 1 when OK is pressed.
                    val input = EditText(activity)
                    input.inputType = InputType.TYPE_CLASS_NUMBER
                    input.hint = "Enter passcode"
                    AlertDialog.Builder(activity)
                        .setTitle("Enter Debug Passcode")
                        .setView(input)
                        .setPositiveButton("OK", SettingsDialogClickListener(input, 1, activity))
                        .setNegativeButton("Cancel", null)
                        .show()
                } else if (activity.pendingCount >= 3) {
                    // Shown at counts 3 and 4, so the user sees "2 more taps..." and then "1 more
                    // taps...".
                    val taps = 5 - activity.pendingCount
                    Toast.makeText(activity, "$taps more taps...", Toast.LENGTH_SHORT).show()
                }
            }
            12 -> { // Output SRT
                // The radio button is checked by hand before the mode is applied, so the selection
                // on screen matches the mode that was chosen.
                activity.binding.radioSrt.isChecked = true
                activity.applyTransportMode(TransportMode.SRT)
            }
            13 -> { // Output UDP
                activity.binding.radioUdp.isChecked = true
                activity.applyTransportMode(TransportMode.UDP)
            }
            14 -> { // Output RTMP
                activity.binding.radioRtmp.isChecked = true
                activity.applyTransportMode(TransportMode.RTMP)
            }
            15 -> { // Upgrade to Pro
                ProUpgradeDialog.show(activity)
            }
            16 -> { // Manage Subscription
                // If no installed app can handle the view intent, startActivity throws; the catch
                // shows a toast instead of crashing.
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("https://play.google.com/store/account/subscriptions")
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Unable to open subscription management", Toast.LENGTH_SHORT).show()
                }
            }
            17 -> { // Deactivate License
                // The license is removed only when the user confirms, through
                // SettingsDialogListener code 2.
                AlertDialog.Builder(activity, com.evdavio.R.style.Theme_EvdaVio_Dialog)
                    .setTitle("Deactivate License?")
                    .setMessage("This will remove your Pro license key. You can re-enter it at any time.")
                    .setPositiveButton("Deactivate", SettingsDialogListener(activity, 2))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            18 -> { // Share Logs
                val logFile = FileLogger.logFile
                // A missing or zero-byte log is treated as having nothing to share.
                if (logFile == null || !logFile.exists() || logFile.length() == 0L) {
                    Toast.makeText(activity, "No log file to share", Toast.LENGTH_SHORT).show()
                } else {
                    // getUriForFile needs a provider registered under this authority whose paths
                    // cover the log file; otherwise it throws.
                    val sharableUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", logFile)
                    
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, sharableUri)
                        putExtra(Intent.EXTRA_SUBJECT, "Northwind Stream Log")
                        // Without this grant, the app that receives the intent could not open the
                        // content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent.createChooser(sendIntent, "Share log file"))
                }
            }
            else -> { // Clear Log
                val logFile = FileLogger.logFile
                // The log is deleted only if it exists; in every case the toast and the label
                // update below still run.
                if (logFile != null && logFile.exists()) {
                    logFile.delete()
                }
                Toast.makeText(activity, "Log cleared", Toast.LENGTH_SHORT).show()
                // The label is reset to 0 KB and shows "N/A" when the logger has no log file.
                val path = FileLogger.logFile?.absolutePath ?: "N/A"
                activity.binding.textLogFilePath.text = "Log: $path (0 KB)"
            }
        }
    }
}
