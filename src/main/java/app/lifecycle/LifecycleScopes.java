package app.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

/** androidx.lifecycle.LifecycleOwnerKt under the name the decompiled files use. */
public final class LifecycleScopes {
    private LifecycleScopes() {}

    /** lifecycleScope. */
    public static kotlinx.coroutines.CoroutineScope scopeOf(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }
}
