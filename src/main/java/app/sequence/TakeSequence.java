/*
 * Holds a source sequence and a non-negative count, and hands iteration to a c_2 built from
 * itself.
 */
package app.sequence;

import java.util.Iterator;

import m6.c_2;

import app.ml.ke;

public final class TakeSequence implements SequenceSource {
    public final SequenceSource sequence;
    public final int count;

    public TakeSequence(SequenceSource sequence, int count) {
        ke.f("sequence", sequence);
        this.sequence = sequence;
        this.count = count;
        // A count of zero is accepted; a negative count throws IllegalArgumentException, and the
        // check runs only after the fields are set.
        if (count < 0) {
            String message = "count must be non-negative, but was " + count + '.';
            throw new IllegalArgumentException(message.toString());
        }
    }

    @Override public final Iterator iterator() {
        return new c_2(this);
    }
}
