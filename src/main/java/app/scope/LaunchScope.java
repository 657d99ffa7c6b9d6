package app.scope;

/** kotlinx.coroutines.CoroutineScope under the name the decompiled files use (see k7.d_2). */
public interface LaunchScope extends kotlinx.coroutines.CoroutineScope {
}
