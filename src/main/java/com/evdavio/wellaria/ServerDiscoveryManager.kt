package com.evdavio.wellaria

import com.wellaria.sdk.RegionInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import app.logging.FileLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages dynamic server discovery from the API.
 * Queries the /servers endpoint to get available bonding servers.
 */
class ServerDiscoveryManager private constructor() {

    companion object {
        private const val TAG = "ServerDiscovery"
        private const val API_URL = "https://api.discovery.example/v1/servers"

        /** Base URL from system [property] that replaces a host (the discovery hosts: DISCOVERY_URL_OVERRIDE), or null. */
        internal fun discoveryOverride(property: String = "DISCOVERY_URL_OVERRIDE"): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() }?.trimEnd('/')
        
        @Volatile
        private var instance: ServerDiscoveryManager? = null
        
        fun getInstance(): ServerDiscoveryManager {
            // Double-checked locking. @Volatile makes a fully built instance visible to threads
            // that skip the lock.
            return instance ?: synchronized(this) {
                instance ?: ServerDiscoveryManager().also {
                    instance = it
                }
            }
        }
    }

    data class ServerInfo(
        val serverName: String,
        val host: String,
        val port: Int,
        val region: String,
        val zone: String,
        val status: String
    )

    // Pickable server/pin option: Auto, a named region (`region:<id>`, backoffice
    // picks the server), Custom, or a [debug]-labeled pin directly to a specific server.
    data class ServerOption(
        val id: String,
        val displayName: String,
        val host: String?,
        val port: Int,
        val region: String?,
        val description: String
    )

    private val _availableServers = MutableStateFlow<List<ServerInfo>>(emptyList())
    val availableServers: StateFlow<List<ServerInfo>> = _availableServers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val httpClient = OkHttpClient.Builder()
        .proxy(java.net.Proxy.NO_PROXY)  // bypass OS proxy
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // User-facing named regions resolved via the SDK.
    private val _availableRegions = MutableStateFlow<List<RegionInfo>>(emptyList())
    val availableRegions: StateFlow<List<RegionInfo>> = _availableRegions.asStateFlow()

    private val _isLoadingRegions = MutableStateFlow(false)
    val isLoadingRegions: StateFlow<Boolean> = _isLoadingRegions.asStateFlow()

    private val _lastRegionError = MutableStateFlow<String?>(null)
    val lastRegionError: StateFlow<String?> = _lastRegionError.asStateFlow()

    /**
     * Fetch available regions (user-facing named region list) from the Backoffice.
     * Only regions with capacity are kept. Empty when none available.
     */
    suspend fun fetchRegions(context: android.content.Context): Result<List<RegionInfo>> = withContext(Dispatchers.IO) {
        _isLoadingRegions.value = true
        _lastRegionError.value = null

        try {
            val allRegions = com.wellaria.sdk.WellaRia.getInstance(context).fetchRegions(discoveryOverride()?.let { "$it/v2/servers" })
            val captured = allRegions.filter { it.hasCapacity }
            // On failure this is not touched, so the last good region list stays cached.
            _availableRegions.value = captured
            _isLoadingRegions.value = false

            FileLogger.info(TAG, "Found ${allRegions.size} regions, ${captured.size} with capacity:")
            captured.forEach { r ->
                FileLogger.info(TAG, "  ${r.regionId}: ${r.displayName} — ${r.healthyCount} servers, avg load ${(r.avgLoad * 100).toInt()}%")
            }

            Result.success(captured)
        } catch (e: Exception) {
            FileLogger.error(TAG, "Failed to fetch regions: ${e.message}")
            _lastRegionError.value = e.message
            _isLoadingRegions.value = false
            Result.failure(e)
        }
    }

    /** Lookup a cached region by `region_id`. */
    fun getRegion(regionId: String): RegionInfo? = _availableRegions.value.find { it.regionId == regionId }

    /**
     * Fetch available servers from the API.
     */
    suspend fun fetchServers(): Result<List<ServerInfo>> = withContext(Dispatchers.IO) {
        // Each call clears the previous error. The loading flag is reset on every exit path below.
        _isLoading.value = true
        _lastError.value = null
        
        try {
            val url = discoveryOverride()?.let { "$it/v1/servers" } ?: API_URL
            FileLogger.info(TAG, "Fetching servers from $url")
            
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // execute() blocks, which is why the function runs on Dispatchers.IO. A non-2xx
            // response does not throw, so it is checked separately.
            val response = httpClient.newCall(request).execute()
            
            response.use { resp ->
                if (!resp.isSuccessful) {
                    val error = "Server returned ${resp.code}: ${resp.message}"
                    FileLogger.error(TAG, error)
                    _lastError.value = error
                    _isLoading.value = false
                    // Returning from inside use() still closes the response.
                    return@withContext Result.failure(Exception(error))
                }
                
                // A missing body is read as an empty array and yields an empty list. Unparseable
                // text throws into the catch below, so the list is kept and a failure is returned.
                val body = resp.body?.string() ?: "[]"
                val servers = parseServers(body)
                
                // The list is replaced only on success. Any failure path leaves the previously
                // fetched servers in place.
                _availableServers.value = servers
                _isLoading.value = false
                
                FileLogger.info(TAG, "Found ${servers.size} servers:")
                servers.forEach { server ->
                    val zoneSuffix = if (server.zone.isNotBlank()) " zone=${server.zone}" else ""
                    FileLogger.info(TAG, "  ${server.serverName}: ${server.host} (${server.region}$zoneSuffix) - ${server.status}")
                }
                
                return@withContext Result.success(servers)
            }
        } catch (e: Exception) {
            FileLogger.error(TAG, "Failed to fetch servers: ${e.message}")
            _lastError.value = e.message
            _isLoading.value = false
            return@withContext Result.failure(e)
        }
    }

    private fun parseServers(json: String): List<ServerInfo> {
        val servers = mutableListOf<ServerInfo>()

        try {
            // First, try parsing as an object with a "servers" array
            val root = JSONObject(json)
            // An object without a "servers" key falls back to reading the whole text as an array.
            // That throws for object text, and the array retry then fails too, so the parse error
            // is thrown to the caller.
            val array = root.optJSONArray("servers") ?: JSONArray(json)

            for (i in 0 until array.length()) {
                // The list is not cleared between attempts. An entry without "host" makes
                // getString throw and stops parsing, and the whole parse fails.
                val obj = array.getJSONObject(i)
                servers.add(
                    ServerInfo(
                        serverName = obj.optString("server_name",
                            obj.optString("serverName",
                                obj.optString("name", "unknown"))),
                        host = obj.getString("host"),
                        port = obj.optInt("port", 28000),
                        region = obj.optString("region", "unknown"),
                        zone = obj.optString("zone", ""),
                        status = obj.optString("status", "unknown")
                    )
                )
            }
        } catch (e: Exception) {
            // Try parsing directly as an array
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    servers.add(
                        ServerInfo(
                            serverName = obj.optString("server_name",
                                obj.optString("serverName",
                                    obj.optString("name", "unknown"))),
                            host = obj.getString("host"),
                            port = obj.optInt("port", 28000),
                            region = obj.optString("region", "unknown"),
                            zone = obj.optString("zone", ""),
                            status = obj.optString("status", "unknown")
                        )
                    )
                }
            } catch (e2: Exception) {
                FileLogger.error(TAG, "Failed to parse servers JSON: ${e2.message}")
                throw e2
            }
        }

        return servers
    }

    /**
     * Prefixes are matched in order. For example, "eu-central-1" gives "Europe", and an unmatched
     * "sa-east-1" is shown uppercased as "SA-EAST-1".
     */
    private fun formatRegion(region: String): String {
        return when {
            region.startsWith("us-west") -> "US West"
            region.startsWith("us-east") -> "US East"
            region.startsWith("eu") -> "Europe"
            region.startsWith("ap") -> "Asia Pacific"
            else -> region.uppercase()
        }
    }

    /**
     * Get list of available servers for Spinner display.
     * Recomputes on each call so it reflects the latest fetched regions + servers.
     *
     * Always emits "Auto", one entry per capacity-filtered region (`Pin to X.`)
     * and "Custom"; `[debug]`-labeled raw-host pins are appended only when
     * [includeDebugServers] is set.
     */
    fun getServerOptions(includeDebugServers: Boolean = false): List<ServerOption> {
        val options = mutableListOf<ServerOption>()

        options.add(ServerOption(
            id = "auto",
            displayName = "Auto (Nearest Region)",
            host = null,
            port = 28000,
            region = "auto",
            description = "Backoffice picks the closest healthy region for you"
        ))

        // User-facing named regions, capacity-filtered.
        _availableRegions.value.filter { it.hasCapacity }.forEach { region ->
            options.add(ServerOption(
                id = "region:${region.regionId}",
                displayName = "${region.displayName} (${region.healthyCount} healthy)",
                host = null,
                port = 28000,
                region = region.regionId,
                description = "Pin to ${region.displayName}. Backoffice picks a server in this region."
            ))
        }

        // Custom (BYOL) is first-class — not debug-gated.
        options.add(ServerOption(
            id = "custom",
            displayName = "Custom Server (BYOL)",
            host = null,
            port = 28000,
            region = null,
            description = "Use your own bonding server with your ob_* API key"
        ))

        // Debug pins to healthy servers, only when requested.
        if (includeDebugServers) {
            // Only an exact "healthy" status is offered. A debug option's id is the raw
            // serverName, unlike the "region:" prefix used for regions.
            _availableServers.value
                .filter { it.status == "healthy" }
                .forEach { server ->
                    val location = if (server.zone.isNotBlank() && server.zone != "unknown") {
                        "${formatRegion(server.region)} / ${server.zone}"
                    } else {
                        formatRegion(server.region)
                    }
                    options.add(ServerOption(
                        id = server.serverName,
                        displayName = "[debug] ${server.serverName.replaceFirstChar { it.uppercase() }} ($location)",
                        host = server.host,
                        port = server.port,
                        region = server.region,
                        description = "[debug] Pin directly to $location server (${server.host})"
                    ))
                }
        }

        return options
    }

    /**
     * Debug options are included so that a stored debug id still resolves. Fixed options come
     * first, so on an id clash find() returns the fixed one.
     */
    fun getServerOption(id: String): ServerOption? =
        getServerOptions(includeDebugServers = true).find { it.id == id }

    /**
     * Display names shown without debug options can still be matched here, and so can debug
     * labels.
     */
    fun getServerOptionByDisplayName(displayName: String): ServerOption? =
        getServerOptions(includeDebugServers = true).find { it.displayName == displayName }

    /**
     * Get display names for Spinner adapter: Auto + per-region + Custom only,
     * without debug pins.
     */
    fun getServerDisplayNames(): List<String> = getServerOptions().map { it.displayName }

    /**
     * Get server by serverName.
     */
    fun getServer(named: String): ServerInfo? {
        // Only servers from the last successful fetch are searched. If serverName values repeat,
        // the first match is returned.
        return _availableServers.value.find { it.serverName == named }
    }
}
