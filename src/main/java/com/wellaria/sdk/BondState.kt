package com.wellaria.sdk

/**
 * State of the bonded connection.
 */
enum class BondState {
    /**
     * Not connected to the server.
     */
    DISCONNECTED,

    /** Connecting to the server. */
    CONNECTING,

    /** Connected and bonding active. */
    CONNECTED,

    /** Connection lost, attempting reconnect. */
    RECONNECTING,

    /** Connection failed. */
    ERROR
}
