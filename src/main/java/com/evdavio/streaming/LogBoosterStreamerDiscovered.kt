/*
 * Logs a discovered booster streamer's name, control address and server address as one info line,
 * noting whether its apiKey field is non-empty.
 */
package com.evdavio.streaming

import app.logging.FileLogger
import com.wellaria.sdk.StreamerInfo

internal val logBoosterStreamerDiscovered: (StreamerInfo) -> Unit = { streamer ->
    val apiKeyLabel = if (streamer.apiKey.isNotEmpty()) "apiKey from mDNS" else "no apiKey in mDNS"
    FileLogger.info("StreamingService", "Booster: streamer discovered — ${streamer.name} at ${streamer.host}:${streamer.controlPort}, server=${streamer.serverHost}:${streamer.serverPort}, $apiKeyLabel")
}
