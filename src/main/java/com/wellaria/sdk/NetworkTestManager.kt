/*
 * Drives a server's network-test endpoint over HTTP: applying a named scenario or custom latency,
 * jitter and loss, clearing it, listing scenarios and reading status, with the last results
 * mirrored into two StateFlows. Every apply call funnels into applyTest, which POSTs the config
 * and then, on a 200 reply, calls getStatus, so a successful apply costs two requests. Each
 * request opens its own HttpURLConnection on Dispatchers.IO, passes it to
 * WellaRia.applyTrustIfNeeded and disconnects in finally. Non-200 replies throw
 * BondError.NetworkTestError.
 */
package com.wellaria.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import r7.c_2
import logging.ErrorLogger

class NetworkTestManager(
    private val serverHost: String,
    private val useHttps: Boolean = true,
    private val apiPort: Int = 28080,
) {
    companion object {
        private const val TAG = "NetworkTestManager"
        /**
         * Used as both the connect and the read timeout on every request, so each phase may block
         * for up to 10 seconds.
         */
        private const val TIMEOUT_MS = 10000
    }

    /**
     * Null until getStatus succeeds, and set back to null by a successful clearTest; applyTest
     * updates it only through getStatus.
     */
    private val _currentStatus = MutableStateFlow<NetworkTestStatus?>(null)
    val currentStatus: StateFlow<NetworkTestStatus?> = _currentStatus

    /**
     * Filled only by getScenarios; refresh checks whether it is empty to decide whether to fetch
     * scenarios.
     */
    private val _availableScenarios = MutableStateFlow<List<ScenarioInfo>>(emptyList())
    val availableScenarios: StateFlow<List<ScenarioInfo>> = _availableScenarios

    private fun getBaseUrl(): String {
        val protocol = if (useHttps) "https" else "http"
        return "$protocol://$serverHost:$apiPort"
    }

    /**
     * Sends scenario "custom" with all three numbers set, unlike applyScenario, which leaves them
     * null so they are not sent.
     */
    suspend fun applyCustom(
        latencyMs: Int,
        jitterMs: Int,
        lossPercent: Int,
        path: NetworkTestPath = NetworkTestPath.BOTH,
    ): NetworkTestStatus {
        return applyTest(
            NetworkTestConfig(
                scenario = "custom",
                latencyMs = latencyMs,
                jitterMs = jitterMs,
                lossPercent = lossPercent,
                path = path.value,
            )
        )
    }

    /**
     * Latency is fixed at 30 ms and jitter at 10 ms on both paths, so applyQuickTest(5) posts
     * latency 30, jitter 10, loss 5 and path both.
     */
    suspend fun applyQuickTest(lossPercent: Int): NetworkTestStatus {
        return applyCustom(latencyMs = 30, jitterMs = 10, lossPercent = lossPercent)
    }

    /**
     * Sends only the scenario id and path; latency, jitter and loss stay null in the config and
     * are left out of the body.
     */
    suspend fun applyScenario(
        scenario: NetworkTestScenario,
        path: NetworkTestPath = NetworkTestPath.BOTH,
    ): NetworkTestStatus {
        return applyTest(
            NetworkTestConfig(scenario = scenario.id, path = path.value)
        )
    }

    /**
     * Returns the status read back by a second GET rather than anything in the POST reply, so the
     * result reflects the server state after applying.
     */
    suspend fun applyTest(config: NetworkTestConfig): NetworkTestStatus = withContext(Dispatchers.IO) {
        val url = URL("${getBaseUrl()}/api/network-test")
        val conn = url.openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS

            // Null config fields are skipped, so the body carries scenario plus only whichever of
            // latency_ms, jitter_ms, loss_percent and path were set.
            val body = c_2().apply {
                t("scenario", config.scenario)
                config.latencyMs?.let { t("latency_ms", it) }
                config.jitterMs?.let { t("jitter_ms", it) }
                config.lossPercent?.let { t("loss_percent", it) }
                config.path?.let { t("path", it) }
            }

            // Closing the writer through use flushes the body, which must be complete before
            // responseCode waits for the reply.
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(body.toString())
            }

            if (conn.responseCode == 200) {
                getStatus()
            } else {
                // Any failure reading the error stream, a null stream included, falls back to an
                // empty string so the thrown message still carries the status code.
                val errorBody = try {
                    BufferedReader(InputStreamReader(conn.errorStream)).use { it.readText() }
                } catch (e: Exception) {
                    ""
                }
                throw BondError.NetworkTestError("HTTP ${conn.responseCode}: $errorBody")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Only a 200 reply clears currentStatus; on any other code the previous status is kept and an
     * error is thrown.
     */
    suspend fun clearTest() = withContext(Dispatchers.IO) {
        val url = URL("${getBaseUrl()}/api/network-test")
        val conn = url.openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "DELETE"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS

            if (conn.responseCode == 200) {
                _currentStatus.value = null
            } else {
                throw BondError.NetworkTestError("HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    suspend fun getScenarios(): List<ScenarioInfo> = withContext(Dispatchers.IO) {
        val url = URL("${getBaseUrl()}/api/network-test/scenarios")
        val conn = url.openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS

            if (conn.responseCode == 200) {
                val responseText = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = c_2(responseText)
                val scenariosArray = json.f("scenarios")
                val list = mutableListOf<ScenarioInfo>()
                // Each array entry becomes one ScenarioInfo; an empty array yields an empty list,
                // which still replaces the cached value and makes the next refresh fetch again.
                for (i in 0 until scenariosArray.d.size) {
                    val item = scenariosArray.k(i)
                    list.add(
                        ScenarioInfo(
                            id = item.h("id"),
                            name = item.h("name"),
                            description = item.h("description"),
                            latencyMs = item.e("latency_ms"),
                            jitterMs = item.e("jitter_ms"),
                            lossPercent = item.e("loss_percent"),
                        )
                    )
                }
                _availableScenarios.value = list
                list
            } else {
                throw BondError.NetworkTestError("HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Parses the reply into a NetworkTestStatus, publishes it to currentStatus and returns it; a
     * non-200 reply throws without touching the cached status.
     */
    suspend fun getStatus(): NetworkTestStatus = withContext(Dispatchers.IO) {
        val url = URL("${getBaseUrl()}/api/network-test")
        val conn = url.openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(conn)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS

            if (conn.responseCode == 200) {
                val responseText = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = c_2(responseText)
                // "config" must be a nested JSON object
                val configValue = json.a("config")
                // If the config value is not a c_2, null included, c_2.D is thrown before any
                // status is built, so currentStatus keeps its old value.
                if (configValue !is c_2) {
                    throw c_2.D("config", "JSONObject", configValue, null)
                }
                val configJson = configValue
                val status = NetworkTestStatus(
                    active = json.d("active"),
                    scenario = json.h("scenario"),
                    appliedAt = json.g("applied_at"),
                    uptimeSeconds = json.e("uptime_seconds"),
                    config = NetworkTestStatusConfig(
                        latencyMs = configJson.e("latency_ms"),
                        jitterMs = configJson.e("jitter_ms"),
                        lossPercent = configJson.e("loss_percent"),
                        path = configJson.q("path", null),
                    ),
                )
                _currentStatus.value = status
                status
            } else {
                throw BondError.NetworkTestError("HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Any exception from getStatus, whether an HTTP error or a parse failure, counts as
     * unavailable; a true result also updates currentStatus.
     */
    suspend fun isAvailable(): Boolean {
        return try {
            getStatus()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads only the cached status and makes no request; it is false before the first fetch and
     * after clearTest.
     */
    fun isTestActive(): Boolean {
        return _currentStatus.value?.active ?: false
    }

    /**
     * Catches every Exception, so callers never see a failure; if getStatus fails, the scenario
     * fetch is skipped and the error is only logged.
     */
    suspend fun refresh() {
        try {
            getStatus()
            // Scenarios are fetched again only while the cached list is empty; once loaded, later
            // refreshes only re-read the status.
            if (_availableScenarios.value.isEmpty()) {
                getScenarios()
            }
        } catch (e: Exception) {
            ErrorLogger.log("Refresh failed: ", e.message, "NetworkTestManager")
        }
    }
}
