/*
 * Wire values sent as the path field, each with a display label.
 */
package com.wellaria.sdk

enum class NetworkTestPath(val value: String, val displayName: String) {
    BOTH("both", "Both Paths"),
    WIFI("wifi", "WiFi Only"),
    CELLULAR("cell", "Cellular Only");
}
