package com.wellaria.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * WiFi multicast transport with unicast and pull-mode fallbacks.
 *
 * ## Sender
 *
 * Multicasts every packet to 239.79.66.1 (TTL=1) and also runs a pull
 * listener: boosters that send a hello datagram are registered as pull
 * clients and receive a unicast copy of every outgoing packet. If the
 * multicast send socket fails, every packet goes by unicast to each
 * registered booster endpoint instead.
 *
 * ## Receiver
 *
 * Joins the multicast group. If the join fails, or no packet arrives within
 * [MULTICAST_JOIN_TIMEOUT_MS], the receiver switches to pull-mode when the
 * streamer host is known, otherwise to a plain unicast listener.
 *
 * ## Transport mode
 *
 *  MULTICAST — default. Sender sends to 239.79.66.1, boosters join the group.
 *  UNICAST   — set once a receiver has switched to unicast or pull-mode,
 *              or the sender to unicast fan-out.
 */
class WiFiMulticaster(private val context: Context) {
    companion object {
        private const val TAG = "WiFiMulticaster"
        const val DEFAULT_MULTICAST_GROUP = "239.79.66.1"
        const val DEFAULT_MEDIA_PORT = 28100
        const val MAX_PACKET_SIZE = 1500

        /** If multicast receive gets no packets after this many ms, the
         *  receiver falls back to pull-mode or unicast.
         */
        const val MULTICAST_JOIN_TIMEOUT_MS = 5000L

        const val DELIVERY_THRESHOLD = 0.8
    }

    /** Transport mode — multicast is default, unicast covers the fallbacks. */
    enum class TransportMode {
        MULTICAST,
        UNICAST
    }

    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    // Multicast-specific
    private var multicastSendSocket: MulticastSocket? = null
    private var multicastRecvSocket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    // Registered booster endpoints
    // Key: booster ID → Value: InetSocketAddress (IP + media port)
    private val boosterEndpoints = java.util.concurrent.ConcurrentHashMap<String, InetSocketAddress>()
    private var unicastSendSocket: DatagramSocket? = null
    private var unicastRecvSocket: DatagramSocket? = null

    // Pull-mode sender: streamer listens for hello packets from boosters
    // and unicasts each outgoing packet to every registered pull client.
    // Active whenever the streamer is running, regardless of multicast/unicast mode.
    private var pullListenerSocket: DatagramSocket? = null
    internal val pullClients = java.util.concurrent.ConcurrentHashMap<String, InetSocketAddress>()
    private var pullListenerJob: Job? = null

    // Pull-mode booster: booster sends a hello packet to the streamer,
    // then receives unicast packets from it via pullSocket.
    private var pullSocket: DatagramSocket? = null

    @Volatile
    var transportMode = TransportMode.MULTICAST
        private set

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var receiveJob: Job? = null
    private var multicastWatchdog: Job? = null

    private var groupAddress: java.net.InetAddress? = null
    private var sendPort: Int = DEFAULT_MEDIA_PORT
    private var wifiInterface: NetworkInterface? = null
    private var wifiNetwork: Network? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Number of packets received since start (for debugging / fallback logic). */
    @Volatile
    private var packetsReceivedCount: Long = 0

    var onPacketReceived: ((ByteArray, Int) -> Unit)? = null

    /** Fired when the receiver switches to unicast or pull-mode. */
    var onTransportModeChanged: ((TransportMode) -> Unit)? = null

    @Volatile
    var isActive: Boolean = false
        private set

    fun isMulticast(): Boolean = transportMode == TransportMode.MULTICAST

    fun isUnicast(): Boolean = transportMode == TransportMode.UNICAST

    // ─── Network acquisition ─────────────────────────────────────────────────

    private fun acquireWifiNetwork(callback: (Network?) -> Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm

        val netCallback = object : ConnectivityManager.NetworkCallback() {
            private var fired = false

            override fun onAvailable(network: Network) {
                if (fired) return
                fired = true
                wifiNetwork = network
                callback(network)
            }

            override fun onUnavailable() {
                if (fired) return
                fired = true
                Log.e(TAG, "WiFi network unavailable")
                callback(null)
            }
        }
        networkCallback = netCallback

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        cm.requestNetwork(request, netCallback)
    }

    // ─── Receive loop — multicast ────────────────────────────────────────────

