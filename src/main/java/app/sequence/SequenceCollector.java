/*
 * Drains a sequence into a List, choosing the result type by the number of elements.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;

import app.mlkit.internal.f1_2;

public abstract class SequenceCollector extends SequenceBase {
    public static List toList(SequenceSource sequence) {
        Iterator iterator = sequence.iterator();
        // An empty sequence yields the shared EmptyList.INSTANCE, so no list is allocated.
        if (!iterator.hasNext()) { return EmptyList.INSTANCE; }
        Object first = iterator.next();
        // Exactly one element is handed to f1_2.q; two or more go into a new ArrayList in
        // iteration order.
        if (!iterator.hasNext()) { return f1_2.q(first); }
        ArrayList arrayList = new ArrayList();
        arrayList.add(first);
        while (iterator.hasNext()) arrayList.add(iterator.next());
        return arrayList;
    }
}
