/*
 * Lists four session kinds, each tied to a fixed integer from 0 to 3.
 */
package com.wellaria.sdk

enum class WellaRiaSessionType(val wireValue: Int) {
    AUTO(0),
    VPN(1),
    MEDIA(2),
    UPLOAD(3);
}
