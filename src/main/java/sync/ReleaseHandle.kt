package sync

import kotlinx.coroutines.sync.Semaphore

/** kotlinx.coroutines' SemaphoreImpl under the name the decompiled files use: its release(). */
class ReleaseHandle(private val semaphore: Semaphore) {
    fun release() = semaphore.release()
}
