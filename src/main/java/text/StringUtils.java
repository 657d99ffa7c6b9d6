package text;

import kotlin.text.StringsKt;

/** Kotlin stdlib string helpers under the short names the decompiled files use. */
public final class StringUtils {
    private StringUtils() {}

    /** {@code "=".repeat(count)} */
    public static String separator(int count) {
        return StringsKt.repeat("=", count);
    }

    /** {@code CharSequence.trim()} */
    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    /** {@code CharSequence.isBlank()} */
    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }
}
