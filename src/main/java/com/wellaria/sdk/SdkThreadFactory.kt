package com.wellaria.sdk

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread factory for the SDK's single-purpose executors. [kind] picks the thread name; the
 * threads are daemons so they never keep the process alive.
 */
class SdkThreadFactory(private val kind: Int) : ThreadFactory {
    private val counter = AtomicInteger(0)

    override fun newThread(r: Runnable): Thread {
        val name = when (kind) {
            1 -> "FileLogger"
            else -> "WellaRia-$kind"
        }
        return Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
}
