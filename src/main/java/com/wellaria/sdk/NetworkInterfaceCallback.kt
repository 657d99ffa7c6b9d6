package com.wellaria.sdk

import android.net.ConnectivityManager
import android.net.Network

/** Per-interface NetworkCallback: tracks the interface's current Network and
 *  logs when the link joins or is lost. */
internal class NetworkInterfaceCallback(
    private val holder: S3DirectUploader.NetHolder,
    private val uploader: S3DirectUploader,
    private val iface: String,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val was = holder.network == null
        holder.network = network
        if (was) uploader.log("iface=$iface AVAILABLE — joined")
    }

    override fun onLost(network: Network) {
        if (holder.network == network) {
            holder.network = null
            uploader.log("iface=$iface LOST — pausing this link, will re-acquire when it returns")
        }
    }
}
