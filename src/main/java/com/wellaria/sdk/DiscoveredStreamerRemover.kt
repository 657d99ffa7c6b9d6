/*
 * Publishes a new list without any streamer sharing the given id; an unknown id leaves the
 * contents unchanged.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class DiscoveredStreamerRemover(private val wellaRia: WellaRia) : Lambda<Unit>(1), (StreamerInfo) -> Unit {
    override fun invoke(streamer: StreamerInfo) {
        wellaRia._discoveredStreamers.value = wellaRia._discoveredStreamers.value.filter { it.id != streamer.id }
    }
}
