package com.wellaria.sdk

import kotlinx.coroutines.CompletableDeferred

internal class WellaRiaJoinStreamerAccepted1(private val joinLatch: CompletableDeferred<Boolean>) {
    /**
     * Suspends until joinLatch completes, with no timeout of its own.
     */
    suspend operator fun invoke(): Boolean = joinLatch.await()
}
