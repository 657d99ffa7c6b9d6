package q6;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import o6.e_2;

/** kotlin.coroutines.jvm.internal.ContinuationImpl under the short name the decompiled files use. */
public abstract class c_2 extends ContinuationImpl implements e_2.Named {

    protected c_2(Continuation<Object> completion) {
        super(completion);
    }
}
