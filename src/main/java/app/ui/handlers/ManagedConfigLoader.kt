/*
 * Turns the device's managed app restrictions into a DeploymentConfig, or returns null when there
 * are none or none of the recognised keys are set. The API key is chosen in priority order: a key
 * already persisted in settings, then one supplied in the restrictions, then one obtained by
 * POSTing the enrollment token to the configured server. The exchange runs on the calling thread,
 * so load() blocks the caller for as long as the request takes, up to the connect and read
 * timeouts.
 */
package app.ui.handlers

import android.content.Context
import android.content.RestrictionsManager
import android.util.Log
import app.control.DeploymentConfig
import app.control.ExtraParser
import app.logging.FileLogger
import com.evdavio.ui.MainActivity
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Helper class for loading managed configuration from Android RestrictionsManager.
 * 
 * Supports:
 * - MDM configuration via app restrictions
 * - Enrollment token exchange for API key provisioning
 */
internal class ManagedConfigLoader(private val activity: MainActivity) {
    
    /**
     * Loads managed configuration from RestrictionsManager.
     */
    fun load(): DeploymentConfig? {
        // Read first so that a device that already holds a key never repeats the token exchange;
        // the elvis chain below stops at the first non-null value.
        val persistedApiKey = activity.app.settings.wellariaApiKey
        // The safe cast turns a missing restrictions service into a null result rather than an
        // exception.
        val restrictionsManager = activity.getSystemService(Context.RESTRICTIONS_SERVICE) as? RestrictionsManager
            ?: return null
        val restrictions = restrictionsManager.applicationRestrictions
        // With no restrictions at all, nothing else is read and the caller gets null.
        if (restrictions == null || restrictions.isEmpty) return null

        // A blank host becomes null, so the checks below treat blank and absent the same way.
        val serverHost = ExtraParser.readStringBundle("com.evdavio.extra.WELLARIA_SERVER_HOST", restrictions)?.trim()?.ifBlank { null }
        // Normalised to lowercase; any other value, or none, falls back to https. For example "
        // HTTPS " gives "https" and "ftp" gives "https".
        val serverScheme = ExtraParser.readStringBundle("com.evdavio.extra.WELLARIA_SERVER_SCHEME", restrictions)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it == "http" || it == "https" }
            ?: "https"
        val apiPort = ExtraParser.readIntegerBundle("com.evdavio.extra.WELLARIA_API_PORT", restrictions)
        val enrollmentToken = ExtraParser.readStringBundle("com.evdavio.mdm.extra.ENROLLMENT_TOKEN", restrictions)?.trim().orEmpty()
        val providedApiKey = ExtraParser.readStringBundle("com.evdavio.extra.WELLARIA_API_KEY", restrictions)?.trim().orEmpty()
        // Each fallback runs only when the one before is null or blank. The network exchange is
        // tried only when both an enrollment token and a server host are present.
        val resolvedApiKey = persistedApiKey?.ifBlank { null }
            ?: providedApiKey.ifBlank { null }
            ?: if (enrollmentToken.isNotBlank() && !serverHost.isNullOrBlank()) {
                val effectivePort = apiPort ?: if (serverScheme == "https") 443 else 80
                // The port is left out of the authority when it is the scheme's default. For
                // example, https with no port gives "host", and https with port 8443 gives
                // "host:8443".
                val authority = if (
                    (serverScheme == "https" && effectivePort == 443) ||
                    (serverScheme == "http" && effectivePort == 80)
                ) {
                    serverHost
                } else {
                    "$serverHost:$effectivePort"
                }
                val endpoint = URL("$serverScheme://$authority/api/evdavio/enroll/exchange")
                // Declared outside the try so that the finally block can disconnect a connection
                // that was opened before a later step failed.
                var exchangeConnection: HttpURLConnection? = null
                try {
                    val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15000
                        readTimeout = 15000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    exchangeConnection = connection
                    val payload = JSONObject().apply { put("token", enrollmentToken) }.toString().toByteArray(Charsets.UTF_8)
                    connection.outputStream.use { it.write(payload) }
                    val responseCode = connection.responseCode
                    // Error responses are read from errorStream, which can be null; the safe calls
                    // turn that into an empty body.
                    val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        .orEmpty()
                    // Any non-2xx status is logged together with the response body and gives no
                    // key.
                    if (responseCode !in 200..299) {
                        FileLogger.error("DeploymentConfig", "Managed enrollment exchange failed: HTTP ${connection.responseCode} $body")
                        null
                    } else {
                        // A missing or blank "api_key" field gives null. A body that is not JSON
                        // throws here and is handled by the catch below.
                        JSONObject(body).optString("api_key", "").ifBlank { null }
                    }
                } catch (e: Exception) {
                    // The failure goes both to logcat and, with the full stack trace, to the file
                    // log. The exchange then gives null instead of propagating the error.
                    Log.e("DeploymentConfig", "Managed enrollment exchange failed", e)
                    val stackTrace = StringWriter()
                    val printWriter = PrintWriter(stackTrace)
                    e.printStackTrace(printWriter)
                    printWriter.flush()
                    FileLogger.writeToFile("E", "DeploymentConfig", "Managed enrollment exchange failed \u2014 $stackTrace")
                    null
                } finally {
                    exchangeConnection?.disconnect()
                }
            } else {
                null
            }

        // A config is returned only if at least one of these restrictions is present; a persisted
        // key on its own does not produce one. AUTO_RECORD_UPLOAD counts when the key is present,
        // even if its value is false.
        if (
            enrollmentToken.isNotBlank() ||
            providedApiKey.isNotBlank() ||
            !serverHost.isNullOrBlank() ||
            restrictions.containsKey("com.evdavio.extra.AUTO_RECORD_UPLOAD")
        ) {
            // An unresolved key becomes an empty string. serverPort is read only here and is kept
            // separate from apiPort, which is used only for the enrollment exchange.
            return DeploymentConfig(
                wellariaApiKey = resolvedApiKey ?: "",
                serverHost = serverHost,
                serverPort = ExtraParser.readIntegerBundle("com.evdavio.extra.WELLARIA_SERVER_PORT", restrictions),
                apiPort = apiPort,
                storageProvider = ExtraParser.parseStorageProvider(ExtraParser.readStringBundle("com.evdavio.extra.STORAGE_PROVIDER", restrictions)),
                autoRecordUpload = ExtraParser.readBooleanExtra(restrictions, "com.evdavio.extra.AUTO_RECORD_UPLOAD"),
                dimScreen = ExtraParser.readBooleanExtra(restrictions, "com.evdavio.extra.DIM_SCREEN"),
                lockControls = ExtraParser.readBooleanExtra(restrictions, "com.evdavio.extra.LOCK_CONTROLS")
            )
        }

        // Restrictions exist, but none of the recognised keys are set.
        return null
    }
}
