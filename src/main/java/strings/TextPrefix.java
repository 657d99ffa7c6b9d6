package strings;

/** kotlin.text's take(n) under the name the decompiled files use. */
public final class TextPrefix {
    private TextPrefix() {}

    public static String take(int n, String text) {
        return kotlin.text.StringsKt.take(text, n);
    }
}
