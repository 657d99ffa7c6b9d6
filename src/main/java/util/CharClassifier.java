package util;

import kotlin.text.CharsKt;

/** Kotlin stdlib {@code Char.isWhitespace()}. */
public final class CharClassifier {
    private CharClassifier() {}

    public static boolean isInvisible(char c) {
        return CharsKt.isWhitespace(c);
    }
}
