package flows

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi

/** kotlinx.coroutines.flow.StateFlow under the name the decompiled files use. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
interface StateFlow<T> : i7.h_2<T>
