package app.flow;

import app.continuation.ResumeCallback;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/** kotlinx.coroutines.flow.FlowCollector under the name the decompiled files use. */
public interface ValueCollector extends FlowCollector<Object> {

    Object emit(Object value, ResumeCallback continuation);

    @Override
    default Object emit(Object value, Continuation<? super kotlin.Unit> continuation) {
        return emit(value, (ResumeCallback) o6.e_2.of(continuation));
    }
}
