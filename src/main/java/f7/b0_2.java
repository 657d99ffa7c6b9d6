package f7;

/** kotlinx.coroutines.CoroutineScope under the short name the decompiled files use (see k7.d_2). */
public interface b0_2 extends kotlinx.coroutines.CoroutineScope {
}
