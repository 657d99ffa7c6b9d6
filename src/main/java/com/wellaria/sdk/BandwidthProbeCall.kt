/*
 * Runs the bond's bandwidth probe with a 0L argument and returns its stats.
 */
package com.wellaria.sdk

internal class BandwidthProbeCall(private val bond: WellaRia) {
    suspend operator fun invoke(): BandwidthStats = bond.runBandwidthProbe(0L)
}
