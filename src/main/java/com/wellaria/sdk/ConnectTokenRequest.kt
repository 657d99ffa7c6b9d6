/*
 * Gets a bonding connect token by POSTing the region, plus the device id when one is given, as
 * JSON to the mobile API. A 200 body is parsed into a ConnectTokenResponse. Known HTTP failures
 * become specific BondError cases. The finally block disconnects the connection on every path,
 * including each throw.
 */
package com.wellaria.sdk

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import org.json.JSONObject

internal class ConnectTokenRequest(
    private val mobileApiUrl: String?,
    private val apiKey: String,
    private val region: String,
    private val deviceId: String?,
) {
    suspend fun invoke(): ConnectTokenResponse {
        // A null mobileApiUrl falls back to the shared base URL on WellaRia.
        val baseUrl = mobileApiUrl ?: WellaRia.mobileApiBaseURL
        val endpoint = "$baseUrl/v1/bonding/connect-token"
        val url = URL(endpoint)
        // Proxy.NO_PROXY sends the request directly, even when a system proxy is set.
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        WellaRia.applyTrustIfNeeded(connection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val json =
                JSONObject().apply {
                    put("region", region)
                    // A null or empty device id is left out, so the body then carries only the
                    // region.
                    if (deviceId != null && deviceId.isNotEmpty()) {
                        put("deviceId", deviceId)
                    }
                }.toString()

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(json)
            }

            val responseCode = connection.responseCode
            val body =
                if (responseCode == 200) {
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                } else {
                    // For example, a 503 throws RegionUnavailable with the requested region, while
                    // a 500 falls through to the else branch.
                    when (responseCode) {
                        401, 403 -> throw BondError.AuthenticationFailed
                        409 -> throw BondError.InvalidApiKey
                        429 -> throw BondError.RateLimited
                        503 -> throw BondError.RegionUnavailable(region)
                        else -> {
                            val errorText =
                                try {
                                    // Reading the error text is best effort. Any failure yields an
                                    // empty string, and at most 200 characters are kept.
                                    val errorStream = connection.errorStream ?: connection.inputStream
                                    BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText().take(200) }
                                } catch (e: Exception) {
                                    ""
                                }
                            throw BondError.ConnectTokenFailed("HTTP $responseCode: $errorText")
                        }
                    }
                }

            return WellaRia.parseConnectTokenResponse(body)
        } finally {
            connection.disconnect()
        }
    }
}
