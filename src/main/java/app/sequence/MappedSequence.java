/*
 * Pairs a source sequence with a transform; each iterator() call returns a new MappedIterator that
 * applies the transform lazily.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;

public final class MappedSequence implements SequenceSource {
    public final SequenceSource source;
    public final Function1 transform;

    public MappedSequence(SequenceSource source, Function1 transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override public final Iterator iterator() {
        return new MappedIterator(this);
    }
}
