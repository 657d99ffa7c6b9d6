/*
 * Read-only Map skeleton whose behaviour is chosen by an integer kind: 0, 1 or any other value.
 * Subclasses supply get, size and factory methods for entry, key and value views. Each view is
 * built on first request, stored in a transient field and reused afterwards. containsKey,
 * getOrDefault and isEmpty go through get or size, while equals, hashCode and toString walk the
 * entry set. clear, put, putAll and remove each throw UnsupportedOperationException whatever the
 * kind.
 */
package app.ml;

import app.mlkit.internal.ArgumentChecks;
import common.EntrySetView;
import common.KeySetView;
import common.ValuesView;
import common.ViewCollection;
import common.ViewSet;
import helpers.CollectionHelpers;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import util.PrefsUtils;

public abstract class AbstractMapView implements Map, Serializable {

    public final int kind; // selects which family of lazily created view collections backs this map

    /**
     * Cached views stay null until first requested. Being transient, they are not serialized, so
     * after deserialization each one is rebuilt on its next use. A field holds whichever view type
     * its kind's branch created. The casts below rely on kind never changing, which the final
     * modifier guarantees.
     */
    public transient AbstractCollection entries;
    public transient AbstractCollection keys;
    public transient AbstractCollection values;

    public AbstractMapView(int kind) {
        this.kind = kind;
    }

    @Override
    public abstract Object get(Object obj);

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean containsKey(Object obj) {
        switch (kind) {
            case 0:
                // A key mapped to null is reported as absent, since presence is judged only by get
                // returning non-null.
                return get(obj)!=null;
            case 1:
                return get(obj)!=null;
            default:
                return get(obj)!=null;
        }
    }

    @Override
    public final boolean containsValue(Object obj) {
        switch (kind) {
            case 0:
                // Uses the same cached values view as values() and creates it here if values() was
                // never called, so containment is answered by that view's contains.
                AbstractImmutableCollection values2 = (AbstractImmutableCollection)this.values;
                if (values2 == null) {
                    values2 = createValues();
                    this.values = values2;
                }
                return values2.contains(obj);

            case 1:
                ViewCollection viewValues = (ViewCollection)this.values;
                if (viewValues == null) {
                    viewValues = createBasicValues();
                    this.values = viewValues;
                }
                return viewValues.contains(obj);

            default:
                com.google.android.gms.internal.play_billing.n0_2 defaultValues = (com.google.android.gms.internal.play_billing.n0_2)this.values;
                if (defaultValues == null) {
                    defaultValues = createDefaultValues();
                    this.values = defaultValues;
                }
                return defaultValues.contains(obj);
        }
    }

    public abstract com.google.android.gms.internal.play_billing.m1_2 createDefaultValues();

    public abstract ValuesView createBasicValues();

    public abstract Values2 createValues();

