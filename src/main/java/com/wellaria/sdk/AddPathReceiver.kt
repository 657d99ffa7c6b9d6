/*
 * Forwards each received packet to the session together with this receiver's path id.
 */
package com.wellaria.sdk

internal class AddPathReceiver(
    private val session: BondSession,
    private val pathId: PathId,
) : (ByteArray) -> Unit {
    override fun invoke(packet: ByteArray) {
        session.handleReceivedPacket(packet, pathId)
    }
}
