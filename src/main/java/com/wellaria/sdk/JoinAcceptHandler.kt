/*
 * Handles a JOIN_ACCEPT. It stores the streamer session id and booster token on the bond, then
 * completes the join latch that JoinAcceptAwaiter waits on.
 */
package com.wellaria.sdk

import android.util.Log
import kotlinx.coroutines.CompletableDeferred

internal class JoinAcceptHandler(private val bond: WellaRia, private val joinLatch: CompletableDeferred<Boolean>) :
    (ByteArray, ByteArray) -> Unit {
    override fun invoke(sessionId: ByteArray, token: ByteArray) {
        // The message is valid only with a 16-byte session id and a 32-byte token. Otherwise both
        // stored values are cleared and the latch completes with false.
        if (sessionId.size == 16 && token.size == 32) {
            bond.streamerSessionId = sessionId
            bond.streamerBoosterToken = token
            Log.i(
                "WellaRia",
                "[MultiPhone] JOIN_ACCEPT received — streamerSessionId=${WellaRiaCore.formatSessionId(sessionId)} (${sessionId.size} bytes), token=${token.size} bytes",
            )
            joinLatch.complete(true)
        } else {
            Log.w(
                "WellaRia",
                "[MultiPhone] JOIN_ACCEPT invalid: sessionId=${sessionId.size} bytes (need 16), token=${token.size} bytes (need 32)",
            )
            bond.streamerSessionId = null
            bond.streamerBoosterToken = null
            joinLatch.complete(false)
        }
    }
}
