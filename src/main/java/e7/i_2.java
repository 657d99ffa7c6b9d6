package e7;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt (StringNumberConversions) under the short name the decompiled files use. */
public final class i_2 {
    private i_2() {}

    /** toIntOrNull(). */
    public static Integer F(String s) {
        return StringsKt.toIntOrNull(s);
    }
}
