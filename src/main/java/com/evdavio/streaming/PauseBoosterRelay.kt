package com.evdavio.streaming

import kotlinx.coroutines.Dispatchers
import app.logging.FileLogger
import kotlinx.coroutines.withContext
import com.evdavio.wellaria.WellaRiaManager

// Drops the server relay, then restarts streamer browsing on the main thread
// if the service is still in booster mode.
internal suspend fun pauseBoosterRelay(wellaRiaManager: WellaRiaManager, svc: StreamingService) {
    // A failed disconnect is logged and swallowed so browsing can still restart.
    try {
        wellaRiaManager.disconnect()
    } catch (e: Exception) {
        FileLogger.error("StreamingService", "Booster: disconnect during pause failed: ${e.message}")
    }
    withContext(Dispatchers.Main) {
        // Checked after the disconnect, so leaving booster mode meanwhile skips the restart.
        if (!svc.isBoosterMode) return@withContext
        wellaRiaManager.startStreamerBrowsing()
        // State stays STREAMING while paused and browsing.
        svc._streamState.value = StreamState.STREAMING
        FileLogger.info("StreamingService", "Booster: browsing restarted after pause")
    }
}
