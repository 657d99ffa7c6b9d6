package f7;

import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;

/** kotlinx.coroutines.Job under the short name the decompiled files use; {@code d} is cancel. */
public interface k1_2 extends Job {

    default void d(CancellationException cause) {
        cancel(cause);
    }
}
