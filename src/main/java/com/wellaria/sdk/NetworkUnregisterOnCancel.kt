/*
 * Unregisters the named-network callback when invoked and ignores any exception, such as one from
 * a callback that onUnavailable already unregistered.
 */
package com.wellaria.sdk

import android.net.ConnectivityManager

internal class NetworkUnregisterOnCancel(
    private val cm: ConnectivityManager,
    private val callback: NamedNetworkCallback,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {}
    }
}
