package lambdas;

import kotlin.coroutines.Continuation;

/** kotlin.coroutines.jvm.internal.SuspendLambda under the name the decompiled files use (see q6.g_2). */
public abstract class SuspendLambdaBase extends q6.g_2 {

    protected SuspendLambdaBase(int arity, Continuation<Object> completion) {
        super(arity, completion);
    }
}
