package o6;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * kotlin.coroutines.Continuation under the short name the decompiled files use. The other short
 * names of Continuation (continuations.Continuation, app.continuation.ResumeCallback, ...) extend
 * this one; {@link #of} turns any Kotlin continuation into an object that is all of them.
 */
public interface e_2 extends Continuation<Object> {

    /** The completion itself when it already has every name, else a pass-through wrapper. */
    static e_2 of(Continuation<?> completion) {
        if (completion == null || completion instanceof Named) {
            return (e_2) completion;
        }
        return new Bridge(completion);
    }

    /** Implemented by the shims that carry every short name of Continuation. */
    interface Named extends continuations.Continuation, app.continuation.ResumeCallback,
            app.continuation.ResumeHandle, app.coroutines.SuspendContinuation {
    }

    /** Hands getContext and resumeWith on to a Kotlin continuation. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    final class Bridge implements Named {
        private final Continuation delegate;

        Bridge(Continuation<?> delegate) {
            this.delegate = delegate;
        }

        @Override
        public CoroutineContext getContext() {
            return delegate.getContext();
        }

        @Override
        public void resumeWith(Object result) {
            delegate.resumeWith(result);
        }
    }
}
