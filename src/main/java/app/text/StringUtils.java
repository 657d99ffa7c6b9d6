package app.text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under the name the decompiled files use. */
public class StringUtils {
    /** Only the class's other name (strings.StringUtils) extends it. */
    protected StringUtils() {}

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static String replace(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
