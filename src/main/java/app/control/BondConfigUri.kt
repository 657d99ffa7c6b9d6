package app.control

import android.net.Uri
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
        settings.setWellariaServerMode("manual")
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

    companion object {
        /**
         * Reads a bond setup link, e.g.
         * `evdavio://bond?host=HOST&port=PORT&api_key=KEY&api_port=API_PORT&label=LABEL`
         * (`server` and `key` are accepted for `host` and `api_key`). host, port and api_key are
         * required; api_port defaults to 28080 and label to none.
         */
        fun parse(uri: Uri): Result<BondConfigUri> = runCatching {
            require(uri.scheme == "evdavio" && uri.host == "bond") { "Not a bond setup link" }
            val host = (uri.getQueryParameter("host") ?: uri.getQueryParameter("server"))?.trim()
            require(!host.isNullOrEmpty()) { "Missing host" }
            val port = uri.getQueryParameter("port")?.trim()?.toIntOrNull()
            require(port != null) { "Missing or invalid port" }
            val apiKey = (uri.getQueryParameter("api_key") ?: uri.getQueryParameter("key"))?.trim()
            require(!apiKey.isNullOrEmpty()) { "Missing api_key" }
            val apiPort = uri.getQueryParameter("api_port")?.trim()?.let { requireNotNull(it.toIntOrNull()) { "Invalid api_port" } } ?: 28080
            BondConfigUri(host, port, apiKey, apiPort, uri.getQueryParameter("label")?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
}