    private suspend fun multicastReceiveLoop() {
        val buffer = ByteArray(MAX_PACKET_SIZE)
        while (isActive) {
            val socket = multicastRecvSocket ?: break
            try {
                val packet = DatagramPacket(buffer, MAX_PACKET_SIZE)
                socket.receive(packet)
                if (packet.length > 0) {
                    packetsReceivedCount++
                    if (packetsReceivedCount == 1L) {
                        Log.i(TAG, "First multicast packet received!")
                        // Cancel watchdog — multicast joined and working
                        multicastWatchdog?.cancel()
                    }
                    onPacketReceived?.invoke(buffer.copyOf(packet.length), packet.length)
                }
            } catch (e: SocketTimeoutException) {
                // Normal — loop checks isActive
            } catch (e: SocketException) {
                Log.d(TAG, "Multicast socket closed")
                break
            } catch (e: Exception) {
                if (isActive) Log.w(TAG, "Multicast receive error: ${e.message}")
                break
            }
        }
        Log.d(TAG, "Multicast receive loop exited (active=$isActive, packets=$packetsReceivedCount)")
    }

    // ─── Receive loop — unicast ──────────────────────────────────────────────

    /** Unicast receive loop — reads from [unicastRecvSocket]. */
    internal suspend fun unicastReceiveLoop() {
        val buffer = ByteArray(MAX_PACKET_SIZE)
        while (isActive) {
            val socket = unicastRecvSocket ?: break
            try {
                val packet = DatagramPacket(buffer, MAX_PACKET_SIZE)
                socket.receive(packet)
                if (packet.length > 0) {
                    packetsReceivedCount++
                    onPacketReceived?.invoke(buffer.copyOf(packet.length), packet.length)
                }
            } catch (e: SocketTimeoutException) {
                // Normal
            } catch (e: SocketException) {
                break
            } catch (e: Exception) {
                if (isActive) Log.w(TAG, "Unicast receive error: ${e.message}")
                break
            }
        }
    }

    /** Pull-mode receive loop — uses [pullSocket] instead of [unicastRecvSocket]. */
    internal suspend fun pullReceiveLoop() {
        val buffer = ByteArray(MAX_PACKET_SIZE)
        while (isActive) {
            val socket = pullSocket ?: break
            try {
                val packet = DatagramPacket(buffer, MAX_PACKET_SIZE)
                socket.receive(packet)
                if (packet.length > 0) {
                    packetsReceivedCount++
                    if (packetsReceivedCount == 1L) {
                        Log.i(TAG, "First pull-mode packet received!")
                    }
                    onPacketReceived?.invoke(buffer.copyOf(packet.length), packet.length)
                }
            } catch (e: SocketTimeoutException) {
                // Normal
            } catch (e: SocketException) {
                Log.d(TAG, "Pull socket closed")
                break
            } catch (e: Exception) {
                if (isActive) Log.w(TAG, "Pull receive error: ${e.message}")
                break
            }
        }
    }

    // ─── WiFi interface resolution ────────────────────────────────────────────

    private fun resolveWifiInterface(network: Network): NetworkInterface? {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val linkProps = cm.getLinkProperties(network)
            val ifaceName = linkProps?.interfaceName

            if (ifaceName != null) {
                val iface = NetworkInterface.getByName(ifaceName)
                Log.d(TAG, "Resolved WiFi interface: $ifaceName (${iface?.inetAddresses?.toList()?.firstOrNull()})")
                return iface
            } else {
                Log.w(TAG, "No interface name in LinkProperties — multicast join may use wrong interface")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve WiFi interface: ${e.message}")
        }
        return null
    }

    // ─── Pull-mode ────────────────────────────────────────────────────────────

    /** Streamer-side: start listening for pull-client hello packets.
     *  Registers clients by their source addresses. */
    private fun startPullListener(network: Network, port: Int) {
        val socket: DatagramSocket
        var opened: DatagramSocket? = null
        try {
            // Create unbound first so reuseAddress is set before bind
            socket = DatagramSocket(null).also { opened = it }
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
            network.bindSocket(socket)
            socket.soTimeout = 500
        } catch (e: Exception) {
            Log.e(TAG, "Pull-mode listener failed: ${e.message}")
            opened?.close()
            return
        }

        pullListenerSocket = socket
        Log.i(TAG, "Pull-mode listener ready on port $port")

        pullListenerJob = scope.launch {
            val buf = ByteArray(MAX_PACKET_SIZE)
            // Runs until this coroutine is cancelled
            while (this.isActive) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    if (packet.length > 0) {
                        val key = "${packet.address.hostAddress}:${packet.port}"
                        if (!pullClients.containsKey(key)) {
                            pullClients[key] = InetSocketAddress(packet.address, packet.port)
                            Log.i(TAG, "Pull client registered: $key (total=${pullClients.size})")
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    // Normal
                } catch (e: SocketException) {
                    break
                } catch (e: Exception) {
                    if (this.isActive) Log.w(TAG, "Pull listener error: ${e.message}")
                    break
                }
            }
        }
    }

