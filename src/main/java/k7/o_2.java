package k7;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

/** kotlinx.coroutines.internal.MainDispatcherLoader under the short name the decompiled files use. */
public final class o_2 {
    private o_2() {}

    /** Dispatchers.Main. */
    public static final MainCoroutineDispatcher a = Dispatchers.getMain();
}
