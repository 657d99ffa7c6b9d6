/*
 * Fetches regions through the settings activity's discovery manager, logging any Exception's
 * message under the SettingsActivity tag rather than rethrowing it.
 */
package app.ui.handlers

import com.evdavio.ui.SettingsActivity
import q.LogWriter

class SettingsRegionFetcher(
    private val activity: SettingsActivity
) {
    suspend fun run() {
        try {
            activity.discoveryManager.fetchRegions(activity)
        } catch (e: Exception) {
            LogWriter.log("Failed to fetch regions: ", e.message, "SettingsActivity")
        }
    }
}
