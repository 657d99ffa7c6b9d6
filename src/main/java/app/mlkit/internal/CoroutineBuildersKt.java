package app.mlkit.internal;

import f7.JobHandle;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

/** kotlinx.coroutines.BuildersKt (launch) under the name the decompiled files use. */
public final class CoroutineBuildersKt {
    private CoroutineBuildersKt() {}

    /**
     * launch$default: mask bit 1 takes the empty context, bit 2 CoroutineStart.DEFAULT. The job
     * comes back under every short name of Job.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static JobHandle launch(CoroutineScope scope, CoroutineContext context, int start, Function2 block, int mask) {
        CoroutineContext ctx = (mask & 1) != 0 || context == null ? EmptyCoroutineContext.INSTANCE : context;
        CoroutineStart how = (mask & 2) != 0 ? CoroutineStart.DEFAULT : CoroutineStart.values()[start];
        return new JobHandle(BuildersKt.launch(scope, ctx, how, block));
    }
}
