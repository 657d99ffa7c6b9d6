/*
 * Lists the lifecycle states a booster can hold; BoosterInfo starts each booster at DISCOVERING.
 */
package com.wellaria.sdk

enum class BoosterState {
    DISCOVERING,
    JOINING,
    ACTIVE,
    DEGRADED,
    SUSPENDED,
    DISCONNECTED
}
