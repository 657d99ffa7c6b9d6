/*
 * Logs each WellaRiaStatus it receives at info level, using the status's string form, and returns
 * Unit; the shared INSTANCE has arity 1 to match its single-argument invoke.
 */
package app.boot;

import com.evdavio.wellaria.WellaRiaManager;

import app.logging.FileLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.ml.ke;

// Logs WellaRia status changes at info level
public final class WellaRiaStatusLogger extends Lambda implements Function1 {
    public static final WellaRiaStatusLogger INSTANCE = new WellaRiaStatusLogger(1);

    public WellaRiaStatusLogger(int arity) {
        super(arity);
    }

    @Override public final Object invoke(Object value) {
        WellaRiaManager.WellaRiaStatus status = (WellaRiaManager.WellaRiaStatus) value;
        ke.f("status", status);
        FileLogger.info("EvdaVioApp", "WellaRia status: " + status);
        return Unit.INSTANCE;
    }
}
