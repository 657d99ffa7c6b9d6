/*
 * Gives each message kind of the binary protocol its own integer code, every value distinct, with
 * families sharing the high hex digit: handshake 0x0_, data and repair 0x1_, keepalive and path
 * 0x2_, close and error 0x3_, media 0x7_, probes 0x8_.
 */
package com.wellaria.sdk

/** Message type codes of the binary protocol. */
internal object MessageTypes {
    const val HANDSHAKE: Int = 0x01
    const val HANDSHAKE_ACK: Int = 0x02
    const val HANDSHAKE_DENY: Int = 0x03
    const val KEEPALIVE: Int = 0x20
    const val KEEPALIVE_ACK: Int = 0x21
    const val PATH_REPORT: Int = 0x22
    const val PATH_CONFIG: Int = 0x23
    const val PATH_STATUS: Int = 0x24
    const val PROBE_BURST: Int = 0x81
    const val PROBE_ACK: Int = 0x82
    const val DATA: Int = 0x10
    const val ACK: Int = 0x11
    const val NACK: Int = 0x12
    const val FEC: Int = 0x13
    const val MEDIA_DATA: Int = 0x70
    const val MEDIA_CONFIG: Int = 0x72
    /**
     * Numbered between MEDIA_DATA and MEDIA_CONFIG though declared after them; only the value
     * matters, not the order of declaration.
     */
    const val MEDIA_FEEDBACK: Int = 0x71
    const val REQUEST_KEYFRAME: Int = 0x73
    const val SPEEDTEST_START: Int = 0x40
    const val SPEEDTEST_DATA: Int = 0x41
    const val SPEEDTEST_END: Int = 0x42
    const val SPEEDTEST_RESULT: Int = 0x43
    const val STATS_REPORT: Int = 0x60
    const val CLOSE: Int = 0x30
    const val CLOSE_ACK: Int = 0x31
    const val ERROR: Int = 0x3F
    const val SOCKS5_OPEN: Int = 0x50
    const val SOCKS5_DATA: Int = 0x51
    const val SOCKS5_CLOSE: Int = 0x52
}
