/*
 * Runs the wrapped probe once and returns its bandwidth stats.
 */
package com.wellaria.sdk

internal class BandwidthProbeRun(private val probe: BandwidthProbe) {
    suspend operator fun invoke(): BandwidthStats = probe.run()
}
