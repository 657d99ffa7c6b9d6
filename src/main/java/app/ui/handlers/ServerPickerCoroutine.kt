/*
 * Sets up the settings screen's server picker after region and server data are fetched. The two
 * fetches run as concurrent child coroutines and are both joined before the picker is filled. The
 * option list is rebuilt on every click of the picker, and the item click handler reads from the
 * latest rebuild. An exception during setup leaves the picker showing the auto-region text.
 */
package app.ui.handlers

import android.widget.ArrayAdapter

import com.evdavio.wellaria.ServerDiscoveryManager
import com.evdavio.ui.SettingsActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import q.LogWriter

internal suspend fun CoroutineScope.runServerPicker(
    activity: SettingsActivity
) {
    val regionsJob = launch { activity.fetchSettingsRegions() }
    val serversJob = launch { activity.fetchSettingsServers() }
    regionsJob.join()
    serversJob.join()
    try {
        var serverOptions: List<ServerDiscoveryManager.ServerOption> = emptyList()

        // Reloads the server options and shows their names in the picker.
        fun populateServerOptions() {
            val showAll = activity.settings.isDebugModeEnabled
            // Debug mode makes getServerOptions receive true, which is passed as its showAll
            // argument.
            serverOptions = activity.discoveryManager.getServerOptions(showAll)
            val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_dropdown_item_1line,
                serverOptions.map { it.displayName }
            )
            activity.binding.spinnerWellariaServer.setAdapter(adapter)
        }

        populateServerOptions()
        activity.binding.spinnerWellariaServer.setOnClickListener {
            populateServerOptions()
            activity.binding.spinnerWellariaServer.showDropDown()
        }
        // position indexes the serverOptions variable, which populateServerOptions reassigns
        // together with the adapter, so the two stay aligned.
        activity.binding.spinnerWellariaServer.setOnItemClickListener { _, _, position, _ ->
            activity.onServerOptionSelected(serverOptions[position])
        }
        activity.restoreServerSelection()
    } catch (e: Exception) {
        LogWriter.log("Failed to setup server picker: ", e.message, "SettingsActivity")
        // The fallback text is set with filtering off (false), so no dropdown opens.
        activity.binding.spinnerWellariaServer.setText("Auto (Nearest Region)", false)
        activity.binding.textWellariaServerDescription.text = "Backoffice picks the closest healthy region for you"
    }
}
