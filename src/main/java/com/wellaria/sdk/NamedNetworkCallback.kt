/*
 * Resumes a coroutine waiting for a network with the first available Network. If no network is
 * available, it fails the coroutine with a connection error that names the network. The shared
 * resumed flag admits only the first outcome, and network losses are only logged.
 */
package com.wellaria.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class NamedNetworkCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Network>,
    private val name: String,
    private val cm: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(network) { }
        }
    }

    override fun onLost(network: Network) {
        Log.w("BondSession", "$name network lost")
    }

    override fun onUnavailable() {
        if (!resumed.element) {
            resumed.element = true
            // Only the failure case unregisters here.
            cm.unregisterNetworkCallback(this)
            continuation.resumeWithException(
                BondError.ConnectionFailed("No $name network available")
            )
        }
    }
}
