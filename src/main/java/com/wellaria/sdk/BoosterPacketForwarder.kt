/*
 * Passes each received booster packet and its outer sequence number to the bond.
 */
package com.wellaria.sdk

internal class BoosterPacketForwarder(private val bond: WellaRia) : (ByteArray, Int) -> Unit {
    override fun invoke(data: ByteArray, outerSeq: Int) {
        bond.handleBoosterReceivedPacket(data, outerSeq)
    }
}
