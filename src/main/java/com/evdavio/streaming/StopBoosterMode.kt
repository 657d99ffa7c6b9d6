package com.evdavio.streaming

import com.evdavio.wellaria.WellaRiaManager

/**
 * stopBoosterMode.
 * Disconnects WellaRia and clears its role
 */
internal suspend fun stopBoosterMode(wellaRiaManager: WellaRiaManager) {
    wellaRiaManager.disconnect()
    // Disconnect first, then clear the role, so the next session must set it again.
    wellaRiaManager.setRole(null)
}
