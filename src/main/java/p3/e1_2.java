package p3;

import kotlin.ranges.RangesKt;

/** kotlin.ranges.RangesKt under the short name the decompiled files use. */
public final class e1_2 {
    private e1_2() {}

    /** coerceAtLeast(value, minimumValue). */
    public static long h(long value, long minimumValue) {
        return RangesKt.coerceAtLeast(value, minimumValue);
    }
}