    @Override
    public final Set entrySet() {
        switch (kind) {
            case 0:
                // Kind 0 builds the entry set with createEntries, kind 1 with createEntryView and
                // any other kind with createEntrySet. The result is cached in entries and reused
                // by later calls, including hashCode and toString.
                AbstractImmutableSet entries2 = (AbstractImmutableSet) this.entries;
                if (entries2 == null) {
                    entries2 = createEntries();
                    this.entries = entries2;
                }
                return entries2;

            case 1:
                ViewSet entryView = (ViewSet) this.entries;
                if (entryView == null) {
                    entryView = createEntryView();
                    this.entries = entryView;
                }
                return entryView;

            default:
                com.google.android.gms.internal.play_billing.x0_2 entrySet = (com.google.android.gms.internal.play_billing.x0_2) this.entries;
                if (entrySet == null) {
                    entrySet = createEntrySet();
                    this.entries = entrySet;
                }
                return entrySet;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (kind) {
            case 0:
                // Equality is decided by entry sets, so this map equals any Map of any class whose
                // entry set compares equal. The identity check avoids building a view.
                return obj == this || ((obj instanceof Map) && entrySet().equals(((Map) obj).entrySet()));

            case 1:
                return obj == this || ((obj instanceof Map) && entrySet().equals(((Map) obj).entrySet()));

            default:
                return obj == this || ((obj instanceof Map) && entrySet().equals(((Map) obj).entrySet()));
        }
    }

    public abstract com.google.android.gms.internal.play_billing.k1_2 createEntrySet();

    public abstract EntrySetView createEntryView();

    public abstract Entries2 createEntries();

    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                Object value = get(obj);
                // Returns obj2 both when the key is missing and when it maps to null, because only
                // the null-ness of get decides. For example, if get("a") is null and the default
                // is 5, the result is 5.
                return value != null ? value : obj2;

            case 1:
                Object value2 = get(obj);
                return value2 != null ? value2 : obj2;

            default:
                Object value3 = get(obj);
                return value3 != null ? value3 : obj2;
        }
    }

    @Override
    public final int hashCode() {
        switch (kind) {
            case 0:
                AbstractImmutableSet entries2 = (AbstractImmutableSet) this.entries;
                if (entries2 == null) {
                    entries2 = createEntries();
                    this.entries = entries2;
                }
                // Kind 0 hashes the cached entry set through CollectionHelpers, while the other
                // kinds sum entry hashes inline.
                return CollectionHelpers.hashCodeOf(entries2);

            case 1:
                ViewSet entryView = (ViewSet) this.entries;
                if (entryView == null) {
                    entryView = createEntryView();
                    this.entries = entryView;
                }
                Iterator iterator = entryView.iterator();
                // Sums entry hash codes, counting a null entry as 0, and int overflow wraps
                // silently; entries hashing 3 and 5 give 8. A sum does not depend on iteration
                // order, so equal entry sets hash alike.
                int hash = 0;
                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    hash += element != null ? element.hashCode() : 0;
                }
                return hash;

            default:
                com.google.android.gms.internal.play_billing.x0_2 entrySet = (com.google.android.gms.internal.play_billing.x0_2) this.entries;
                if (entrySet == null) {
                    entrySet = createEntrySet();
                    this.entries = entrySet;
                }
                Iterator iterator2 = entrySet.iterator();
                int hash2 = 0;
                while (iterator2.hasNext()) {
                    Object element2 = iterator2.next();
                    hash2 += element2 != null ? element2.hashCode() : 0;
                }
                return hash2;
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                // Emptiness comes from the subclass's size, so no view is built.
                return size() == 0;

            case 1:
                return size() == 0;

            default:
                return size() == 0;
        }
    }

    public abstract Keys2 createKeySet();

    public abstract KeySetView createKeyView();

    @Override
    public final Set keySet() {
        switch (kind) {
            case 0:
                // Same lazy caching as entrySet, using createKeySet, createKeyView or
                // createSecondaryKeySet by kind and keeping the result in keys.
                AbstractImmutableSet keys2 = (AbstractImmutableSet) this.keys;
                if (keys2 == null) {
                    keys2 = createKeySet();
                    this.keys = keys2;
                }
                return keys2;

            case 1:
                ViewSet keyView = (ViewSet) this.keys;
                if (keyView == null) {
                    keyView = createKeyView();
                    this.keys = keyView;
                }
                return keyView;

            default:
                com.google.android.gms.internal.play_billing.x0_2 secondaryKeySet = (com.google.android.gms.internal.play_billing.x0_2) this.keys;
                if (secondaryKeySet == null) {
                    secondaryKeySet = createSecondaryKeySet();
                    this.keys = secondaryKeySet;
                }
                return secondaryKeySet;
        }
    }

    public abstract com.google.android.gms.internal.play_billing.l1_2 createSecondaryKeySet();

    @Override
    public final Object put(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void putAll(Map map) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final Object remove(Object obj) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final String toString() {
        int size;
        StringBuilder sb;
        switch (kind) {
            case 0:
                size = size();
                // Rejects a negative size before it reaches the capacity arithmetic. The default
                // branch instead passes size to ArgumentChecks.requireNonNegative.
                if (size < 0) {
                    throw new IllegalArgumentException(PrefsUtils.concat("size cannot be negative but was: ", size));
                }
                // Initial capacity is eight chars per entry, computed in long so a large size
                // cannot overflow, and capped at 1073741824. Size 10 gives 80; size 200000000
                // gives 1600000000, which the cap reduces to 1073741824.
                sb = new StringBuilder((int) Math.min(size * 8L, 1073741824L));
                sb.append('{');
                boolean first = true;
                // Writes entries as key=value, separated by ", " inside braces, in the entry set's
                // iteration order. A map of a to 1 and b to 2 prints {a=1, b=2}, and an empty map
                // prints {}.
                for (Entry entry : (Set<Entry>) entrySet()) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(entry.getValue());
                }
                sb.append('}');
                return sb.toString();

            case 1:
                size = size();
                if (size < 0) {
                    throw new IllegalArgumentException(PrefsUtils.concat("size cannot be negative but was: ", size));
                }
                sb = new StringBuilder((int) Math.min(size * 8L, 1073741824L));
                sb.append('{');
                boolean first2 = true;
                for (Entry entry2 : (Set<Entry>) entrySet()) {
                    if (!first2) {
                        sb.append(", ");
                    }
                    first2 = false;
                    sb.append(entry2.getKey());
                    sb.append('=');
                    sb.append(entry2.getValue());
                }
                sb.append('}');
                return sb.toString();

            default:
                size = size();
                ArgumentChecks.requireNonNegative(size, "size");
                sb = new StringBuilder((int) Math.min(size * 8L, 1073741824L));
                sb.append('{');
                boolean first3 = true;
                for (Entry entry3 : (Set<Entry>) entrySet()) {
                    if (!first3) {
                        sb.append(", ");
                    }
                    first3 = false;
                    sb.append(entry3.getKey());
                    sb.append('=');
                    sb.append(entry3.getValue());
                }
                sb.append('}');
                return sb.toString();
        }
    }

    @Override
    public final Collection values() {
        switch (kind) {
            case 0:
                // Returns the same cached instance that containsValue uses, so both work on one
                // values view per map.
                AbstractImmutableCollection values2 = (AbstractImmutableCollection) this.values;
                if (values2 == null) {
                    values2 = createValues();
                    this.values = values2;
                }
                return values2;

            case 1:
                ViewCollection viewValues = (ViewCollection) this.values;
                if (viewValues == null) {
                    viewValues = createBasicValues();
                    this.values = viewValues;
                }
                return viewValues;

            default:
                com.google.android.gms.internal.play_billing.n0_2 defaultValues = (com.google.android.gms.internal.play_billing.n0_2) this.values;
                if (defaultValues == null) {
                    defaultValues = createDefaultValues();
                    this.values = defaultValues;
                }
                return defaultValues;
        }
    }
}
