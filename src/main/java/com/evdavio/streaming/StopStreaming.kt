package com.evdavio.streaming

import com.evdavio.wellaria.WellaRiaManager

/**
 * stopStreaming.
 * Disconnects WellaRia and clears its role
 */
internal suspend fun stopStreaming(wellaRiaManager: WellaRiaManager) {
    wellaRiaManager.disconnect()
    // This is the same teardown as stopBoosterMode: disconnect, then reset the role to null.
    wellaRiaManager.setRole(null)
}
