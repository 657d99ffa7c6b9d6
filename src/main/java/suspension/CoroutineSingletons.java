package suspension;

/**
 * kotlin.coroutines.intrinsics.CoroutineSingletons under the name the decompiled files use. The
 * files only keep COROUTINE_SUSPENDED in a local and never return it; the marker the runtime
 * checks is kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED().
 */
public enum CoroutineSingletons {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
