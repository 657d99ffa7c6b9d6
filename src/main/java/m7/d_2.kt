package m7

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Runnable

/**
 * kotlinx.coroutines.scheduling.DefaultScheduler (Dispatchers.Default) under the short name the
 * decompiled files use; it hands each dispatch on to Dispatchers.Default.
 */
class d_2 internal constructor() : CoroutineDispatcher() {

    override fun isDispatchNeeded(context: CoroutineContext): Boolean = Dispatchers.Default.isDispatchNeeded(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.Default.dispatch(context, block)

    override fun toString(): String = "Dispatchers.Default"

    companion object {
        @JvmField
        val INSTANCE = d_2()
    }
}
