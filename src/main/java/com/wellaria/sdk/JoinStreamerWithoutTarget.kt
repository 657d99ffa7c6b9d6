/*
 * Joins a streamer through the bond, passing null as the target.
 */
package com.wellaria.sdk

internal class JoinStreamerWithoutTarget(private val bond: WellaRia) {
    suspend operator fun invoke(): Boolean = bond.joinStreamer(null)
}
