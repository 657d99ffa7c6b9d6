/*
 * Wraps a mapped sequence with a null filter; each iterator() call starts a new FilteredIterator,
 * which opens a new iterator on the source.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public final class FilteredSequence implements SequenceSource {
    public final SequenceSource source;
    public final boolean matchValue;
    public final Function1 predicate;

    // Keeps only the non-null elements of the mapped sequence
    public FilteredSequence(MappedSequence sequence) {
        NullCheck nullCheck = NullCheck.INSTANCE;
        this.source = sequence;
        // With matchValue false, an element passes when NullCheck returns false for it.
        this.matchValue = false;
        this.predicate = nullCheck;
    }

    @Override public final Iterator iterator() {
        return new FilteredIterator(this);
    }
}
