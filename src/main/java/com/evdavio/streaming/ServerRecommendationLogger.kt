package com.evdavio.streaming

import app.logging.FileLogger

/**
 * ServerRecommendationLogger - Logs and applies server bitrate recommendations.
 *
 * Receives server-side bitrate recommendations and adjusts the encoder accordingly.
 */
internal object ServerRecommendationLogger : Function1<Int, Unit> {
    private const val TAG = "StreamingService"

    /**
     * Invoke server recommendation handler.
     *
     * @param recommendedKbps Server-recommended bitrate in kbps
     */
    override fun invoke(recommendedKbps: Int) {
        // Each recommendation is applied as received, with no range check, and replaces the
        // current encoder bitrate.
        FileLogger.info(TAG, "ABR: Server recommends ${recommendedKbps}kbps")
        // Adjust encoder to the recommended bitrate
        NativeStreamer.setEncoderBitrate(recommendedKbps)
    }
}
