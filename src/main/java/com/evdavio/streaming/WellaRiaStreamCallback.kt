/*
 * Turns native streamer events in WellaRia mode into updates of the service's state holders. Each
 * state write runs in a coroutine launched on service.serviceScope, while onError logs before
 * launching.
 */
package com.evdavio.streaming

import kotlinx.coroutines.launch
import app.logging.FileLogger

private const val TAG = "StreamingService"

/**
 * Stream callback for WellaRia mode.
 */
class WellaRiaStreamCallback(
    private val service: StreamingService
) : NativeStreamer.StreamCallback {

    override fun onStateChanged(isRunning: Boolean, message: String) {
        service.serviceScope.launch {
            // Any stop maps to STOPPED whatever the message says; ERROR is set only by onError.
            service._streamState.value = if (isRunning) StreamState.STREAMING else StreamState.STOPPED
            FileLogger.info(TAG, "=== WellaRia Stream State Changed ===")
            FileLogger.info(TAG, "Running: $isRunning")
            FileLogger.info(TAG, "Message: $message")
        }
    }

    override fun onError(error: String) {
        FileLogger.error(TAG, "!!! WELLARIA STREAMING ERROR !!!")
        FileLogger.error(TAG, "Error: $error")

        service.serviceScope.launch {
            // The error text is stored before the state turns to ERROR.
            service._lastError.value = error
            service._streamState.value = StreamState.ERROR
        }
    }

    override fun onStatsUpdated(
        bitrate: Double,
        bytesSent: Long,
        packetsLost: Long,
        rtt: Double,
        streamTimeMs: Long
    ) {
        service.serviceScope.launch {
            // Each update replaces the whole StreamStats value with the five figures just
            // reported.
            service._streamStats.value = StreamStats(
                bitrate,
                bytesSent,
                packetsLost,
                rtt,
                streamTimeMs
            )
        }
    }
}
