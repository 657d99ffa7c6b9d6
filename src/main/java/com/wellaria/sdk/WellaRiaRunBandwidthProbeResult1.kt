package com.wellaria.sdk

internal class WellaRiaRunBandwidthProbeResult1(private val probe: BandwidthProbe) {
    /**
     * Suspends for the whole probe run and returns its stats as given.
     */
    suspend operator fun invoke(): BandwidthStats = probe.run()
}
