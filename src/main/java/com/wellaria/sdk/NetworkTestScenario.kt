/*
 * Lists network test presets, each with a short lower-case id such as "wifi-bad" and a display
 * label. The presets carry no latency, jitter or loss values.
 */
package com.wellaria.sdk

enum class NetworkTestScenario(val id: String, val displayName: String) {
    LTE("lte", "LTE / 4G Mobile"),
    THREE_G("3g", "3G Mobile"),
    WIFI_GOOD("wifi-good", "Good WiFi"),
    WIFI_BAD("wifi-bad", "Congested WiFi"),
    WIFI_TERRIBLE("wifi-terrible", "Terrible WiFi"),
    SATELLITE("satellite", "Satellite Link"),
    STARLINK("starlink", "Starlink LEO"),
    CONGESTED("congested", "Network Congestion"),
    LOSSY("lossy", "High Packet Loss"),
    EXTREME("extreme", "Extreme Conditions"),
    CUSTOM("custom", "Custom")
}
