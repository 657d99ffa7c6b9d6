package app.control

import app.logging.SettingsRepository
import com.evdavio.streaming.TransportMode

/**
 * Bond server pairing: server host and port, API key, API port and an
 * optional server label.
 */
data class BondConfigUri(
    val server: String,
    val port: Int,
    val apiKey: String,
    val apiPort: Int,
    val label: String?,
) {
    /**
     * Saves this pairing into the settings and selects the bond transport.
     */
    fun applyTo(settings: SettingsRepository) {
        // Runs first, so every write below lands after the migration.
        settings.migrateLegacyControlFields()
        settings.transportMode = TransportMode.WELLARIA
        settings.wellariaServerMode = "manual"
        settings.wellariaServerHost = server
        settings.wellariaServerPort = port
        // Written straight to prefs; apply() commits asynchronously.
        settings.prefs.edit().putInt("wellaria_api_port", apiPort).apply()
        settings.wellariaApiKey = apiKey
        // A null or empty label leaves any earlier selected server untouched.
        if (!label.isNullOrEmpty()) {
            android.support.v4.media.session.a_2.t(settings.prefs, "wellaria_selected_server", label)
        }
    }
}
