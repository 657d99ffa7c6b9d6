/*
 * Gives each message kind its own integer code, 0x01 through 0x0A with no gaps, for comparison
 * against a packet's msgType value.
 */
package com.wellaria.sdk

/**
 * MBP wire message type constants.
 */
object MbpMsgType {
    const val DATA            = 0x01
    const val ACK             = 0x02
    const val NACK            = 0x03
    const val KEEPALIVE       = 0x04
    const val KEEPALIVE_ACK   = 0x05
    const val HANDSHAKE       = 0x06
    const val HANDSHAKE_ACK   = 0x07
    const val CLOSE           = 0x08
    const val FEC             = 0x09
    const val STATS           = 0x0A
}
