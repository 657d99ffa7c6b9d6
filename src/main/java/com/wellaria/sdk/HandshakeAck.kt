/*
 * Carries the values of a server handshake acknowledgement, built from native callback arguments
 * through a static factory.
 */
package com.wellaria.sdk

data class HandshakeAck(
    val sessionId: ByteArray,
    val serverTime: Long,
    val keepaliveInterval: Int,
    val mbpVersion: Int = 0,
    val vpnClientIp: Int = 0,
    val serverAssignedPathId: Int = 0,
    val boosterToken: ByteArray = ByteArray(0),
) {
    /**
     * Equality and hashCode use only sessionId contents, so two acks with equal session bytes but
     * different serverTime compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as HandshakeAck
        return sessionId.contentEquals(other.sessionId)
    }

    override fun hashCode(): Int = sessionId.contentHashCode()

    companion object {
        /**
         * Construct a [HandshakeAck] from the flat JNI callback parameters.
         */
        @JvmStatic
        fun createFromJni(
            sessionId: ByteArray,
            serverTime: Long,
            keepaliveInterval: Int,
            mbpVersion: Int,
            vpnClientIp: Int,
            serverAssignedPathId: Int,
            boosterToken: ByteArray,
        ): HandshakeAck = HandshakeAck(
            sessionId = sessionId,
            serverTime = serverTime,
            keepaliveInterval = keepaliveInterval,
            mbpVersion = mbpVersion,
            vpnClientIp = vpnClientIp,
            serverAssignedPathId = serverAssignedPathId,
            boosterToken = boosterToken,
        )
    }
}
