/*
 * Lazily walks the source iterator of a FilteredSequence, yielding only elements whose predicate
 * result equals the sequence's matchValue. The lookahead is cached in nextItem and nextState, so
 * hasNext and next share one advance step and repeated hasNext calls consume nothing extra.
 */
package app.sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class FilteredIterator implements Iterator, KMappedMarker {
    public Object nextItem;
    public final FilteredSequence sequence;
    public final Iterator iterator;
    // -1: not yet computed, 0: exhausted, 1: nextItem holds the next element
    public int nextState;

    public FilteredIterator(FilteredSequence filteredSequence) {
        this.sequence = filteredSequence;
        this.iterator = filteredSequence.source.iterator();
        this.nextState = -1;
    }

    // Moves to the next element whose predicate result equals the sequence's match value
    public final void advance() {
        while (this.iterator.hasNext()) {
            Object item = this.iterator.next();
            FilteredSequence filteredSequence = this.sequence;
            if ((Boolean)filteredSequence.predicate.invoke(item) != filteredSequence.matchValue) continue;
            this.nextItem = item;
            this.nextState = 1;
            return;
        }
        this.nextState = 0;
    }

    @Override public final boolean hasNext() {
        // Advances only from the not-yet-computed state, so calling hasNext twice checks the
        // source once.
        if (this.nextState == -1) {
            this.advance();
        }
        return this.nextState == 1;
    }

    @Override public final Object next() {
        if (this.nextState == -1) {
            this.advance();
        }
        if (this.nextState != 0) {
            Object item = this.nextItem;
            // Resetting to -1 makes the next call fetch a fresh element; for source [a, null, b]
            // with the null filter, next returns a, then hasNext skips null and caches b.
            this.nextItem = null;
            this.nextState = -1;
            return item;
        }
        throw new NoSuchElementException();
    }

    @Override public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
