package i7

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow

/** kotlinx.coroutines.flow.MutableStateFlow under the short name the decompiled files use; [c] sets the value. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface j_2<T> : MutableStateFlow<T>, h_2<T> {
    fun c(value: T) {
        this.value = value
    }
}
