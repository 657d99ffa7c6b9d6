/*
 * Multimap over a caller-supplied map, where putValue stores each new key's values in an
 * ArrayList. totalSize counts every stored value across all keys. removeValues and clearEntries
 * take values out while keeping that count in step with the map.
 */
package app.ml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultimap extends MultimapBase implements Serializable {

    public final transient Map map;
    public transient int totalSize;

    public AbstractMultimap(BackingMap backingMap) {
        // The backing map must start empty so that totalSize, which starts at 0, matches its
        // contents; a non-empty map causes IllegalArgumentException.
        if (!backingMap.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.map = backingMap;
    }

    // returns an unmodifiable copy of the values removed for the key
    public final List removeValues(Integer num) {
        // A key with no entry yields an empty list and leaves totalSize unchanged.
        Collection removed = (Collection) this.map.remove(num);
        if (removed == null) {
            return (List) Collections.emptyList();
        }
        ArrayList copy = new ArrayList<>(3);
        copy.addAll(removed);
        // The values are copied before the collection is cleared, so the returned list keeps them
        // and totalSize drops by their count; three values take 5 down to 2.
        this.totalSize -= removed.size();
        removed.clear();
        return (List) Collections.unmodifiableList(copy);
    }

    public final void clearEntries() {
        // Each inner collection is emptied before the map itself, and totalSize is then reset to
        // 0.
        for (Collection collection : (Collection<Collection>) this.map.values()) {
            collection.clear();
        }
        this.map.clear();
        this.totalSize = 0;
    }

    public final boolean putValue(Object key, Object value) {
        Collection collection = (Collection) this.map.get(key);
        if (collection == null) {
            ArrayList arrayList = new ArrayList<>(3);
            if (!arrayList.add(value)) {
                throw new AssertionError("New Collection violated the Collection spec");
            }
            this.totalSize++;
            this.map.put(key, arrayList);
            return true;
        }
        // totalSize grows only when the collection accepts the value. An ArrayList accepts
        // duplicates, so putting the same pair twice lists it twice and adds two.
        if (!collection.add(value)) {
            return false;
        }
        this.totalSize++;
        return true;
    }
}
