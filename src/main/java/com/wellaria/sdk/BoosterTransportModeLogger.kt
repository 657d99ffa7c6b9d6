/*
 * Logs each reported booster transport mode at info level under the WellaRia tag.
 */
package com.wellaria.sdk

import android.util.Log

internal object BoosterTransportModeLogger : (WiFiMulticaster.TransportMode) -> Unit {
    override fun invoke(mode: WiFiMulticaster.TransportMode) {
        Log.i("WellaRia", "[MultiPhone] Booster transport: $mode")
    }
}
