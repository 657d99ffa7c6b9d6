package com.wellaria.sdk

/**
 * Protocol constants.
 *
 * Total header size: 45 bytes.
 */
internal object ProtocolConstants {
    const val MAGIC = 0x4F42        // "OB"
    const val VERSION = 1
    const val HEADER_SIZE = 45
    const val MBP_HEADER_SIZE_VPN = 24  // MBP header for VPN traffic
    const val MAX_PAYLOAD = 1400
    /**
     * Must equal HEADER_SIZE plus MAX_PAYLOAD: 45 + 1400 = 1445.
     */
    const val MAX_PACKET_SIZE = 1445  // 45 header + 1400 payload

    // MBP magic
    const val MBP_MAGIC = 0x4B42

    // Session ID length for MBP
    const val SESSION_ID_LEN = 16  // bytes
}
