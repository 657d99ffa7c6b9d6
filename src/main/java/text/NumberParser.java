package text;

import kotlin.text.StringsKt;

/** Kotlin stdlib {@code String.toIntOrNull()}. */
public final class NumberParser {
    private NumberParser() {}

    public static Integer parseIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }
}
