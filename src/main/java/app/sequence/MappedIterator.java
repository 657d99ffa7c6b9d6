/*
 * Applies the owning MappedSequence's transform to each source element as next is called; nothing
 * is cached, so it yields as many elements as the source and runs the transform once per next
 * call.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class MappedIterator implements Iterator, KMappedMarker {
    public final MappedSequence source;
    public final Iterator iterator;

    public MappedIterator(MappedSequence mappedSequence) {
        this.source = mappedSequence;
        this.iterator = mappedSequence.source.iterator();
    }

    @Override public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override public final Object next() {
        return this.source.transform.invoke(this.iterator.next());
    }

    @Override public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
