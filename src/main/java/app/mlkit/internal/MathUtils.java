package app.mlkit.internal;

import kotlin.ranges.RangesKt;

/** Kotlin stdlib {@code coerceIn}. */
public final class MathUtils {
    private MathUtils() {}

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static double clamp(double value, double min, double max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
