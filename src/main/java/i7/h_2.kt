package i7

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.StateFlow

/** kotlinx.coroutines.flow.StateFlow under the short name the decompiled files use. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface h_2<T> : StateFlow<T>
