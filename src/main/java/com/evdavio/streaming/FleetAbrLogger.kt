package com.evdavio.streaming

import com.wellaria.sdk.GroupStats
import app.logging.FileLogger

/**
 * FleetAbrLogger - Logs and applies fleet ABR updates.
 *
 * Receives aggregate capacity targets and adjusts encoder bitrate
 * whenever the fleet reports a positive ABR target.
 */
private const val TAG = "StreamingService"

/**
 * As a Function1, this object can be passed directly wherever a (GroupStats) -> Unit handler is
 * expected.
 */
internal object FleetAbrLogger : Function1<GroupStats, Unit> {
    /**
     * Invoke fleet ABR handler.
     *
     * @param stats Current group statistics from WellaRia
     */
    override fun invoke(stats: GroupStats) {
        // Log fleet ABR updates
        if (stats.abrTargetKbps > 0) {
            // A zero or negative target skips both the log and the bitrate change, so the encoder
            // keeps its current rate.
            FileLogger.info(
                TAG,
                "Fleet ABR: ${stats.abrTargetKbps}kbps (${stats.boosterCount} boosters, " +
                    "aggregate=${stats.aggregateCapacityKbps}kbps)"
            )
            // Adjust encoder bitrate to the fleet ABR target
            NativeStreamer.setEncoderBitrate(stats.abrTargetKbps)
        }
    }
}
