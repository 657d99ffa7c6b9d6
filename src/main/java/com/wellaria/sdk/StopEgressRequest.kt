/*
 * Asks the API to stop egress with an authenticated DELETE, which needs configuration and a
 * connected state first.
 */
package com.wellaria.sdk

internal suspend fun WellaRia.stopEgressRequest() {
    val cfg = config ?: throw BondError.NotConfigured
    if (_state.value != BondState.CONNECTED) throw BondError.NotConnected

    val url = java.net.URL("${cfg.apiBaseURL()}/api/egress")
    val connection = url.openConnection() as java.net.HttpURLConnection
    WellaRia.applyTrustIfNeeded(connection)
    try {
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer ${cfg.apiKey}")
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        // Reading responseCode performs the request; only 200 counts as success, so even 204
        // throws ConnectionFailed.
        if (connection.responseCode != 200) {
            throw BondError.ConnectionFailed("Failed to stop egress")
        }
    } finally {
        connection.disconnect()
    }
}
