package e7;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt (take) under the short name the decompiled files use. */
public final class l_2 {
    private l_2() {}

    /** take(s, n). */
    public static String q0(int n, String s) {
        return StringsKt.take(s, n);
    }
}
