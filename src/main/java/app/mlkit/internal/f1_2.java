package app.mlkit.internal;

import java.util.Arrays;
import java.util.List;

/** kotlin.collections.CollectionsKt under the short name the decompiled files use. */
public final class f1_2 {
    private f1_2() {}

    /** listOf(vararg). */
    public static List r(Object[] elements) {
        return elements.length > 0 ? Arrays.asList(elements) : kotlin.collections.CollectionsKt.emptyList();
    }

    /** throwCountOverflow(). */
    public static void v() {
        throw new ArithmeticException("Count overflow has happened.");
    }
}
