package core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/** Renamed androidx `lifecycleScope` accessor. */
object ActivityScopes {
    @JvmStatic
    fun scopeFor(owner: LifecycleOwner): CoroutineScope = owner.lifecycleScope
}
