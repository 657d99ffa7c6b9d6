/*
 * Joins a streamer described by QR-code fields through the shared WellaRia manager. It builds a
 * StreamerInfo, picks an API key, configures the manager, waits for the join to be accepted and
 * only then connects to the server. Each failure logs an error and returns early, with nothing
 * reported back to the caller.
 */
package com.evdavio.streaming

import app.logging.FileLogger
import com.wellaria.sdk.StreamerInfo
import com.evdavio.EvdaVioApp
import com.evdavio.wellaria.WellaRiaManager
import java.util.UUID

internal suspend fun joinQrStreamer(svc: StreamingService, name: String, host: String, controlPort: Int, serverHost: String, serverPort: Int, qrApiKey: String) {
    val manager = WellaRiaManager.getInstance()
    FileLogger.info("StreamingService", "QR join: constructing StreamerInfo for $name")
    // A new random UUID is passed as the first argument on every call, so repeated scans of the
    // same code produce distinct StreamerInfo values.
    val info = StreamerInfo(
        UUID.randomUUID().toString(),
        name = name,
        host = host,
        controlPort = controlPort,
        serverHost = serverHost,
        serverPort = serverPort
    )
    val streamerApiKey = qrApiKey
    val reqApp = svc.application as? EvdaVioApp
    val queryWellaRiaSettings = reqApp?.settings
    // If the application is not an EvdaVioApp, the safe cast makes reqApp null, so settings are
    // null too and this early return is taken.
    if (queryWellaRiaSettings == null) {
        FileLogger.error("StreamingService", "QR join: settings unavailable, cannot connect to server")
        return
    }
    val byolKey = reqApp.subscriptionManager.activeBondingKey()
    // A key from the QR code takes precedence over the app's active bonding key
    val keyToConfigure = if (streamerApiKey.isNotEmpty()) streamerApiKey else byolKey
    // This label is used only in the log below; for example, an empty QR key with managed bonding
    // logs managed.
    val apiKeySource = when {
        streamerApiKey.isNotEmpty() -> "QR"
        reqApp.subscriptionManager.isUsingManagedBonding -> "managed"
        else -> "byol"
    }
    FileLogger.info("StreamingService", "QR join: configuring with API key (source=$apiKeySource)")
    // Configuration runs before joinStreamer, using the chosen key and the ARQ window from
    // settings.
    manager.configure(keyToConfigure, queryWellaRiaSettings.wellariaArqWindowMs)
    FileLogger.info("StreamingService", "QR join: joining streamer (waiting for JOIN_ACCEPT)...")
    val joinResult = manager.joinStreamer(info)
    FileLogger.info("StreamingService", "QR join: joinStreamer result — accepted=$joinResult")
    // A rejected join skips the server connect entirely.
    if (!joinResult) {
        FileLogger.error("StreamingService", "QR join: JOIN_ACCEPT not received — skipping server connect")
        return
    }
    FileLogger.info("StreamingService", "QR join: connecting to WellaRia server $serverHost:$serverPort...")
    val serverConnected = manager.connect(serverHost, serverPort)
    FileLogger.info("StreamingService", "QR join: WellaRia server connect — success=$serverConnected")
    if (!serverConnected) {
        FileLogger.error("StreamingService", "QR join: server connection failed, lastError=${manager.lastError.value}")
    }
}
