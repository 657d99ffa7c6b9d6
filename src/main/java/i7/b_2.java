package i7;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/** kotlinx.coroutines.flow.FlowCollector under the short name the decompiled files use; {@code b} is emit. */
public interface b_2 extends FlowCollector<Object> {

    Object b(Object value, o6.e_2 continuation);

    @Override
    default Object emit(Object value, Continuation<? super kotlin.Unit> continuation) {
        return b(value, o6.e_2.of(continuation));
    }
}
