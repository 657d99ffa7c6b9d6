package app.mlkit.internal;

import java.util.Map;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/** kotlin stdlib helpers and the app's Map-to-JSON conversion under the short name the decompiled files use. */
public final class g1_2 {
    private g1_2() {}

    /** lazy(initializer). */
    public static l6.f_2 n(Function0 initializer) {
        return new l6.LazyHandle(LazyKt.lazy(initializer));
    }

    /** Turns nested Map / List / array values into r7.c_2 / r7.a_2 objects; other values stay as they are. */
    public static Object k(Object value) {
        if (value instanceof Map) {
            r7.c_2 json = new r7.c_2();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.t(String.valueOf(entry.getKey()), k(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable) {
            r7.a_2 array = new r7.a_2();
            for (Object element : (Iterable<?>) value) {
                array.o(k(element));
            }
            return array;
        }
        if (value instanceof Object[]) {
            r7.a_2 array = new r7.a_2();
            for (Object element : (Object[]) value) {
                array.o(k(element));
            }
            return array;
        }
        return value;
    }
}
