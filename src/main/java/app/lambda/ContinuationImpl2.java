package app.lambda;

import kotlin.coroutines.Continuation;

/** kotlin.coroutines.jvm.internal.SuspendLambda under the name the decompiled files use (see q6.g_2). */
public abstract class ContinuationImpl2 extends q6.g_2 {

    protected ContinuationImpl2(int arity, Continuation<Object> completion) {
        super(arity, completion);
    }
}
