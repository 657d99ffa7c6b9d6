/*
 * Fetches servers through the settings activity's discovery manager, logging any Exception's
 * message under the SettingsActivity tag rather than rethrowing it.
 */
package app.ui.handlers

import com.evdavio.ui.SettingsActivity
import q.LogWriter

class SettingsServerFetcher(
    private val activity: SettingsActivity
) {
    suspend fun run() {
        try {
            activity.discoveryManager.fetchServers()
        } catch (e: Exception) {
            LogWriter.log("Failed to fetch servers: ", e.message, "SettingsActivity")
        }
    }
}
