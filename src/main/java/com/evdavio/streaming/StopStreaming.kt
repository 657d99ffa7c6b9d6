package com.evdavio.streaming

import com.evdavio.EvdaVioApp
import com.evdavio.wellaria.WellaRiaManager

/**
 * stopStreaming.
 * Stops the server's egress when Settings configure it there, disconnects WellaRia and clears its role
 */
internal suspend fun stopStreaming(wellaRiaManager: WellaRiaManager) {
    if (EvdaVioApp.instance.settings.prefs.getBoolean("wellaria_configure_on_server", false)) wellaRiaManager.stopEgress()
    wellaRiaManager.disconnect()
    // This is the same teardown as stopBoosterMode: disconnect, then reset the role to null.
    wellaRiaManager.setRole(null)
}
