package q6;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import o6.e_2;

/**
 * kotlin.coroutines.jvm.internal.SuspendLambda under the short name the decompiled files use.
 * The subclasses override create(Object, X) for one of the short names X of Continuation; the
 * runtime's create(Object, Continuation) hands on to that one with a continuation that has every
 * name, and a scope receiver that has every short name of CoroutineScope.
 */
public abstract class g_2 extends SuspendLambda implements e_2.Named {

    protected g_2(int arity, Continuation<Object> completion) {
        super(arity, completion);
    }

    public e_2 create(Object value, e_2 completion) {
        return null;
    }

    public continuations.Continuation create(Object value, continuations.Continuation completion) {
        return null;
    }

    public app.continuation.ResumeCallback create(Object value, app.continuation.ResumeCallback completion) {
        return null;
    }

    public app.continuation.ResumeHandle create(Object value, app.continuation.ResumeHandle completion) {
        return null;
    }

    public app.coroutines.SuspendContinuation create(Object value, app.coroutines.SuspendContinuation completion) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        e_2.Named named = (e_2.Named) e_2.of(completion);
        if (value instanceof kotlinx.coroutines.CoroutineScope) {
            // The receiver is kept and cast to the short scope names, so it gets all of them.
            value = k7.d_2.of((kotlinx.coroutines.CoroutineScope) value);
        }
        Object created = create(value, (e_2) named);
        if (created == null) {
            created = create(value, (continuations.Continuation) named);
        }
        if (created == null) {
            created = create(value, (app.continuation.ResumeCallback) named);
        }
        if (created == null) {
            created = create(value, (app.continuation.ResumeHandle) named);
        }
        if (created == null) {
            created = create(value, (app.coroutines.SuspendContinuation) named);
        }
        if (created == null) {
            throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
        }
        return (Continuation<Unit>) created;
    }
}
