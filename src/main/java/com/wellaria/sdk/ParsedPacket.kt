/*
 * Carries one parsed packet's header fields and payload, and names its message type through the
 * core lookup.
 */
package com.wellaria.sdk

data class ParsedPacket(
    val msgType: Int,
    val sessionId: ByteArray,
    val seqNum: Long,
    val timestamp: Long,
    val pathId: Int,
    val payload: ByteArray
) {
    val msgTypeName: String get() = WellaRiaCore.msgTypeName(msgType)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ParsedPacket
        // Only seqNum and the sessionId contents count, so msgType, timestamp, pathId and payload
        // are ignored.
        return seqNum == other.seqNum && sessionId.contentEquals(other.sessionId)
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal packets hash alike.
        var result = sessionId.contentHashCode()
        result = 31 * result + seqNum.hashCode()
        return result
    }
}
