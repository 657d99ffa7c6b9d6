/*
 * Resends go on socket 0 of the path, and the shared resumed flag is checked again after each wait
 * so that no resend follows a reply.
 */
package com.wellaria.sdk

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Resends the handshake every 2 s until it is answered or the timeout elapses. */
internal suspend fun retryHandshake(
    timeoutMs: Long,
    resumed: Ref.BooleanRef,
    path: MultiSocketPath,
    handshakePacket: ByteArray,
) {
    var retryElapsed = 0L
    val retryInterval = 2000L
    while (true) {
        retryElapsed += retryInterval
        // Elapsed time is counted before waiting: with timeoutMs 6000, resends happen at 2 s and 4
        // s, then the loop exits.
        if (retryElapsed >= timeoutMs || resumed.element) break
        delay(retryInterval)
        if (!resumed.element) {
            if (WellaRiaDebugLog.enabled) Log.i("BondSession", "[DEBUG] Handshake retry on ${path.pathType}")
            path.sendOnSocket(0, handshakePacket)
        }
    }
}
