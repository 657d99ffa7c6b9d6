/*
 * Suspends until the join latch completes and returns its accepted flag.
 */
package com.wellaria.sdk

import kotlinx.coroutines.CompletableDeferred

internal class JoinAcceptAwaiter(private val joinLatch: CompletableDeferred<Boolean>) {
    suspend operator fun invoke(): Boolean = joinLatch.await()
}
