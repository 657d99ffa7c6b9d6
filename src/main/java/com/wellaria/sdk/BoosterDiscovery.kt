/*
 * Advertises this device as a streamer and browses for other streamers over DNS-SD through the
 * platform NsdManager. startAdvertising registers a service whose TXT attributes carry the control
 * port, the upload server and a shortened API key. The registered port comes from a local UDP
 * socket that stays open until stopAdvertising. startBrowsing's discovery listener queues each
 * found service into pendingResolves, and resolveNext/resolveDone run those resolves one at a
 * time. Each resolve builds a StreamerInfo per service name into knownStreamers and fires
 * onStreamerFound, while onServiceLost removes the entry and fires onStreamerLost. Each start
 * method calls its stop counterpart first, so repeat calls replace listeners rather than stacking
 * them.
 */
package com.wellaria.sdk

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.DatagramSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Discovers and advertises WellaRia streamers on the local network.
 *
 * Streamers advertise as mDNS services,
 * and boosters browse for them.
 *
 * Service type: _wellaria._udp.
 * TXT records: port=controlPort, shost=serverHost, sport=serverPort,
 *   akey=first ≤200 chars of app API key (DNS TXT 255-byte strings).
 */
class BoosterDiscovery(private val context: Context) {

    companion object {
        private const val TAG = "BoosterDiscovery"
        const val SERVICE_TYPE = "_wellaria._udp."
        /** DNS-SD TXT strings must be ≤255 bytes each. Keep margin for UTF-8. */
        private const val MAX_MDNS_TXT_ATTR_CHARS = 200
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Held open while advertising so the port it was given stays bound; closed and cleared in
     * stopAdvertising.
     */
    private var advertiseSocket: DatagramSocket? = null

    /** Services waiting to be resolved; older platforms allow one resolve at a time. */
    private val pendingResolves = ArrayDeque<Pair<NsdServiceInfo, NsdManager.ResolveListener>>()
    /**
     * True while a resolveService call is outstanding; read and written only under the
     * pendingResolves lock, and cleared by resolveDone from either resolve callback.
     */
    private var resolving = false

    /** Map of service name → StreamerInfo (resolved services) */
    internal val knownStreamers = ConcurrentHashMap<String, StreamerInfo>()

    /** Callback when a streamer is discovered */
    var onStreamerFound: ((StreamerInfo) -> Unit)? = null

    /** Callback when a streamer goes away */
    var onStreamerLost: ((StreamerInfo) -> Unit)? = null

    /**
     * Advertise this device as a streamer with its control port and server info.
     * [apiKey] is copied into TXT `akey` when non-empty.
     */
    fun startAdvertising(name: String, port: Int, serverHost: String, serverPort: Int, apiKey: String = "") {
        // Unregisters any earlier registration and closes its socket first, so a repeated call
        // leaves only the new listener registered.
        stopAdvertising()

        // Port 0 lets the OS pick a free UDP port; that port becomes the advertised SRV port,
        // while the real control port travels in the TXT port attribute.
        advertiseSocket = DatagramSocket(0)
        val actualPort = advertiseSocket!!.localPort

        var akeyAttr = apiKey
        // Truncation counts chars, not bytes: a 250-char key keeps its first 200 chars.
        if (akeyAttr.length > MAX_MDNS_TXT_ATTR_CHARS) {
            Log.w(TAG, "Truncating akey for mDNS TXT (${akeyAttr.length} → $MAX_MDNS_TXT_ATTR_CHARS chars); boosters can use app API key as fallback")
            akeyAttr = akeyAttr.take(MAX_MDNS_TXT_ATTR_CHARS)
        }

        val serviceInfo = NsdServiceInfo().apply {
            serviceName = name
            serviceType = SERVICE_TYPE
            setPort(actualPort)
            setAttribute("port", port.toString())
            setAttribute("shost", serverHost)
            setAttribute("sport", serverPort.toString())
            // An empty key is left out entirely, so resolvers find no akey attribute and fall back
            // to an empty string.
            if (akeyAttr.isNotEmpty()) {
                setAttribute("akey", akeyAttr)
            }
        }

        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.i(TAG, "Advertising as streamer: ${info.serviceName}")
            }
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Advertise failed: error=$errorCode")
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {
                Log.i(TAG, "Stopped advertising")
            }
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Unadvertise failed: error=$errorCode")
            }
        }

        Log.i(TAG, "startAdvertising: name=$name, controlPort=$port, server=$serverHost:$serverPort, nsdPort=$actualPort")
        // Registration completes asynchronously, and the listener above only logs its outcome, so
        // a failed registration shows up only in the log.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)
    }

    /**
     * Browse for WellaRia streamers on the local network.
     * Resolves each discovered service to get host/port/server info.
     */
    fun startBrowsing() {
        // Stops any previous discovery and drops its queued resolves, so at most one discovery
        // listener is active.
        stopBrowsing()
        knownStreamers.clear()

        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "Browsing for streamers...")
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                Log.i(TAG, "Found service: ${info.serviceName}")
                // A fresh listener per found service; both callbacks call resolveDone first, so
                // the queue advances even when a resolve fails.
                val listener = object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        resolveDone()
                        Log.e(TAG, "Resolve failed for ${info.serviceName}: error=$errorCode")
                    }

                    override fun onServiceResolved(info: NsdServiceInfo) {
                        resolveDone()
                        val name = info.serviceName ?: return
                        // An unresolved host becomes an empty string rather than null.
                        val host = info.host?.hostAddress ?: ""
                        val controlPort = info.attributes["port"]?.let { String(it) }
                        val serverHost = info.attributes["shost"]?.let { String(it) } ?: ""
                        // A missing or non-numeric sport yields 0; a missing shost yields an empty
                        // string.
                        val serverPort = info.attributes["sport"]?.let { String(it).toIntOrNull() } ?: 0
                        val apiKey = info.attributes["akey"]?.let { String(it) } ?: ""

                        // Falls back to the SRV port when the TXT port is absent or not a number;
                        // for an advertiser built by startAdvertising that is the port of its
                        // advertise socket.
                        val controlPortInt = controlPort?.toIntOrNull() ?: info.port
                        // Only the first 8 chars of the key reach the log.
                        val apiKeyPreview = if (apiKey.isEmpty()) "(none)" else apiKey.take(8) + "..."
                        Log.i(TAG, "Resolved '$name': host=$host, controlPort=$controlPortInt, server=$serverHost:$serverPort, apiKey=$apiKeyPreview")

                        // Reuses the id of an earlier entry with the same name, otherwise derives
                        // a name-based UUID, so the same service name maps to the same id every
                        // time.
                        val streamerId = knownStreamers[name]?.id ?: UUID.nameUUIDFromBytes(name.toByteArray()).toString()
                        val streamer = StreamerInfo(
                            id = streamerId,
                            name = name,
                            host = host,
                            controlPort = controlPortInt,
                            serverHost = serverHost,
                            serverPort = serverPort,
                            apiKey = apiKey
                        )
                        // Resolving the same name again overwrites the entry and fires
                        // onStreamerFound again.
                        knownStreamers[name] = streamer
                        onStreamerFound?.invoke(streamer)
                    }
                }
                // Queue access always happens under the queue's own lock, the same lock
                // stopBrowsing takes to clear it.
                synchronized(pendingResolves) { pendingResolves.addLast(info to listener) }
                resolveNext()
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                val name = info.serviceName ?: return
                Log.i(TAG, "Streamer lost: $name")
                // Only streamers that finished resolving fire onStreamerLost; an unknown name is
                // ignored.
                knownStreamers.remove(name)?.let { onStreamerLost?.invoke(it) }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "Discovery stopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Discovery start failed: error=$errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Discovery stop failed: error=$errorCode")
            }
        }

        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)
    }

    /**
     * Starts the head of the queue only when nothing is in flight, keeping at most one resolve
     * outstanding; the resolveService call itself runs outside the lock.
     */
    private fun resolveNext() {
        val next = synchronized(pendingResolves) {
            if (resolving) return
            pendingResolves.removeFirstOrNull()?.also { resolving = true } ?: return
        }
        @Suppress("DEPRECATION")
        nsdManager.resolveService(next.first, next.second)
    }

    /**
     * Clears the in-flight flag before pulling the next item, so services found as A, B, C resolve
     * in that order, each after the previous callback.
     */
    private fun resolveDone() {
        synchronized(pendingResolves) { resolving = false }
        resolveNext()
    }

    fun stopAdvertising() {
        registrationListener?.let {
            // Any exception from unregistering is ignored, so this can be called when nothing is
            // registered.
            try { nsdManager.unregisterService(it) } catch (_: Exception) {}
        }
        registrationListener = null
        advertiseSocket?.close()
        advertiseSocket = null
    }

    fun stopBrowsing() {
        discoveryListener?.let {
            try { nsdManager.stopServiceDiscovery(it) } catch (_: Exception) {}
        }
        discoveryListener = null
        // Clearing the queue leaves resolving as it is; a resolve still in flight clears it when
        // its callback arrives.
        synchronized(pendingResolves) { pendingResolves.clear() }
        knownStreamers.clear()
    }

    /**
     * Stops both roles; each part tolerates already being stopped.
     */
    fun stop() {
        stopAdvertising()
        stopBrowsing()
    }
}
