/*
 * Implements u3.h_2 by passing every object it receives in j straight to the stored callback.
 */
package app.control;

import scan.ScanCallback;

/** Forwards each received value to a function callback. */
public final class FunctionConsumer implements u3.h_2 {

    public final int kind;

    /**
     * Takes a ScanCallback in the constructor but stores it under the Function1 type.
     */
    public final kotlin.jvm.functions.Function1 callback;

    public FunctionConsumer(int kind, ScanCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void j(Object obj) {
        // Both branches call callback with the same object, so kind does not change what j does.
        switch (this.kind) {
            case 0:
                this.callback.invoke(obj);
                break;
            default:
                this.callback.invoke(obj);
                break;
        }
    }
}
