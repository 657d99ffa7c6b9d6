/*
 * Waits for the given delay, then stops the native stream and rebuilds it from the service's
 * current config, reporting the result through the service's stream state. Every exit path clears
 * isReconnecting. On failure the flag is cleared before triggerReconnect is called.
 */
package com.evdavio.streaming

import kotlinx.coroutines.delay
import app.logging.FileLogger

private const val TAG = "StreamingService"

/**
 * reconnectStream.
 * Reconnect the stream after failure
 */
internal suspend fun reconnectStream(service: StreamingService, delayMs: Long) {
    delay(delayMs)

    val config = service.currentConfig
    if (config == null) {
        FileLogger.error(TAG, "No config available for reconnect")
        service.isReconnecting.set(false)
        service._streamState.value = StreamState.ERROR
        return
    }

    FileLogger.info(TAG, "Stopping current stream for reconnect...")
    NativeStreamer.stop()
    delay(500)

    FileLogger.info(TAG, "Restarting stream...")
    val createPipeline = NativeStreamer.createPipeline(config)
    // Because of short-circuiting, start runs only if createPipeline returned true. The error
    // message below uses that flag to name the step that failed.
    if (createPipeline && NativeStreamer.start()) {
        FileLogger.info(TAG, "Reconnect successful, stream restarted")
        service._streamState.value = StreamState.STREAMING
        service.isReconnecting.set(false)
    } else {
        FileLogger.error(TAG, "Failed: ${if (!createPipeline) "pipeline creation" else "stream start"} on reconnect")
        service.isReconnecting.set(false)
        service.triggerReconnect()
    }
}
