/*
 * Turns a network request into a one-shot result for a coroutine suspended while waiting for a
 * cellular Network for one subscription. The shared resumed flag lets only the first of
 * onAvailable or onUnavailable resume the continuation, so a later callback cannot resume it a
 * second time.
 */
package com.wellaria.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class CellularNetworkCallback(
    private val resumed: Ref.BooleanRef,
    private val subscriptionId: Int,
    private val continuation: CancellableContinuation<Network>,
    private val cm: android.net.ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (!resumed.element) {
            resumed.element = true
            Log.i("BondSession", "Dual-SIM: cellular network available for subscription $subscriptionId")
            continuation.resume(network) { }
        }
    }

    override fun onUnavailable() {
        if (!resumed.element) {
            resumed.element = true
            // Only the failure case unregisters here; onAvailable leaves the callback registered.
            cm.unregisterNetworkCallback(this)
            continuation.resumeWithException(
                BondError.ConnectionFailed("No cellular network for subscription $subscriptionId")
            )
        }
    }
}
