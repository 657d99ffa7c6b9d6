/*
 * Runs a UDP control link over the phone's WiFi network: connect() or startListening() first
 * obtains a WiFi Network through ConnectivityManager, then binds a DatagramSocket to it and
 * launches receiveLoop on an IO coroutine. Send methods build c_2 messages and send them as UTF-8
 * datagrams, either to one entry of the connections map or to every entry. Incoming datagrams are
 * parsed in handleReceivedData and passed to the public callbacks. The connections map is shared
 * by both paths: connect seeds the "streamer" entry, and received health reports or join requests
 * add the sender's address and port. stop() tears down the loop, the socket, the map and the
 * network callback.
 */
package com.wellaria.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Base64
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

import r7.c_2

/**
 * Manages the UDP unicast control channel between phone boosters and
 * the streamer.
 *
 * Listens on [DEFAULT_CONTROL_PORT] by default and exchanges health
 * reports, heartbeats, join requests/accepts, and responsibility
 * updates.
 *
 * JSON messages are UTF-8 encoded on the wire.
 */
internal class WiFiControlChannel {
    companion object {
        private const val TAG = "ControlChannel"
        const val DEFAULT_CONTROL_PORT = 28101
        /**
         * Receive buffer size in bytes; DatagramPacket cuts a longer datagram to its first 1024
         * bytes, which would usually leave text that fails to parse, and sendJSON does not check
         * this limit on the way out.
         */
        const val MAX_MESSAGE_SIZE = 1024
    }

    /**
     * SupervisorJob keeps the scope usable after one receive coroutine fails; the IO dispatcher
     * suits the blocking socket.receive call.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var socket: DatagramSocket? = null
    private var receiveJob: Job? = null
    /**
     * Written from the caller or the network callback thread and read by the receive loop on an IO
     * thread, so it must be volatile.
     */
    @Volatile private var running = false

    private var wifiNetwork: Network? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Holds only the most recently registered callback; stop() unregisters this one.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Known booster/streamer connections for unicast send (thread-safe)
    private val connections = java.util.concurrent.ConcurrentHashMap<String, Pair<InetAddress, Int>>()

    // Streamer address resolved in connect(); session control messages must originate here
    @Volatile private var streamerAddress: InetAddress? = null

    // ── Callbacks ──────────────────────────────────────────────────

    var onHealthReport: ((BoosterHealthReport) -> Unit)? = null
    var onHeartbeatAck: ((String) -> Unit)? = null
    var onJoinRequest: ((String, String, String) -> Unit)? = null
    var onJoinAccept: ((ByteArray, ByteArray) -> Unit)? = null
    var onResponsibilityUpdate: ((ResponsibilitySet) -> Unit)? = null
    var onLeave: ((String) -> Unit)? = null

    // ── Lifecycle ──────────────────────────────────────────────────

