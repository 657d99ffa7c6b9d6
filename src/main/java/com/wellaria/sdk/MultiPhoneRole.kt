/*
 * Defines the two roles in a multi-phone setup: STREAMER or BOOSTER.
 */
package com.wellaria.sdk

enum class MultiPhoneRole {
    STREAMER,
    BOOSTER
}
