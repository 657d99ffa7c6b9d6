/*
 * A single-argument function that returns true exactly when its argument is null; FilteredSequence
 * uses the shared INSTANCE as its predicate.
 */
package app.sequence;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NullCheck extends Lambda implements Function1 {
    public static final NullCheck INSTANCE = new NullCheck(1);

    public NullCheck(int arity) {
        super(arity);
    }

    @Override public final Object invoke(Object object) {
        return object == null;
    }
}
