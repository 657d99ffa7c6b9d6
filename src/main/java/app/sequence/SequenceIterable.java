/*
 * Exposes a sequence as a Java Iterable so it works in for-each loops; each iterator() call asks
 * the sequence for a new iterator.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class SequenceIterable implements Iterable, KMappedMarker {
    public final SequenceSource sequence;

    public SequenceIterable(e7.c_2 sequence) {
        this.sequence = sequence;
    }

    @Override public final Iterator iterator() {
        return this.sequence.iterator();
    }
}
