/*
 * Maps numeric network path codes to path kinds.
 */
package com.wellaria.sdk

/**
 * Enumeration des types de chemins reseau supportes
 */
enum class PathId(val value: Int) {
    WIFI(1),
    CELLULAR(2),
    ETHERNET(3),
    USB(4),
    UNKNOWN(0);

    companion object {
        /**
         * Any code other than 1 to 4, including 0, yields UNKNOWN rather than failing.
         */
        fun fromValue(value: Int): PathId {
            return when (value) {
                1 -> WIFI
                2 -> CELLULAR
                3 -> ETHERNET
                4 -> USB
                else -> UNKNOWN
            }
        }
    }
}
