package com.evdavio.wellaria

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Device network facts the app asks for (VPN active, WiFi IPv4 address), plus WiFi/cellular
 * availability changes for registered [NetworkStatusListener]s.
 */
object NetworkRegistry {
    /** System property naming the Wi-Fi address on a host without a Wi-Fi interface. */
    const val WIFI_ADDRESS_PROPERTY = "evdavio.wifi.address"

    fun interface NetworkStatusListener {
        fun onNetworkStatusChanged(wifi: Boolean, cellular: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<NetworkStatusListener>()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private val wifiNetworks = mutableSetOf<Network>()
    private val cellNetworks = mutableSetOf<Network>()

    /** True when a VPN interface (tun/ppp/ipsec) is up. */
    fun isVpnActive(): Boolean = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { nif ->
            nif.isUp && VPN_PREFIXES.any { nif.name.startsWith(it) }
        }
    } catch (_: Exception) {
        false
    }

    /** IPv4 address of the WiFi interface (wlan*), or null without WiFi. */
    fun getWifiIpAddress(): String? = try {
        // A machine without a Wi-Fi interface (a test host) may name the address to use.
        System.getProperty(WIFI_ADDRESS_PROPERTY) ?: NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && it.name.startsWith("wlan") }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (_: Exception) {
        null
    }

    /**
     * Registers [listener] and, on the first registration, starts watching WiFi and cellular
     * networks; each change reports the current availability of both.
     */
    @Synchronized
    fun addListener(context: Context, listener: NetworkStatusListener) {
        listeners.add(listener)
        if (callback != null) return
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                synchronized(this@NetworkRegistry) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifiNetworks.add(network)
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) cellNetworks.add(network)
                }
                notifyListeners()
            }

            override fun onLost(network: Network) {
                synchronized(this@NetworkRegistry) {
                    wifiNetworks.remove(network)
                    cellNetworks.remove(network)
                }
                notifyListeners()
            }
        }
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb
            )
            callback = cb
        } catch (_: Exception) {
        }
    }

    fun removeListener(listener: NetworkStatusListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        val (wifi, cell) = synchronized(this) { wifiNetworks.isNotEmpty() to cellNetworks.isNotEmpty() }
        listeners.forEach { it.onNetworkStatusChanged(wifi, cell) }
    }

    private val VPN_PREFIXES = listOf("tun", "ppp", "ipsec")
}
