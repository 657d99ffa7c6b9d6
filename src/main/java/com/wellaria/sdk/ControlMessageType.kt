package com.wellaria.sdk

/**
 * Control message types for group coordination.
 */
enum class ControlMessageType(val code: Int) {
    // Discovery & Joining
    GROUP_BEACON(0x01),
    /**
     * Codes are grouped by high nibble: 0x1x joining, 0x2x heartbeat, 0x4x responsibility, 0x6x
     * disconnect, 0x7x streams.
     */
    JOIN_REQUEST(0x10),
    JOIN_ACCEPT(0x11),
    JOIN_REJECT(0x12),
    BOOSTER_READY(0x13),

    // Health & Monitoring
    HEARTBEAT(0x20),
    HEARTBEAT_ACK(0x21),
    HEALTH_REPORT(0x30),

    // Responsibility Management
    RESPONSIBILITY_UPDATE(0x40),
    GROUP_STATE(0x50),

    // Disconnect
    LEAVE(0x60),
    LEAVE_ACK(0x61),
    KICK(0x62),

    // Stream Control
    STREAM_START(0x70),
    STREAM_STOP(0x71);

    companion object {
        /**
         * Linear scan over entries; an unknown code gives null rather than throwing.
         */
        fun fromCode(code: Int): ControlMessageType? = entries.find { it.code == code }
    }
}
