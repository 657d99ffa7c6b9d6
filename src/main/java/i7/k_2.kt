package i7

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/** kotlinx.coroutines.flow.StateFlowKt under the short name the decompiled files use. */
object k_2 {
    /** MutableStateFlow(value). */
    @JvmStatic
    fun <T> a(value: T): j_2<T> = StateFlowHandle(MutableStateFlow(value))

    /** An existing MutableStateFlow under its short name. */
    @JvmStatic
    fun <T> b(flow: MutableStateFlow<T>): j_2<T> = flow as? j_2<T> ?: StateFlowHandle(flow)
}

/** A [MutableStateFlow] under every short name of StateFlow; each call goes to the flow itself. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class StateFlowHandle<T>(private val flow: MutableStateFlow<T>) : j_2<T>, flows.StateFlow<T>, MutableStateFlow<T> by flow {
    override fun toString(): String = flow.toString()
}