    fun connect(
        context: Context,
        host: String,
        port: Int,
        onReady: (() -> Unit)? = null
    ) {
        Log.i(TAG, "connect: initiating to $host:$port (waiting for WiFi network...)")
        // Socket setup is deferred until a WiFi network is available, so connect returns at once;
        // onReady is the only signal that the link is up, and it never fires if WiFi never
        // appears.
        acquireWifiAndRun(context) { network ->
            try {
                // The callback stays registered, so onAvailable can fire again for a new network;
                // the old loop and socket are shut down first so that two loops never read from
                // two sockets.
                receiveJob?.cancel()
                socket?.close()
                Log.d(TAG, "connect: creating DatagramSocket and binding to WiFi network")
                // bindSocket routes this socket's traffic over WiFi even when cellular is the
                // default network; the socket is closed on failure so it is not leaked.
                socket = DatagramSocket().also { sock ->
                    try { network.bindSocket(sock) } catch (e: Exception) { sock.close(); throw e }
                }
                // The 100 ms timeout makes receive return regularly, so the loop re-checks running
                // and cancellation and stops within about 100 ms.
                socket?.soTimeout = 100 // ms
                running = true

                Log.d(TAG, "connect: resolving host $host")
                val hostAddr = InetAddress.getByName(host)
                // Set before the loop starts, so a JOIN_ACCEPT that arrives immediately already
                // passes isFromStreamer.
                streamerAddress = hostAddr
                connections["streamer"] = Pair(hostAddr, port)
                Log.i(TAG, "connect: socket ready → streamer at $hostAddr:$port (local port=${socket?.localPort})")

                receiveJob = scope.launch { receiveLoop() }
                Log.d(TAG, "connect: receive loop started, invoking onReady callback=${onReady != null}")
                // Runs on the network callback thread after the socket exists and the streamer
                // entry is stored, so sends made from onReady reach the streamer.
                onReady?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "connect: FAILED to $host:$port — ${e.javaClass.simpleName}: ${e.message}")
                // Resets the socket so later sends and loop checks see no half-built socket.
                running = false
                socket?.close()
                socket = null
            }
        }
    }

    /**
     * Start listening for control messages.
     * Binds the UDP socket to the WiFi network.
     */
    fun startListening(context: Context, port: Int = DEFAULT_CONTROL_PORT) {
        acquireWifiAndRun(context) { network ->
            try {
                receiveJob?.cancel()
                socket?.close()
                // Binds a fixed local port so peers know where to send; if the port is taken, the
                // exception is logged by the catch below.
                socket = DatagramSocket(port).also { sock ->
                    try { network.bindSocket(sock) } catch (e: Exception) { sock.close(); throw e }
                }
                socket?.soTimeout = 100
                running = true
                Log.i(TAG, "Listening on port $port (bound to WiFi)")

                receiveJob = scope.launch { receiveLoop() }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start listener: ${e.message}")
            }
        }
    }

    fun stop() {
        // Cleared before the socket is closed, so the exception this makes in the receive loop is
        // not logged as an error.
        running = false
        receiveJob?.cancel()
        receiveJob = null
        socket?.close()
        socket = null
        streamerAddress = null
        // Removes every peer, including the streamer; sends then reach nobody until connect,
        // registerBooster or a received health report or join request adds entries again.
        connections.clear()
        // Unregistering can throw if the callback is already gone; that is ignored so stop always
        // finishes.
        networkCallback?.let {
            try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
        Log.i(TAG, "Control channel stopped")
    }

    /**
     * Request the WiFi network and execute [action] once available.
     */
    private fun acquireWifiAndRun(context: Context, action: (Network) -> Unit) {
        // Kept so that stop() can unregister the callback later.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        Log.d(TAG, "acquireWifiAndRun: requesting WiFi network...")
        // This callback is not unregistered after the first onAvailable, so action can run again
        // each time a matching network becomes available.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "acquireWifiAndRun: WiFi network acquired (network=$network)")
                wifiNetwork = network
                action(network)
            }
            // Only logs; the socket bound to the lost network is not closed here.
            override fun onLost(network: Network) {
                Log.w(TAG, "acquireWifiAndRun: WiFi network lost (network=$network)")
            }
            override fun onUnavailable() {
                Log.e(TAG, "acquireWifiAndRun: WiFi network unavailable — no WiFi connected?")
            }
        }.also { networkCallback = it }
        cm.requestNetwork(request, callback)
    }

    // ── Sending ────────────────────────────────────────────────────

    /**
     * Broadcast a message to all known connections.
     */
    private fun broadcastMessage(json: c_2) {
        // ConcurrentHashMap iteration is weakly consistent, so the receive thread can add peers
        // during a broadcast without a ConcurrentModificationException.
        for ((_, conn) in connections) {
            sendJSON(json, conn.first, conn.second)
        }
    }

    fun sendHealthReport(report: BoosterHealthReport) {
        // Goes to every known entry; on a booster that is usually just the streamer, on the
        // streamer it is every registered booster.
        broadcastMessage(
            c_2().apply {
                t("type", ControlMessageType.HEALTH_REPORT.code)
                t("phone_id", report.phoneId)
                t("cell_rtt_us", report.cellularRttUs)
                t("cell_loss_permille", report.cellularLossPermille)
                t("cell_capacity_kbps", report.cellularCapacityKbps)
                t("battery_pct", report.batteryPercent)
                t("pkts_uploaded", report.packetsUploaded)
                t("pkts_received_mcast", report.packetsReceivedMulticast)
                u("server_connected", report.serverConnected)
                t("signal_dbm", report.signalDbm)
            }
        )
    }

    fun sendHeartbeat(toBoosterId: String) {
        val json = c_2().apply {
            t("type", ControlMessageType.HEARTBEAT.code)
            // nanoTime is a monotonic clock, not wall time: 2_500_000_000 ns becomes 2_500_000 µs,
            // which is meaningful only as a difference on the same device.
            t("timestamp", System.nanoTime() / 1000) // microseconds
        }
        // An unknown id sends nothing and raises no error.
        connections[toBoosterId]?.let { conn ->
            sendJSON(json, conn.first, conn.second)
        }
    }

    fun sendJoinRequest(phoneId: String, deviceName: String) {
        // Only the first 8 characters of phoneId are logged.
        Log.i(TAG, "sendJoinRequest: phoneId=${phoneId.take(8)}..., device=$deviceName, targets=${connections.keys}")
        broadcastMessage(
            c_2().apply {
                t("type", ControlMessageType.JOIN_REQUEST.code)
                t("phone_id", phoneId)
                t("name", deviceName)
            }
        )
        Log.d(TAG, "sendJoinRequest: broadcast complete")
    }

    fun sendJoinAccept(
        sessionId: ByteArray,
        boosterToken: ByteArray,
        toBoosterId: String
    ) {
        val json = c_2().apply {
            t("type", ControlMessageType.JOIN_ACCEPT.code)
            // NO_WRAP keeps the encoded value on one line; the receive side decodes with the same
            // flag.
            t("session_id", Base64.encodeToString(sessionId, Base64.NO_WRAP))
            t("booster_token", Base64.encodeToString(boosterToken, Base64.NO_WRAP))
        }
        connections[toBoosterId]?.let { conn ->
            sendJSON(json, conn.first, conn.second)
        }
    }

    fun sendResponsibilityUpdate(
        set: ResponsibilitySet,
        toBoosterId: String
    ) {
        val json = c_2().apply {
            t("type", ControlMessageType.RESPONSIBILITY_UPDATE.code)
            t("modulus", set.modulus)
            t("range_start", set.rangeStart)
            t("range_end", set.rangeEnd)
            u("iframe_duplicate", set.iframeDuplicate)
            t("effective_seq", set.effectiveSeq)
        }
        connections[toBoosterId]?.let { conn ->
            sendJSON(json, conn.first, conn.second)
        }
    }

    /**
     * Replaces any earlier entry for the same id.
     */
    fun registerBooster(id: String, address: InetAddress, port: Int) {
        connections[id] = Pair(address, port)
    }

    // ── Receiving ──────────────────────────────────────────────────

    private suspend fun receiveLoop() {
        val buf = ByteArray(MAX_MESSAGE_SIZE)

        while (running && socket != null && currentCoroutineContext().isActive) {
            try {
                // A fresh packet each pass resets its length to the full buffer size, since
                // receive shrinks it to the last datagram's length.
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket?.receive(packet)
                } catch (_: SocketTimeoutException) {
                    // Normal timeout, just loop again
                    continue
                }

                // Zero-length datagrams are skipped.
                if (packet.length > 0) {
                    val data = buf.copyOf(packet.length)
                    val srcAddress = packet.address
                    handleReceivedData(data, srcAddress, packet.port)
                }
            } catch (e: Exception) {
                // Any error other than a timeout ends the loop, for example the socket being
                // closed by stop or a reconnect; it restarts only through connect, startListening
                // or another onAvailable.
                if (running) {
                    Log.e(TAG, "Receive error: ${e.message}")
                }
                break
            }
        }
    }

    private fun handleReceivedData(
        data: ByteArray,
        srcAddress: InetAddress,
        srcPort: Int
    ) {
        try {
            // The whole datagram is decoded as UTF-8 text.
            val json = c_2(data.toString(Charsets.UTF_8))

            val typeCode = json.l(-1, "type")
            // Messages whose type code is missing or unknown are logged and dropped.
            val type = ControlMessageType.fromCode(typeCode) ?: run {
                Log.w(TAG, "recv: unknown message type=$typeCode from $srcAddress:$srcPort")
                return
            }

            Log.d(TAG, "recv: ${type.name} from $srcAddress:$srcPort")

            when (type) {
                ControlMessageType.HEALTH_REPORT -> {
                    val phoneId = json.q("phone_id", "")
                    // The "streamer" id is refused so that a booster cannot overwrite the
                    // streamer's route; an empty id is ignored.
                    if (phoneId.isNotEmpty() && phoneId != "streamer") {
                        // The packet's source address and port are stored, so replies go to the
                        // sender's actual port, such as the ephemeral port a connect() socket
                        // uses.
                        connections[phoneId] = Pair(srcAddress, srcPort)
                        val report = BoosterHealthReport(
                            phoneId = phoneId,
                            cellularRttUs = json.l(0, "cell_rtt_us"),
                            cellularLossPermille = json.l(0, "cell_loss_permille"),
                            cellularCapacityKbps = json.l(0, "cell_capacity_kbps"),
                            batteryPercent = json.l(0, "battery_pct"),
                            packetsUploaded = json.l(0, "pkts_uploaded"),
                            packetsReceivedMulticast = json.l(0, "pkts_received_mcast"),
                            serverConnected = json.k("server_connected", false),
                            signalDbm = json.l(0, "signal_dbm")
                        )
                        onHealthReport?.invoke(report)
                    }
                }

                ControlMessageType.HEARTBEAT_ACK -> {
                    val phoneId = json.q("phone_id", "")
                    if (phoneId.isNotEmpty()) {
                        onHeartbeatAck?.invoke(phoneId)
                    }
                }

                ControlMessageType.JOIN_REQUEST -> {
                    val phoneId = json.q("phone_id", "")
                    val name = json.q("name", "")
                    val ip = srcAddress.hostAddress ?: ""
                    Log.i(TAG, "recv JOIN_REQUEST: phoneId=${phoneId.take(8)}..., name=$name, from=$ip:$srcPort")
                    if (phoneId.isNotEmpty() && phoneId != "streamer") {
                        connections[phoneId] = Pair(srcAddress, srcPort)
                        onJoinRequest?.invoke(phoneId, name, ip)
                    }
                }

                ControlMessageType.JOIN_ACCEPT -> {
                    // Only the IP address is compared, not the port.
                    if (!isFromStreamer(srcAddress)) {
                        Log.w(TAG, "recv JOIN_ACCEPT: ignoring message not from streamer ($srcAddress:$srcPort)")
                        return
                    }
                    val sessionIdB64 = json.q("session_id", "")
                    val tokenB64 = json.q("booster_token", "")
                    val sessionId = if (sessionIdB64.isNotEmpty()) Base64.decode(sessionIdB64, Base64.NO_WRAP) else ByteArray(0)
                    val token = if (tokenB64.isNotEmpty()) Base64.decode(tokenB64, Base64.NO_WRAP) else ByteArray(0)
                    Log.i(TAG, "recv JOIN_ACCEPT from $srcAddress:$srcPort — sessionId=${sessionId.size} B, token=${token.size} B")
                    onJoinAccept?.invoke(sessionId, token)
                }

                ControlMessageType.RESPONSIBILITY_UPDATE -> {
                    if (!isFromStreamer(srcAddress)) {
                        Log.w(TAG, "recv RESPONSIBILITY_UPDATE: ignoring message not from streamer ($srcAddress:$srcPort)")
                        return
                    }
                    val set = ResponsibilitySet(
                        modulus = json.l(100, "modulus"),
                        rangeStart = json.l(0, "range_start"),
                        rangeEnd = json.l(0, "range_end"),
                        iframeDuplicate = json.k("iframe_duplicate", true),
                        effectiveSeq = json.o("effective_seq", 0L)
                    )
                    onResponsibilityUpdate?.invoke(set)
                }

                // The sender's connections entry is not removed here; only the callback is told.
                ControlMessageType.LEAVE -> {
                    val phoneId = json.q("phone_id", "")
                    if (phoneId.isNotEmpty()) {
                        onLeave?.invoke(phoneId)
                    }
                }

                else -> { /* Not handled in this channel */ }
            }
        } catch (e: Exception) {
            // Exceptions thrown by the callbacks also land here; they are logged and the receive
            // loop keeps running.
            Log.e(TAG, "Parse error: ${e.message}")
        }
    }

    private fun isFromStreamer(srcAddress: InetAddress): Boolean {
        // Null before connect, after stop, or when only startListening was used, so JOIN_ACCEPT
        // and RESPONSIBILITY_UPDATE are then always rejected.
        val expected = streamerAddress ?: return false
        // InetAddress equality compares IP addresses, so how the host was named in connect does
        // not matter.
        return expected == srcAddress
    }

    /**
     * With no socket, nothing is sent and nothing is reported; send errors are logged rather than
     * thrown, so one failing peer does not stop a broadcast.
     */
    private fun sendJSON(json: c_2, address: InetAddress, port: Int) {
        try {
            val data = json.toString().toByteArray(Charsets.UTF_8)
            val packet = DatagramPacket(data, data.size, address, port)
            socket?.send(packet)
        } catch (e: Exception) {
            Log.e(TAG, "Send error: ${e.message}")
        }
    }
}
