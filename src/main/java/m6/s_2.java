package m6;

import java.util.Set;

/** kotlin.collections.EmptySet under the short name the decompiled files use. */
public final class s_2 {
    private s_2() {}

    public static final Set d = kotlin.collections.SetsKt.emptySet();
}
