package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import r7.c_2
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Discovers and selects the nearest WellaRia server.
 *
 * Supports both the v1 discovery endpoint and the v2 region-aware endpoint.
 */
class ServerDiscovery(
    private val discoveryUrl: String = DEFAULT_DISCOVERY_URL
) {

    companion object {
        private const val TAG = "ServerDiscovery"
        private const val HTTP_TIMEOUT_MS = 5_000
        private const val PING_TIMEOUT_MS = 4_000
        const val DEFAULT_DISCOVERY_URL = "https://discovery.example/v1/servers"
        const val DEFAULT_REGION_DISCOVERY_URL = "https://discovery.example/v2/servers"

        /**
         * Parse the v2 region discovery response JSON into a list of [RegionInfo].
         */
        internal fun parseRegionsResponse(jsonText: String): List<RegionInfo> {
            val json = c_2(jsonText)
            val regionsArray = json.f("regions")

            val regions = mutableListOf<RegionInfo>()
            // An empty regions array yields an empty list rather than an error.
            for (i in 0 until regionsArray.d.size) {
                val obj = regionsArray.k(i)
                val regionId = obj.h("region_id")
                regions.add(
                    RegionInfo(
                        regionId = regionId,
                        displayName = obj.q("display_name", regionId),
                        lat = obj.p("lat")?.toDouble() ?: 0.0,
                        lng = obj.p("lng")?.toDouble() ?: 0.0,
                        healthyCount = obj.l(0, "healthy_count"),
                        avgLoad = obj.p("avg_load")?.toDouble() ?: 0.0,
                        totalLoad = obj.p("total_load")?.toDouble() ?: 0.0
                    )
                )
            }

            return regions
        }
    }

    /**
     * Fetch the list of available regions.
     *
     * @param url The region discovery URL (defaults to v2).
     * @return List of [RegionInfo] entries.
     */
    suspend fun fetchRegions(url: String? = null): List<RegionInfo> = withContext(Dispatchers.IO) {
        val regionUrl = url ?: DEFAULT_REGION_DISCOVERY_URL
        Log.i(TAG, "Fetching regions from $regionUrl")

        // Unlike fetchServers, this request bypasses any configured proxy and always connects
        // directly.
        val connection = URL(regionUrl).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        // Applied before responseCode is read, because that read opens the connection.
        WellaRia.applyTrustIfNeeded(connection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw BondError.ServerDiscoveryFailed("HTTP $responseCode")
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val regions = parseRegionsResponse(body)
            // The body is parsed a second time only to read the logged count and version. Because
            // of the catch, a failure here changes only the log line, never the returned list.
            val json = try { c_2(body) } catch (_: Exception) { c_2() }
            Log.i(TAG, "Found ${regions.size} regions (count=${json.l(regions.size, "count")}, version=${json.q("version", "?")})")
            regions
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetch the list of available servers.
     *
     * @param url Optional override for the discovery URL.
     * @return List of healthy [ServerInfo] entries.
     */
    suspend fun fetchServers(url: String? = null): List<ServerInfo> = withContext(Dispatchers.IO) {
        // A null url falls back to the constructor's URL. fetchRegions instead falls back to
        // DEFAULT_REGION_DISCOVERY_URL.
        val discoveryUrl = url ?: this@ServerDiscovery.discoveryUrl
        Log.i(TAG, "Fetching servers from $discoveryUrl")

        val connection = URL(discoveryUrl).openConnection() as HttpURLConnection
        WellaRia.applyTrustIfNeeded(connection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw BondError.ServerDiscoveryFailed("HTTP $responseCode")
            }

            val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            val json = c_2(body)
            val serversArray = json.f("servers")

            val servers = mutableListOf<ServerInfo>()
            for (i in 0 until serversArray.d.size) {
                val obj = serversArray.k(i)
                servers.add(
                    ServerInfo(
                        region = obj.h("region"),
                        serverName = obj.q("server_name", obj.q("serverName", "")),
                        host = obj.h("host"),
                        ip = obj.q("ip", null),
                        port = obj.l(28000, "port"),
                        status = obj.h("status"),
                        load = if (obj.a.containsKey("load")) {
                            // Numeric value or a string that parses as a double
                            val value = obj.a("load")
                            if (value is Number) {
                                value.toDouble()
                            } else {
                                try {
                                    value.toString().toDouble()
                                } catch (e: Exception) {
                                    // A load value that is neither a number nor a parsable string
                                    // aborts the whole fetch, not just this entry.
                                    throw c_2.D("load", "double", value, e)
                                }
                            }
                        } else null,
                        version = obj.q("version", null)
                    )
                )
            }

            // Only healthy entries are returned. An empty result makes findNearestServer throw
            // NoServersAvailable.
            val healthy = servers.filter { it.isHealthy }
            Log.i(TAG, "Found ${healthy.size} healthy servers")
            healthy
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetch all servers and select the one with the lowest latency.
     *
     * @param url Optional override for the discovery URL.
     * @return The [ServerInfo] of the nearest (lowest latency) server.
     * @throws BondError if no servers are available.
     */
    suspend fun findNearestServer(url: String? = null): ServerInfo {
        val servers = fetchServers(url)
        return selectNearestServer(servers)
    }

    /**
     * Ping all servers and select the one with the lowest latency.
     *
     * @param servers List of servers to evaluate.
     * @return The [ServerInfo] of the nearest server.
     * @throws BondError if no servers are available.
     */
    suspend fun selectNearestServer(servers: List<ServerInfo>): ServerInfo =
        withContext(Dispatchers.IO) {
            if (servers.isEmpty()) throw BondError.NoServersAvailable
            // A single server is returned without pinging, so it is chosen even if unreachable.
            if (servers.size == 1) return@withContext servers[0]

            Log.i(TAG, "Pinging ${servers.size} servers to find nearest...")

            // Pings run concurrently, so the wait is bounded by the slowest ping rather than the
            // sum. Each ping can take up to 4 s for TCP plus 3 s connect and 3 s read for the HTTP
            // fallback.
            val results = servers.map { server ->
                async {
                    // RTT is measured against port 443, not server.port.
                    val reachable = pingServer(server.host, 443)
                    if (reachable != null) {
                        server to reachable
                    } else {
                        server to null
                    }
                }
            }.awaitAll()

            // Entries whose TCP and HTTP pings both failed are dropped. sortedBy is stable, so
            // equal RTTs keep their list order.
            val sorted = results
                .filter { it.second != null }
                .map { it.first to it.second!! }
                .sortedBy { it.second }

            for ((server, rtt) in sorted) {
                // String.format uses the default locale, so the decimal separator may be a comma.
                Log.i(TAG, "Server ${server.host}: RTT ${String.format("%.1f", rtt)}ms")
            }

            if (sorted.isNotEmpty()) {
                val selected = sorted.first().first
                val rtt = sorted.first().second
                Log.i(TAG, "Selected nearest server: ${selected.host} (RTT: ${String.format("%.1f", rtt)}ms)")
                return@withContext selected
            }

            // pingServer already tried HTTP for every server, so this pass repeats those HTTP
            // pings one at a time in list order. The first server that answers wins, not the
            // fastest one.
            Log.w(TAG, "All ${servers.size} server pings failed, retrying with HTTP only...")

            // Retry once with HTTP-based ping
            for (server in servers) {
                val httpRtt = pingServerHttp(server.host)
                if (httpRtt != null) {
                    Log.i(TAG, "HTTP retry succeeded for ${server.host} (${String.format("%.1f", httpRtt)}ms)")
                    return@withContext server
                }
            }

            // Once the list is non-empty, this method never throws and always returns some server.
            Log.w(TAG, "All ${servers.size} server pings failed after retry, using first server: ${servers[0].host}")
            servers[0]
        }

    /**
     * TCP connect ping to measure RTT.
     * @return Round-trip time in milliseconds, or null on failure.
     */
    private suspend fun pingServer(host: String, port: Int): Double? = withContext(Dispatchers.IO) {
        try {
            val socket = Socket()
            val start = System.nanoTime()
            try { socket.connect(InetSocketAddress(host, port), PING_TIMEOUT_MS) } catch (e: Exception) { socket.close(); throw e }
            // Converts nanoseconds to fractional milliseconds, e.g. 12,500,000 ns becomes 12.5 ms.
            val elapsed = (System.nanoTime() - start) / 1_000_000.0
            socket.close()
            elapsed
        } catch (e: Exception) {
            if (WellaRiaDebugLog.enabled) {
                Log.i(TAG, "[DEBUG] TCP ping failed for $host: ${e.message}")
            }
            // Fallback: HTTP GET to /api/stats
            pingServerHttp(host)
        }
    }

    /**
     * HTTP-based ping fallback used when the TCP connect fails.
     * Sends a GET to https://{host}/api/stats and measures round-trip time.
     * @return Round-trip time in milliseconds, or null on failure.
     */
    private fun pingServerHttp(host: String): Double? {
        return try {
            val url = URL("https://$host/api/stats")
            val connection = url.openConnection() as HttpsURLConnection
            WellaRia.applyTrustIfNeeded(connection)
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.requestMethod = "GET"
            val start = System.nanoTime()
            // Reading responseCode sends the request, so elapsed covers connect, TLS and the
            // response headers.
            val responseCode = connection.responseCode
            val elapsed = (System.nanoTime() - start) / 1_000_000.0
            connection.disconnect()
            // Any status other than 200 counts as unreachable, even though the host answered.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (WellaRiaDebugLog.enabled) {
                    Log.i(TAG, "[DEBUG] HTTP ping to $host: ${String.format("%.1f", elapsed)}ms")
                }
                elapsed
            } else {
                null
            }
        } catch (e: Exception) {
            if (WellaRiaDebugLog.enabled) {
                Log.i(TAG, "[DEBUG] HTTP ping failed for $host: ${e.message}")
            }
            null
        }
    }
}
