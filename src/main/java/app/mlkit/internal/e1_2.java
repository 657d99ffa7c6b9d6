package app.mlkit.internal;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;

/** kotlinx.coroutines scope helpers under the short name the decompiled files use. */
public final class e1_2 {
    private e1_2() {}

    /** CoroutineScope(context). */
    public static k7.d_2 a(CoroutineContext context) {
        return new k7.d_2(CoroutineScopeKt.CoroutineScope(context).getCoroutineContext());
    }

    /** SupervisorJob(). */
    public static CompletableJob b() {
        return SupervisorKt.SupervisorJob(null);
    }

    /** context + other. */
    public static CoroutineContext w(CoroutineContext context, CoroutineContext other) {
        return context.plus(other);
    }
}
