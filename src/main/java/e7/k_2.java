package e7;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under the short name the decompiled files use. */
public final class k_2 {
    private k_2() {}

    /** equals(other, ignoreCase = true). */
    public static boolean K(String s, String other) {
        return StringsKt.equals(s, other, true);
    }

    /** contains(other, ignoreCase). */
    public static boolean G(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    /** isBlank(). */
    public static boolean R(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /** startsWith(prefix, ignoreCase). */
    public static boolean f0(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    /** trim(). */
    public static CharSequence m0(CharSequence s) {
        return StringsKt.trim(s);
    }
}
