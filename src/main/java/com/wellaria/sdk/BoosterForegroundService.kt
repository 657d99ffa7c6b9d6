/*
 * Runs booster mode as a foreground service. Clients bound through BoosterBinder call
 * startBoosting, which starts a WiFiMulticaster and a WiFiControlChannel. Each received packet is
 * checked against a ResponsibilityFilter, whose responsibilities come from the control channel,
 * and accepted packets are forwarded over a UDP socket bound to a cellular network. That network
 * is requested lazily, on the first packet that passes the filter, and packets are dropped until
 * its socket arrives. stopBoosting tears down the multicaster, control channel, filter, network
 * callback and socket, and onDestroy calls it before cancelling the coroutine scope.
 */
package com.wellaria.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.UnknownHostException

/**
 * Foreground service that runs the booster mode: multicast reception + cellular upload.
 */
class BoosterForegroundService : Service() {

    companion object {
        private const val TAG = "BoosterService"
        private const val NOTIFICATION_ID = 42
        private const val CHANNEL_ID = "wellaria_booster"
        private const val CHANNEL_NAME = "WellaRia Booster"
    }

    /**
     * Lets a bound client reach this instance directly to call startBoosting, stopBoosting and
     * getStats.
     */
    inner class BoosterBinder : Binder() {
        val service: BoosterForegroundService get() = this@BoosterForegroundService
    }

    private val binder = BoosterBinder()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var multicaster: WiFiMulticaster? = null
    private var controlChannel: WiFiControlChannel? = null
    private var responsibilityFilter: ResponsibilityFilter? = null
    private var cellularSocket: DatagramSocket? = null
    /**
     * Set on the first uploadable packet, so the cellular network is requested once per boosting
     * session; stopBoosting resets it.
     */
    private var cellularNetworkRequested = false
    private var cellularCallback: ConnectivityManager.NetworkCallback? = null
    private var serverAddress: InetSocketAddress? = null

    // Boost state
    @Volatile
    var isBoostActive = false
        private set

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        stopBoosting()
        scope.cancel()
        Log.i(TAG, "Booster foreground service destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createNotification()
        // The notification channel is created inside createNotification on every start command.
        startForeground(NOTIFICATION_ID, notification)
        Log.i(TAG, "Booster foreground service started")
        // START_STICKY lets the system recreate the service after it is killed, but onStartCommand
        // never starts boosting, so a client must call startBoosting again.
        return START_STICKY
    }

    /**
     * Start boosting for a specific streamer.
     * Connects the control channel and starts multicast reception.
     *
     * @param streamerHost The streamer's host address
     * @param streamerPort The streamer's control port
     * @param serverHost Server host for cellular upload
     * @param serverPort Server UDP port
     */
    @Throws(UnknownHostException::class)
    fun startBoosting(streamerHost: String, streamerPort: Int, serverHost: String = "", serverPort: Int = 28000) {
        // Replaces any earlier filter without resetting it, so the counters in getStats start
        // again from zero.
        responsibilityFilter = ResponsibilityFilter()

        // Set up server address for cellular upload
        if (serverHost.isNotEmpty()) {
            // An empty serverHost leaves any earlier serverAddress in place; with none ever set,
            // filtered packets are never sent.
            serverAddress = InetSocketAddress(serverHost, serverPort)
        }

        // Start multicast reception
        multicaster?.stop()
        multicaster = WiFiMulticaster(applicationContext)
        // copyOf(length) hands the handler an array of exactly the packet's size, separate from
        // the array the multicaster passed in.
        multicaster?.setOnPacketReceived { data, length ->
            handleMulticastPacket(data.copyOf(length), length)
        }
        multicaster?.startReceiving()

        // Connect control channel
        controlChannel?.stop()
        controlChannel = WiFiControlChannel()
        controlChannel?.connect(applicationContext, streamerHost, streamerPort)
        // Updates go through the field, so they reach whichever filter is current at the time.
        controlChannel?.setOnResponsibilityUpdate { responsibilities ->
            responsibilityFilter?.updateResponsibility(responsibilities)
        }

        isBoostActive = true
        Log.i(TAG, "Boosting started: streamer=$streamerHost:$streamerPort")
    }

