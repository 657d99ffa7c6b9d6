/*
 * Job completion handler whose invoke delegates to l. l gets an exception from h.t for the job.
 * When h.y() is true, it tries to store that exception in the DispatchedContinuation's atomic
 * field before passing it to h.q.
 */
package f7

import k7.a_2
import kotlinx.coroutines.internal.DispatchedContinuation

/**
 * Job node that cancels [h] with the job's cancellation cause. For a reusable
 * continuation the cause is first handed to its [DispatchedContinuation].
 */
class m_2(
    @JvmField val h: k_2
) : d1_2() {

    override fun invoke(cause: Throwable?) {
        l(cause)
    }

    override fun l(cause: Throwable?) {
        val job = k()
        val continuation = h
        val exception = continuation.t(job)
        if (continuation.y()) {
            val dispatched = continuation.g as DispatchedContinuation<*>
            // Compare-and-set retry loop. If the field holds a_2.d, the exception is swapped in
            // and the method returns. If the field already holds a Throwable, it returns.
            // Otherwise it clears the field to null and goes on to q.
            while (true) {
                val updater = DispatchedContinuation.k
                val result = updater.get(dispatched)
                when {
                    result == a_2.d -> {
                        if (updater.compareAndSet(dispatched, a_2.d, exception)) return
                    }
                    result is Throwable -> return
                    else -> {
                        if (updater.compareAndSet(dispatched, result, null)) break
                    }
                }
            }
        }
        continuation.q(exception)
        // r() is called only when y() is false at this point.
        if (!continuation.y()) continuation.r()
    }
}
