package com.evdavio.bondix

import android.util.Log

import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages server discovery by fetching available servers from the discovery API.
 */
class ServerDiscoveryManager private constructor() {

    companion object {
        private const val TAG = "ServerDiscovery"
        private const val API_URL = "https://api.discovery.example/v1/servers"

        @Volatile
        private var instance: ServerDiscoveryManager? = null

        fun getInstance(): ServerDiscoveryManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set.
            return instance ?: synchronized(this) {
                instance ?: ServerDiscoveryManager().also { instance = it }
            }
        }
    }

    /**
     * Connects directly and ignores any system proxy.
     */
    private val httpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Available servers from API (includes zone info)
    private val _availableServers = MutableStateFlow<List<ServerInfo>>(emptyList())
    val availableServers: StateFlow<List<ServerInfo>> = _availableServers.asStateFlow()

    // Zone-aware server info from the API
    data class ServerInfo(
        val serverName: String,
        val host: String,
        val port: Int,
        val region: String,
        val zone: String,
        val status: String        // e.g. "healthy"
    )

    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Last error message
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Fetch available servers from the API.
     * Returns a successful result with the servers, or a failure with the error.
     */
    suspend fun fetchServers(): Result<List<ServerInfo>> = withContext(Dispatchers.IO) {
        // The error is cleared first, so a failure from an earlier fetch is not shown beside new
        // results.
        _isLoading.value = true
        _lastError.value = null

        try {
            Log.d(TAG, "Fetching servers from $API_URL")
            
            val request = Request.Builder()
                .url(API_URL)
                .get()
                .build()

            // execute() blocks, which is why the call runs on Dispatchers.IO. use closes the
            // response on every exit, including the early return.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val error = "Server returned ${response.code}: ${response.message}"
                    Log.e(TAG, error)
                    _lastError.value = error
                    _isLoading.value = false
                    return@withContext Result.failure(Exception(error))
                }

                // A missing body is read as an empty array, so the call succeeds with no servers.
                val body = response.body?.string() ?: "[]"
                val servers = parseServers(body)
                
                // A parse failure throws before this point, so the list is kept and the failure
                // is reported by the catch below.
                _availableServers.value = servers
                _isLoading.value = false
                
                Log.d(TAG, "Found ${servers.size} servers:")
                servers.forEach { server ->
                    val zoneInfo = if (server.zone.isNotBlank()) " zone=${server.zone}" else ""
                    Log.d(TAG, "  ${server.serverName}: ${server.host} (${server.region}$zoneInfo) - ${server.status}")
                }
                
                return@withContext Result.success(servers)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch servers: ${e.message}")
            // e.message can be null, so lastError may stay null even though a failure is returned.
            _lastError.value = e.message
            _isLoading.value = false
            return@withContext Result.failure(e)
        }
    }

    /**
     * Parse JSON response into ServerInfo list
     */
    private fun parseServers(json: String): List<ServerInfo> {
        val servers = mutableListOf<ServerInfo>()
        
        try {
            // Try parsing as object with "servers" array
            val root = JSONObject(json)
            // A top-level array body makes JSONObject throw, so it is parsed in the catch branch
            // instead. An object without "servers" makes JSONArray throw here, and again in the
            // catch, so the parse error is thrown to the caller.
            val serversArray = root.optJSONArray("servers") ?: JSONArray(json)
            
            for (i in 0 until serversArray.length()) {
                // A missing "host" throws mid-loop, so the whole parse fails and no partial list
                // is returned.
                val obj = serversArray.getJSONObject(i)
                // The name falls back through server_name, serverName, name, then "unknown". The
                // port defaults to 28000.
                servers.add(
                    ServerInfo(
                        serverName = obj.optString("server_name", obj.optString("serverName", obj.optString("name", "unknown"))),
                        host = obj.getString("host"),
                        port = obj.optInt("port", 28000),
                        region = obj.optString("region", "unknown"),
                        zone = obj.optString("zone", ""),
                        status = obj.optString("status", "unknown")
                    )
                )
            }
        } catch (e: Exception) {
            // Try parsing as direct array
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    servers.add(
                        ServerInfo(
                            serverName = obj.optString("server_name", obj.optString("serverName", obj.optString("name", "unknown"))),
                            host = obj.getString("host"),
                            port = obj.optInt("port", 28000),
                            region = obj.optString("region", "unknown"),
                            zone = obj.optString("zone", ""),
                            status = obj.optString("status", "unknown")
                        )
                    )
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to parse servers JSON: ${e2.message}")
                throw e2
            }
        }
        
        return servers
    }

    /**
     * Get server options for selection.
     * Returns list with display name and value for each server.
     */
    fun getServerOptions(): List<ServerOption> {
        // Rebuilt from the current server list on each call. The order is always Auto, then
        // healthy servers, then Custom.
        val options = mutableListOf<ServerOption>()
        
        // Add "Auto" option (nearest server)
        options.add(
            ServerOption(
                id = "auto",
                displayName = "Auto (Nearest)",
                host = null,
                port = 28000,
                region = null,
                description = "Automatically connect to the server with lowest latency"
            )
        )
        
        // Add discovered servers (only healthy ones)
        _availableServers.value.filter { it.status == "healthy" }.forEach { server ->
            val displayName = if (server.zone.isNotBlank() && server.zone != "unknown") {
                "${formatRegion(server.region)} / ${server.zone}"
            } else {
                // A blank or "unknown" zone shows the region alone.
                formatRegion(server.region)
            }
            // For example, name "alpha", region "us-west-2" and zone "a" give "Alpha (US West /
            // a)".
            options.add(
                ServerOption(
                    id = server.serverName,  // Use server_name as the identifier
                    displayName = "${server.serverName.replaceFirstChar { it.uppercase() }} (${displayName})",
                    host = server.host,
                    port = server.port,
                    region = server.region,
                    description = "$displayName server"
                )
            )
        }
        
        // Add "Custom" option
        options.add(
            ServerOption(
                id = "custom",
                displayName = "Custom",
                host = null,
                port = 28000,
                region = null,
                description = "Enter a custom server address"
            )
        )
        
        return options
    }

    /**
     * Format region string for display
     */
    private fun formatRegion(region: String): String {
        return when {
            // These are prefix checks, so "eu-central-1" gives "Europe". Any other region is shown
            // upper-cased, for example "sa-east-1" gives "SA-EAST-1".
            region.startsWith("us-west") -> "US West"
            region.startsWith("us-east") -> "US East"
            region.startsWith("eu") -> "Europe"
            region.startsWith("ap") -> "Asia Pacific"
            else -> region.uppercase()
        }
    }

    /**
     * Get server display names
     */
    fun getServerDisplayNames(): List<String> {
        return getServerOptions().map { it.displayName }
    }

    /**
     * Get server option by display name
     */
    fun getServerOptionByDisplayName(displayName: String): ServerOption? {
        // Returns the first match when two servers format to the same display name.
        return getServerOptions().find { it.displayName == displayName }
    }

    /**
     * Get server option by id
     */
    fun getServerOption(id: String): ServerOption? {
        // A server named "auto" or "custom", or a repeated server name, resolves to the first
        // option with that id.
        return getServerOptions().find { it.id == id }
    }

    /**
     * Get server info by name
     */
    fun getServer(named: String): ServerInfo? {
        // Searches every fetched server, including ones that are not healthy, unlike the option
        // lookups.
        return _availableServers.value.find { it.serverName == named }
    }

    /**
     * Server option for selection
     */
    data class ServerOption(
        val id: String,           // Internal identifier (server name, "auto" or "custom")
        val displayName: String,  // Display name
        val host: String?,        // Server host (null for auto/custom)
        val port: Int,            // Server port
        val region: String?,      // Region identifier (null for auto/custom)
        val description: String   // Description
    )
}
