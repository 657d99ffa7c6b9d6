package app.coroutines;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/** kotlin.coroutines.intrinsics.CoroutineSingletons under the name the decompiled files use. */
public final class CoroutineState {
    private CoroutineState() {}

    /** The runtime's own suspension marker. */
    public static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}
