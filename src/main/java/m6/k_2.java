package m6;

import java.util.Collection;

/** kotlin.collections.CollectionsKt under the short name the decompiled files use. */
public final class k_2 {
    private k_2() {}

    /** collectionSizeOrDefault(iterable, 10). */
    public static int A(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
