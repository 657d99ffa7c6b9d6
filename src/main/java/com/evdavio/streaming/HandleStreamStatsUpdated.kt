/*
 * Replaces the service's stream stats with a new StreamStats built from the callback values,
 * logging a debug summary once bytes are sent.
 */
package com.evdavio.streaming

import app.logging.FileLogger

internal fun handleStreamStatsUpdated(
    svc: StreamingService,
    bitrate: Double,
    bytesSent: Long,
    packetsLost: Long,
    rtt: Double,
    streamTimeMs: Long
) {
    svc._streamStats.value = StreamStats(
        bitrate,
        bytesSent,
        packetsLost,
        rtt,
        streamTimeMs
    )

    if (bytesSent > 0) {
        // For example, bitrate 256000 and bytesSent 2048 log as 256.0kbps and 2KB, the KB count
        // using integer division.
        FileLogger.debug("StreamingService", "Stats: ${"%.1f".format(bitrate/1000)}kbps, ${bytesSent/1024}KB sent, RTT=${"%.1f".format(rtt)}ms")
    }
}
