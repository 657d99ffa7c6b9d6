package com.wellaria.sdk

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Body of [WellaRia.configureEgress]: POST `{apiBase}/api/egress` with the egress settings, then
 * read the server's egress status from the reply (same keys as `GET /api/egress`).
 */
internal fun configureEgressRequest(
    bond: WellaRia,
    type: MediaEgressType,
    url: String,
    streamKey: String?,
    latencyMs: Int,
    reorderBufferMs: Int,
    transcode: Boolean,
    srtPassphrase: String?,
): EgressConfigResult {
    val config = bond.config ?: throw BondError.NotConfigured
    if (bond._state.value != BondState.CONNECTED) throw BondError.NotConnected
    val connection = URL("${config.apiBaseURL()}/api/egress").openConnection() as HttpURLConnection
    WellaRia.applyTrustIfNeeded(connection)
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${config.apiKey}")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val body = JSONObject().apply {
            put("egress_type", type.value)
            put("egress_url", url)
            if (!streamKey.isNullOrEmpty()) put("stream_key", streamKey)
            put("latency_ms", latencyMs)
            put("reorder_buffer_ms", reorderBufferMs)
            put("transcode", transcode)
            if (!srtPassphrase.isNullOrEmpty()) put("srt_passphrase", srtPassphrase)
        }.toString()
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body) }
        val responseCode = connection.responseCode
        if (responseCode != 200) {
            throw BondError.ConnectionFailed("Failed to configure egress (HTTP $responseCode)")
        }
        val text = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        if (WellaRiaDebugLog.enabled) Log.i("WellaRia", "[DEBUG] Egress configure response: $text")
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        return EgressConfigResult(
            active = json.optBoolean("active", true),
            type = MediaEgressType.entries.firstOrNull { it.value == json.optString("egress_type", type.value) } ?: type,
            url = json.optString("egress_url", url),
            bytesPushed = json.optLong("bytes_pushed", 0L),
            packetsPushed = json.optLong("packets_pushed", 0L),
            errors = json.optLong("errors", 0L),
        )
    } finally {
        connection.disconnect()
    }
}
