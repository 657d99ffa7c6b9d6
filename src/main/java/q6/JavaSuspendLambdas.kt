@file:JvmName("JavaSuspendLambdas")

package q6

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

/**
 * Calls a decompiled Java suspend lambda (a [g_2] subclass, or any Function2 whose invoke casts
 * its receiver and continuation to the short names) from Kotlin code, e.g. as the action of a
 * flow operator: the continuation goes in under every short name of Continuation, and a scope
 * receiver under every short name of CoroutineScope. Library code that calls such a lambda's
 * invoke itself (collectLatest, withContext, coroutineScope ...) hands in its own continuation,
 * which the lambda's cast rejects; wrap the lambda with this first.
 */
fun bridged(block: Function2<Any?, Any?, Any?>): suspend (Any?) -> Any? = { value ->
    val receiver = if (value is CoroutineScope) k7.d_2.of(value) else value
    suspendCoroutineUninterceptedOrReturn { continuation -> block.invoke(receiver, o6.e_2.of(continuation)) }
}
