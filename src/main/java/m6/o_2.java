package m6;

import java.util.List;

/** kotlin.collections.CollectionsKt under the short name the decompiled files use. */
public final class o_2 {
    private o_2() {}

    /** firstOrNull(list). */
    public static Object I(List list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
