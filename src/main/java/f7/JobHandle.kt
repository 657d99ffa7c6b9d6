package f7

import java.util.concurrent.CancellationException
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job

/**
 * A launched [Job] under every short name of Job that the decompiled files keep it in; each call
 * goes to the job itself.
 */
@OptIn(InternalForInheritanceCoroutinesApi::class)
class JobHandle(val job: Job) :
    k1_2, app.coroutines.k1_2, app.coroutines.b1_2, app.coroutines.r1_2, app.coroutines.LaunchedJob, Job by job {

    override fun d(cause: CancellationException?) {
        job.cancel(cause)
    }

    override fun equals(other: Any?): Boolean = other === this || (other is JobHandle && other.job == job)

    override fun hashCode(): Int = job.hashCode()

    override fun toString(): String = job.toString()
}
