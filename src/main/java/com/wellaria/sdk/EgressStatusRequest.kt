/*
 * Reads the server's egress status with a GET and maps its JSON into an EgressConfigResult. The
 * bond must be configured and CONNECTED, or NotConfigured or NotConnected is thrown. Any status
 * other than 200 ends in ConnectionFailed. The finally block always disconnects the connection.
 */
package com.wellaria.sdk

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class EgressStatusRequest(private val bond: WellaRia) {
    suspend fun invoke(scope: CoroutineScope): EgressConfigResult {
        val config = bond.config ?: throw BondError.NotConfigured
        // Both checks run before the URL is built, so a bond that is unconfigured or not connected
        // never opens a connection.
        if (bond._state.value != BondState.CONNECTED) throw BondError.NotConnected

        val url = URL("${config.apiBaseURL()}/api/egress")
        val connection = url.openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(connection)
        try {
            connection.requestMethod = "GET"
            // Caching is off and no-cache is sent, so each call asks the server again rather than
            // reusing a stored response.
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000

            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                if (WellaRiaDebugLog.enabled) {
                    Log.i("WellaRia", "[DEBUG] Egress status response: $body")
                }
                val json = JSONObject(body)
                // A missing egress_type reads as "none", and that value or any other unmatched one
                // maps to NONE.
                val type = when (json.optString("egress_type", "none")) {
                    "srt" -> MediaEgressType.SRT
                    "rtmp" -> MediaEgressType.RTMP
                    else -> MediaEgressType.NONE
                }
                val lastError = json.optString("last_error", "")
                val errorMessage = json.optString("error_message", "")
                // The error fields are only logged, never returned. When both are missing or
                // blank, no warning is written.
                if (lastError.isNotBlank() || errorMessage.isNotBlank()) {
                    Log.w("WellaRia", "Egress error details: last_error=$lastError, error_message=$errorMessage")
                }
                return EgressConfigResult(
                    active = json.optBoolean("active", false),
                    type = type,
                    url = json.optString("egress_url", ""),
                    bytesPushed = json.optLong("bytes_pushed", 0L),
                    packetsPushed = json.optLong("packets_pushed", 0L),
                    errors = json.optLong("errors", 0L),
                )
            }
            throw BondError.ConnectionFailed("Failed to get egress status")
        } finally {
            connection.disconnect()
        }
    }
}
