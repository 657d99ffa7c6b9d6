/*
 * Logs each error string it receives at error level and returns Unit; the shared INSTANCE is built
 * with arity 1, matching its one-argument invoke.
 */
package app.boot;

import app.logging.FileLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.ml.ke;

// Logs WellaRia errors at error level
public final class WellaRiaErrorLogger extends Lambda implements Function1 {
    public static final WellaRiaErrorLogger INSTANCE = new WellaRiaErrorLogger(1);

    public WellaRiaErrorLogger(int arity) {
        super(arity);
    }

    @Override public final Object invoke(Object value) {
        // A non-String argument fails this cast with ClassCastException before anything is logged.
        String error = (String) value;
        ke.f("error", error);
        FileLogger.error("EvdaVioApp", "WellaRia error: " + error);
        return Unit.INSTANCE;
    }
}
