package k7

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * kotlinx.coroutines.internal.ContextScope under the short name the decompiled files use: a scope
 * over a context, and every short name of CoroutineScope at once.
 */
class d_2(override val coroutineContext: CoroutineContext) :
    f7.b0_2, app.coroutines.b0_2, app.coroutines.LaunchScope, app.coroutines.CoroutineScope, app.scope.LaunchScope {

    override fun toString(): String = "CoroutineScope(coroutineContext=$coroutineContext)"

    companion object {
        /** The scope itself when it already has every name, else the same context under them. */
        @JvmStatic
        fun of(scope: CoroutineScope): CoroutineScope = if (scope is d_2) scope else d_2(scope.coroutineContext)
    }
}
