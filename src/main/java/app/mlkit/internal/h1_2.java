package app.mlkit.internal;

import java.util.Collections;
import java.util.Map;

/** kotlin.collections.MapsKt under the short name the decompiled files use. */
public final class h1_2 {
    private h1_2() {}

    /** mapCapacity(expectedSize). */
    public static int k(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1 << 30) {
            return (int) ((float) expectedSize / 0.75f + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /** mapOf(pair). */
    public static Map l(l6.c_2 pair) {
        return Collections.singletonMap(pair.d, pair.e);
    }
}
