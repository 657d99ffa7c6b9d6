/*
 * Holds one packet's header fields and payload as plain values, with no parsing or checks of its
 * own.
 */
package com.wellaria.sdk

data class MbpVpnPacket(
    val msgType: Int,
    val flags: Int,
    val pathId: Int,
    val sessionToken: Int,
    val sequence: Int,
    val payloadLen: Int,
    val crc16: Int,
    val timestampDeltaMs: Int,
    val senderOwdMs: Int,
    val flowHash: Int,
    val payload: ByteArray
) {
    /**
     * Only sequence and sessionToken count, so packets with that pair match in sets or maps even
     * when payloads differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MbpVpnPacket) return false
        return sequence == other.sequence && sessionToken == other.sessionToken
    }

    override fun hashCode(): Int = sessionToken * 31 + sequence
}
