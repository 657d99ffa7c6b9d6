package collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** kotlin.collections.EmptyMap under the name the decompiled files use. */
public final class EmptyParams extends AbstractMap<Object, Object> {
    public static final EmptyParams INSTANCE = new EmptyParams();

    private EmptyParams() {}

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
