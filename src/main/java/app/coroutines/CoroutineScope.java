package app.coroutines;

/** kotlinx.coroutines.CoroutineScope under the name the decompiled files use (see k7.d_2). */
public interface CoroutineScope extends kotlinx.coroutines.CoroutineScope {
}
