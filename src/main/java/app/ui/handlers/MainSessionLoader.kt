package app.ui.handlers

import com.evdavio.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the config on the IO dispatcher and applies it to the activity when one was found.
 */
internal class MainSessionLoader(
    private val activity: MainActivity,
    private val forceRefresh: Boolean,
) {
    suspend operator fun invoke() {
        // Only the load runs on the IO dispatcher. The config is applied back on the caller's
        // dispatcher.
        val config = withContext(Dispatchers.IO) {
            ManagedConfigLoader(activity).load()
        }
        // A null result means no config was found, and the activity is left unchanged.
        if (config == null) return
        activity.applyDeploymentConfig(config, forceRefresh)
    }
}