    /** Booster-side pull-mode: leave multicast group, close multicast socket AND
     *  MulticastLock, bind a plain (non-multicast) UDP socket to the WiFi Network,
     *  send a hello datagram to the streamer, then receive packets from it. */
    private suspend fun startPullReceive(network: Network, host: String, port: Int) {
        Log.i(TAG, "Starting pull-mode receive to $host:$port")

        // Leave multicast group if we joined one
        try {
            wifiInterface?.let { iface ->
                groupAddress?.let { addr ->
                    multicastRecvSocket?.leaveGroup(InetSocketAddress(addr, DEFAULT_MEDIA_PORT), iface)
                }
            } ?: groupAddress?.let { addr ->
                multicastRecvSocket?.leaveGroup(addr)
            }
        } catch (e: Exception) {
            // Socket might already be closed
        }
        multicastRecvSocket?.close()
        multicastRecvSocket = null
        receiveJob?.cancel()
        receiveJob?.join()
        receiveJob = null

        // Release MulticastLock before switching to pull mode
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null

        // Open a plain socket and bind it to the WiFi Network.
        var opened: DatagramSocket? = null
        try {
            val streamerAddr = java.net.InetAddress.getByName(host)
            val socket = DatagramSocket().also { opened = it }
            network.bindSocket(socket)
            socket.soTimeout = 500
            // Send a hello so the streamer sees our address and adds us to pullClients
            val hello = byteArrayOf(1)
            socket.send(DatagramPacket(hello, hello.size, streamerAddr, port))
            Log.i(TAG, "Pull-mode hello sent to $host:$port (local port=${socket.localPort})")

            pullSocket = socket
            transportMode = TransportMode.UNICAST
            isActive = true
            Log.i(TAG, "Pull-mode listening for packets from $host:$port")
            onTransportModeChanged?.invoke(TransportMode.UNICAST)

            receiveJob = scope.launch {
                // Repeat the hello until the first packet arrives
                launch {
                    while (pullSocket === socket && packetsReceivedCount == 0L) {
                        delay(MULTICAST_JOIN_TIMEOUT_MS)
                        if (pullSocket !== socket || packetsReceivedCount != 0L) break
                        try {
                            socket.send(DatagramPacket(hello, hello.size, streamerAddr, port))
                        } catch (e: Exception) {
                            break
                        }
                    }
                }
                pullReceiveLoop()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Pull-mode receive failed: ${e.message}")
            if (pullSocket !== opened) opened?.close()
        }
    }

    // ─── Fallback receive — unicast ──────────────────────────────────────────

    /**
     * Tears down multicast receive and listens with a plain UDP socket
     * bound to the WiFi Network instead.
     */
    private suspend fun switchToUnicastReceive(network: Network, port: Int) {
        Log.i(TAG, "Switching to unicast receive on port $port")

        // Tear down multicast
        try {
            wifiInterface?.let { iface ->
                groupAddress?.let { addr ->
                    multicastRecvSocket?.leaveGroup(InetSocketAddress(addr, DEFAULT_MEDIA_PORT), iface)
                }
            } ?: groupAddress?.let { addr ->
                multicastRecvSocket?.leaveGroup(addr)
            }
        } catch (e: Exception) {
            // Socket might already be closed
        }
        multicastRecvSocket?.close()
        multicastRecvSocket = null
        receiveJob?.cancel()
        receiveJob?.join()
        receiveJob = null
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null

        var opened: DatagramSocket? = null
        try {
            val socket = DatagramSocket(null).also { opened = it }
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
            network.bindSocket(socket)
            socket.soTimeout = 100
            unicastRecvSocket = socket
            transportMode = TransportMode.UNICAST
            isActive = true

            Log.i(TAG, "Unicast receiver listening on port $port")
            onTransportModeChanged?.invoke(TransportMode.UNICAST)

            // Start unicast receive loop
            receiveJob = scope.launch {
                unicastReceiveLoop()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unicast receive also failed: ${e.message}")
            if (unicastRecvSocket !== opened) opened?.close()
        }
    }

    // ─── Fallback send — unicast ──────────────────────────────────────────────

    /**
     * Replaces the multicast send socket with a plain UDP socket bound
     * to the WiFi Network.
     */
    private fun switchToUnicastSend(network: Network, port: Int) {
        multicastSendSocket?.close()
        multicastSendSocket = null

        try {
            val socket = DatagramSocket()
            try { network.bindSocket(socket) } catch (e: Exception) { socket.close(); throw e }
            unicastSendSocket = socket
            transportMode = TransportMode.UNICAST
            isActive = true

            Log.i(TAG, "Unicast fan-out sender ready")
            onTransportModeChanged?.invoke(TransportMode.UNICAST)
        } catch (e: Exception) {
            Log.e(TAG, "Unicast send socket also failed: ${e.message}")
        }
    }

    // ─── Try multicast receive ────────────────────────────────────────────────

    /**
     * Attempts to bind the multicast receive socket and join the group.
     * If the join fails or no packets arrive within
     * MULTICAST_JOIN_TIMEOUT_MS, falls back to pull-mode or unicast.
     */
    private fun tryMulticastReceive(network: Network, port: Int, streamerHost: String? = null) {
        // Multicast receive needs a MulticastLock
        val lock = wifiManager.createMulticastLock("wellaria-booster")
        lock.setReferenceCounted(false)
        lock.acquire()
        multicastLock = lock
        Log.i(TAG, "MulticastLock acquired")

        val socket: MulticastSocket
        var opened: MulticastSocket? = null
        try {
            socket = MulticastSocket(port).also { opened = it }
            network.bindSocket(socket)

            val nif = resolveWifiInterface(network)
            wifiInterface = nif
            if (nif != null) {
                socket.networkInterface = nif
                socket.joinGroup(InetSocketAddress(groupAddress!!, port), nif)
                Log.i(TAG, "Joined multicast group $DEFAULT_MULTICAST_GROUP:$port on interface ${nif.name}")
            } else {
                socket.joinGroup(groupAddress!!)
                Log.i(TAG, "Joined multicast group $DEFAULT_MULTICAST_GROUP:$port on default interface (WiFi iface not resolved)")
            }
            try {
                socket.soTimeout = 500
            } catch (e: Exception) {
                // Ignored if the timeout cannot be set
            }
        } catch (e: Exception) {
            Log.e(TAG, "Multicast receive failed: ${e.message}")
            opened?.close()
            // Fall back immediately — either pull-mode or unicast
            if (streamerHost != null) {
                scope.launch {
                    startPullReceive(network, streamerHost, port)
                }
            } else {
                scope.launch {
                    switchToUnicastReceive(network, port)
                }
            }
            return
        }

        multicastRecvSocket = socket
        transportMode = TransportMode.MULTICAST
        isActive = true

        Log.i(TAG, "Multicast receiver ready — waiting for packets (watchdog=${MULTICAST_JOIN_TIMEOUT_MS}ms)")

        // Start multicast receive loop
        receiveJob = scope.launch {
            Log.d(TAG, "Multicast receive loop started")
            multicastReceiveLoop()
        }

        // Start watchdog — if no packets arrive in [MULTICAST_JOIN_TIMEOUT_MS],
        // fall back to pull-mode (if streamer host is known) or unicast.
        multicastWatchdog = scope.launch {
            delay(MULTICAST_JOIN_TIMEOUT_MS)
            if (packetsReceivedCount == 0L && multicastRecvSocket != null) {
                if (streamerHost != null) {
                    Log.w(TAG, "Watchdog: no multicast packets after ${MULTICAST_JOIN_TIMEOUT_MS}ms — starting pull-mode to $streamerHost")
                    startPullReceive(network, streamerHost, port)
                } else {
                    Log.w(TAG, "Watchdog: no multicast packets after ${MULTICAST_JOIN_TIMEOUT_MS}ms — no streamer host for pull-mode")
                    switchToUnicastReceive(network, port)
                }
            }
        }
    }

    // ─── Booster endpoints / send ────────────────────────────────────────────

    /**
     * Register a booster's media port as a unicast endpoint.
     * The booster ID is used to deregister when the booster disconnects.
     */
    fun registerBoosterEndpoint(id: String, host: String, port: Int) {
        boosterEndpoints[id] = InetSocketAddress(host, port)
        val transport = if (transportMode == TransportMode.UNICAST) "unicast" else "multicast"
        Log.i(TAG, "Registered booster $id for $transport")
    }

    /** Unregister a booster endpoint when the booster disconnects. */
    fun unregisterBooster(id: String) {
        boosterEndpoints.remove(id)
    }

    /** Send a packet to the multicast group (or, after the unicast send fallback, to every
     *  registered booster endpoint) and to every registered pull client. */
    fun send(data: ByteArray, length: Int) {
        if (!isActive) return
        try {
            // Multicast send
            multicastSendSocket?.let { s ->
                try {
                    val packet = DatagramPacket(data, length, groupAddress!!, sendPort)
                    s.send(packet)
                } catch (e: Exception) {
                    Log.e(TAG, "Send error: ${e.message}")
                }
            }

            // Unicast fan-out — only once switchToUnicastSend has replaced the multicast socket
            unicastSendSocket?.let { s ->
                for ((_, endpoint) in boosterEndpoints) {
                    try {
                        s.send(DatagramPacket(data, length, endpoint))
                    } catch (e: Exception) {
                        Log.w(TAG, "Unicast send error: ${e.message}")
                    }
                }
            }

            // Pull-mode fan-out — independent of multicast/unicast
            pullListenerSocket?.let { s ->
                for ((_, endpoint) in pullClients) {
                    try {
                        val packet = DatagramPacket(data, length, endpoint.address, endpoint.port)
                        s.send(packet)
                    } catch (e: Exception) {
                        Log.w(TAG, "Pull client send error: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send error: ${e.message}")
        }
    }

    // ─── Start / Stop ────────────────────────────────────────────────────────

    /**
     * Acquire the WiFi Network and start receiving on it.
     * Tries multicast first; falls back to pull-mode if streamerHost is
     * provided, otherwise to unicast.
     */
    @Throws(UnknownHostException::class)
    fun startReceiving(port: Int = DEFAULT_MEDIA_PORT, streamerHost: String? = null) {
        groupAddress = java.net.InetAddress.getByName(DEFAULT_MULTICAST_GROUP)

        acquireWifiNetwork { network ->
            if (network == null) {
                Log.e(TAG, "Cannot start receiving: no WiFi")
                return@acquireWifiNetwork
            }
            tryMulticastReceive(network, port, streamerHost)
        }
    }

    /**
     * Acquire the WiFi Network and start sending on it.
     * Uses multicast (TTL=1), or unicast fan-out if the multicast socket
     * fails, and always starts the pull-mode listener.
     */
    @Throws(UnknownHostException::class)
    fun startSending(port: Int = DEFAULT_MEDIA_PORT) {
        groupAddress = java.net.InetAddress.getByName(DEFAULT_MULTICAST_GROUP)
        sendPort = port

        acquireWifiNetwork { network ->
            if (network == null) {
                Log.e(TAG, "Cannot start sending: no WiFi network")
                return@acquireWifiNetwork
            }

            var opened: MulticastSocket? = null
            try {
                val socket = MulticastSocket().also { opened = it }
                network.bindSocket(socket)
                socket.timeToLive = 1
                // Route outgoing multicast via the WiFi interface explicitly.
                val iface = resolveWifiInterface(network)
                if (iface != null) {
                    socket.networkInterface = iface
                    wifiInterface = iface
                    Log.i(TAG, "Multicast sender bound to interface ${iface.name}")
                }
                multicastSendSocket = socket
                transportMode = TransportMode.MULTICAST
                isActive = true
                Log.i(TAG, "Multicast sender ready on $DEFAULT_MULTICAST_GROUP:$port (TTL=1)")
            } catch (e: Exception) {
                Log.e(TAG, "Multicast send socket failed: ${e.message}")
                opened?.close()
                switchToUnicastSend(network, port)
            }

            // Always start pull listener, even if the multicast socket failed
            startPullListener(network, port)
        }
    }

    fun stop() {
        isActive = false

        multicastWatchdog?.cancel()
        multicastWatchdog = null
        receiveJob?.cancel()
        receiveJob = null

        // Multicast cleanup
        try {
            wifiInterface?.let { iface ->
                groupAddress?.let { addr ->
                    multicastRecvSocket?.leaveGroup(InetSocketAddress(addr, DEFAULT_MEDIA_PORT), iface)
                }
            } ?: groupAddress?.let { addr ->
                multicastRecvSocket?.leaveGroup(addr)
            }
        } catch (e: Exception) {
            // Socket might already be closed
        }
        multicastRecvSocket?.close()
        multicastRecvSocket = null
        multicastSendSocket?.close()
        multicastSendSocket = null

        // Unicast cleanup
        unicastSendSocket?.close()
        unicastSendSocket = null
        unicastRecvSocket?.close()
        unicastRecvSocket = null

        // Pull-mode cleanup
        pullListenerJob?.cancel()
        pullListenerJob = null
        pullListenerSocket?.close()
        pullListenerSocket = null
        pullClients.clear()
        pullSocket?.close()
        pullSocket = null

        // MulticastLock cleanup
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null

        wifiInterface = null
        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                // Already unregistered
            }
        }
        networkCallback = null
        boosterEndpoints.clear()
        packetsReceivedCount = 0

        Log.i(TAG, "Multicaster stopped")
    }
}
