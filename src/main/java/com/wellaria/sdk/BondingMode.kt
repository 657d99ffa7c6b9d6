package com.wellaria.sdk

/**
 * Bonding mode determines how packets are distributed across paths.
 */
enum class BondingMode(val displayName: String) {
    /**
     * The ordinal is sent in the cellular handshake, so the order of these entries matters.
     */
    WIFI_PREFERRED("WiFi Preferred"),
    ROUND_ROBIN("Round Robin"),
    WEIGHTED("Weighted"),
    REDUNDANT("Redundant"),
    TURBO("Turbo"),
    SMART_BALANCE("Smart Balance"),
    HITLESS_MERGE("Hitless Merge")
}
