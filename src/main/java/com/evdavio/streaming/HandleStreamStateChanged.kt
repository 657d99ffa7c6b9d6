/*
 * Sets the service's stream state to STREAMING when running is true and STOPPED otherwise, then
 * logs both inputs at info level.
 */
package com.evdavio.streaming

import app.logging.FileLogger

internal fun handleStreamStateChanged(svc: StreamingService, running: Boolean, message: String) {
    svc._streamState.value = if (running) StreamState.STREAMING else StreamState.STOPPED

    FileLogger.info("StreamingService", "=== Stream State Changed ===")
    FileLogger.info("StreamingService", "Running: $running")
    FileLogger.info("StreamingService", "Message: $message")
}
