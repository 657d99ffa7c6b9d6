package com.wellaria.sdk

internal class WellaRiaJoinStreamer1(private val bond: WellaRia) {
    /**
     * Calls joinStreamer with null and returns its result unchanged.
     */
    suspend operator fun invoke(): Boolean = bond.joinStreamer(null)
}
