/*
 * Stateless singleton that logs each transport mode it receives at info level.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal object StreamerTransportModeLogger : Lambda<Unit>(1), (WiFiMulticaster.TransportMode) -> Unit {
    override fun invoke(mode: WiFiMulticaster.TransportMode) {
        android.util.Log.i("WellaRia", "[MultiPhone] Transport mode: $mode")
    }
}
