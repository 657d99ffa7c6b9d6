/*
 * Upserts a discovered streamer by id into a copied list, replacing a match in place so order
 * holds, publishes it, then notifies the app.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

internal class DiscoveredStreamerAdder(private val wellaRia: WellaRia) : Lambda<Unit>(1), (StreamerInfo) -> Unit {
    override fun invoke(streamer: StreamerInfo) {
        wellaRia._discoveredStreamers.value = wellaRia._discoveredStreamers.value.toMutableList().apply {
            val idx = indexOfFirst { it.id == streamer.id }
            if (idx >= 0) this[idx] = streamer else add(streamer)
        }
        wellaRia.onStreamerFound?.invoke(streamer)
    }
}
