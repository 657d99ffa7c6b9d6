/*
 * Lists the two tunnel modes a connection can use: full or split.
 */
package com.wellaria.sdk

enum class TunnelMode {
    FULL_TUNNEL,
    SPLIT_TUNNEL
}
