package m6;

import java.util.LinkedHashMap;
import java.util.Map;

/** kotlin.collections.MapsKt under the short name the decompiled files use. */
public final class t_2 {
    private t_2() {}

    /** mapOf(vararg pairs). */
    public static Map t(l6.c_2[] pairs) {
        LinkedHashMap map = new LinkedHashMap(app.mlkit.internal.h1_2.k(pairs.length));
        u(map, pairs);
        return map;
    }

    /** putAll(map, pairs). */
    @SuppressWarnings("unchecked")
    public static void u(Map map, l6.c_2[] pairs) {
        for (l6.c_2 pair : pairs) {
            map.put(pair.d, pair.e);
        }
    }
}
