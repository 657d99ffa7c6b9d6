/*
 * Joins a discovered streamer through the given manager, then connects to the streamer's server
 * host and port only if the join was accepted. Both failures are only logged, so a caller cannot
 * tell from this Unit-returning function whether either step succeeded.
 */
package com.evdavio.streaming

import app.logging.FileLogger
import com.wellaria.sdk.StreamerInfo
import com.evdavio.wellaria.WellaRiaManager

internal suspend fun joinDiscoveredStreamer(wellaRiaManager: WellaRiaManager, streamer: StreamerInfo) {
    val joinAccepted = wellaRiaManager.joinStreamer(streamer)
    FileLogger.info("StreamingService", "Booster: joinStreamer result — accepted=$joinAccepted")
    // A rejected join ends here without a server connect attempt.
    if (!joinAccepted) {
        FileLogger.error("StreamingService", "Booster: JOIN_ACCEPT not received — skipping server connect (need streamer session id)")
        return
    }
    FileLogger.info("StreamingService", "Booster: connecting to WellaRia server ${streamer.serverHost}:${streamer.serverPort}...")
    val serverOk = wellaRiaManager.connect(streamer.serverHost, streamer.serverPort)
    FileLogger.info("StreamingService", "Booster: WellaRia server connect — success=$serverOk")
    if (!serverOk) {
        // The manager's lastError is read only for this log line.
        FileLogger.error("StreamingService", "Booster: server connection failed, lastError=${wellaRiaManager.lastError.value}")
    }
}
