/*
 * Base for immutable sets whose equals and hashCode are final and delegate to CollectionHelpers,
 * so subclasses cannot redefine set equality.
 */
package app.ml;

import helpers.CollectionHelpers;
import java.util.Set;

public abstract class AbstractImmutableSet extends AbstractImmutableCollection implements Set {

    public transient DerivedView cachedView;

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Comparing with itself returns true at once, without calling the helper.
        if (obj == this) {
            return true;
        }
        return CollectionHelpers.setEquals(obj, this);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return CollectionHelpers.hashCodeOf(this);
    }
}