    /**
     * Stop boosting.
     */
    fun stopBoosting() {
        isBoostActive = false

        multicaster?.stop()
        multicaster = null

        controlChannel?.stop()
        controlChannel = null

        responsibilityFilter?.reset()
        responsibilityFilter = null

        // Unregistering the callback releases the cellular network request made in
        // handleMulticastPacket.
        cellularCallback?.let {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(it)
        }
        cellularCallback = null
        cellularNetworkRequested = false
        cellularSocket?.close()
        cellularSocket = null

        Log.i(TAG, "Boosting stopped")
    }

    private fun handleMulticastPacket(data: ByteArray, length: Int) {
        // Packets shorter than 45 bytes are dropped, although the seq and flag reads below use
        // only the first 28 bytes.
        if (length < 45) return

        // Extract seq from payload (Int64 BE at offset 20)
        val seq = ((data[20].toLong() and 0xFF) shl 56) or
                ((data[21].toLong() and 0xFF) shl 48) or
                ((data[22].toLong() and 0xFF) shl 40) or
                ((data[23].toLong() and 0xFF) shl 32) or
                ((data[24].toLong() and 0xFF) shl 24) or
                ((data[25].toLong() and 0xFF) shl 16) or
                ((data[26].toLong() and 0xFF) shl 8) or
                (data[27].toLong() and 0xFF)

        // Flags from bytes 4-5; the low bit marks a keyframe
        val first16 = ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
        // Bytes 4-5 of 0x00 0x01 give first16 = 1, a keyframe; 0x01 0x00 gives 256, which is not a
        // keyframe.
        val isKeyframe = (first16 and 0x0001) != 0

        // Packets that arrive after stopBoosting has cleared the filter are dropped here.
        val filter = responsibilityFilter ?: return

        // Check if this booster should upload this packet
        if (!filter.shouldUpload(seq, isKeyframe)) return

        // Request a cellular network once; the socket is bound when it becomes available
        if (cellularSocket == null && !cellularNetworkRequested) {
            // Set before the request so later packets do not issue duplicate requests while the
            // network is still pending.
            cellularNetworkRequested = true
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cellularRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    try {
                        val socket = DatagramSocket()
                        // Binding sends the socket's traffic over the cellular network; if binding
                        // fails, the new socket is closed and the error is logged.
                        try { network.bindSocket(socket) } catch (e: Exception) { socket.close(); throw e }
                        // A later onAvailable replaces the earlier socket and closes it.
                        cellularSocket?.close()
                        cellularSocket = socket
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to create cellular socket: ${e.message}")
                    }
                }
            }
            connectivityManager.requestNetwork(cellularRequest, callback)
            cellularCallback = callback
        }

        // Upload to server via cellular
        val socket = cellularSocket ?: return
        // Without a server address the packet is dropped, even when the cellular socket exists.
        val address = serverAddress ?: return

        try {
            // Forwards the packet unchanged, header included, to the server's address.
            val packet = DatagramPacket(data, length, address.address, address.port)
            socket.send(packet)
        } catch (e: Exception) {
            // A send failure is logged for that packet, and the socket is kept for the next one.
            Log.e(TAG, "Cellular upload error: ${e.message}")
        }
    }

    /**
     * Get current booster statistics.
     */
    fun getStats(): BoosterServiceStats {
        // Counters come from the current filter, or 0 when no boost is running.
        return BoosterServiceStats(
            isBoostActive,
            responsibilityFilter?.packetsReceived ?: 0L,
            responsibilityFilter?.packetsUploaded ?: 0L,
            responsibilityFilter?.packetsFiltered ?: 0L
        )
    }

    private fun createNotification(): Notification {
        // IMPORTANCE_LOW keeps the ongoing notification quiet; creating a channel whose id already
        // exists only updates it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "WellaRia booster mode - contributing bandwidth"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        // setOngoing stops the user from dismissing the notification while the service runs in the
        // foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("WellaRia Booster")
            .setContentText("Contributing bandwidth to stream")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .build()
    }
}
