package app.mlkit.internal;

import kotlin.ranges.RangesKt;

/** kotlin.ranges.RangesKt.coerceIn under the name the decompiled files use. */
public final class MathUtils {
    private MathUtils() {}

    public static double clamp(double value, double minimumValue, double maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
