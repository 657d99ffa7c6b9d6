/*
 * Relays each discovery to the app callback only, leaving the discovered-streamer list unchanged;
 * with no callback set, nothing happens.
 */
package com.wellaria.sdk

import kotlin.jvm.internal.Lambda

/**
 * Forwards a discovered streamer to [WellaRia.onStreamerFound].
 */
internal class StreamerFoundForwarder(private val wellaRia: WellaRia) : Lambda<Unit>(1), (StreamerInfo) -> Unit {
    override fun invoke(streamer: StreamerInfo) {
        wellaRia.onStreamerFound?.invoke(streamer)
    }
}
