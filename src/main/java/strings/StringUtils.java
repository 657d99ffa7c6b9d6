package strings;

/** kotlin.text.StringsKt under another name the decompiled files use: the same helpers as {@link app.text.StringUtils}. */
public final class StringUtils extends app.text.StringUtils {
    private StringUtils() {}
}
