package com.evdavio.streaming

import app.logging.FileLogger

/**
 * Error matching is a case-insensitive substring test, so "Connection reset" or "Read timeout"
 * counts as recoverable.
 */
internal fun handleStreamError(svc: StreamingService, error: String) {
    svc._lastError.value = error

    // Check if this is a recoverable connection error
    val isRecoverableError = error.contains("connection", ignoreCase = true)
            || error.contains("timeout", ignoreCase = true)
            || error.contains("broken", ignoreCase = true)
            || error.contains("refused", ignoreCase = true)

    // Recoverable errors leave the stream state unchanged; only other errors set ERROR.
    if (isRecoverableError) {
        FileLogger.warn("StreamingService", "Recoverable connection error - attempting reconnect")
        // Just trigger an immediate retry attempt
        svc.triggerReconnect()
    } else {
        // Non-recoverable error - report error state
        svc._streamState.value = StreamState.ERROR
    }
}
