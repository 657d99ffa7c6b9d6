/*
 * After timeoutMs, fails the pending handshake with a timeout, restoring the path's original
 * receiver first, unless a reply has already set the shared resumed flag.
 */
package com.wellaria.sdk

import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

internal suspend fun timeoutHandshake(
    timeoutMs: Long,
    resumed: Ref.BooleanRef,
    path: MultiSocketPath,
    originalReceiver: ((ByteArray) -> Unit)?,
    continuation: CancellableContinuation<HandshakeAck>,
) {
    delay(timeoutMs)
    if (!resumed.element) {
        resumed.element = true
        path.onReceive = originalReceiver
        continuation.resumeWithException(BondError.Timeout)
    }
}
