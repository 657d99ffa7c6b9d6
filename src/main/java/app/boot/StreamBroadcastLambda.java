/*
 * Turns a no-argument callback into a stream start or stop request. invoke delegates to broadcast,
 * which branches on kind: kinds 0 and 1 send the same start broadcast and differ only in their log
 * line, while any other kind sends a remote-stop broadcast and then sends a STOP action to
 * StreamingService.
 */
package app.boot;

import android.content.Context;
import android.content.Intent;

import com.evdavio.EvdaVioApp;
import com.evdavio.streaming.StreamingService;

import app.logging.FileLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Broadcasts stream start / stop requests coming from MCRBox and WellaRia
public final class StreamBroadcastLambda extends Lambda implements Function0 {
    /**
     * Fixed at construction and read again in broadcast, so one instance always performs the same
     * action.
     */
    public final int kind;
    public final EvdaVioApp app;

    /**
     * kind 0 is the MCRBox start, 1 the WellaRia start, and any other value the stop (WellaRia or MCRBox).
     */
    public StreamBroadcastLambda(EvdaVioApp app, int kind) {
        super(0);
        this.kind = kind;
        this.app = app;
    }

    @Override public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // All three paths call the same broadcast method, which makes its own choice from kind.
        switch (this.kind) {
            case 0: {
                this.broadcast();
                return unit;
            }
            case 1: {
                this.broadcast();
                return unit;
            }
        }
        this.broadcast();
        return unit;
    }

    public final void broadcast() {
        Intent intent;
        int n = this.kind;
        Context context = this.app;
        switch (n) {
            case 0: {
                FileLogger.info("EvdaVioApp", "MCRBox ready to stream - broadcasting start intent");
                intent = new Intent("com.evdavio.action.MCRBOX_START_STREAM");
                // setPackage limits delivery to receivers in this app's own package; flag 32 is
                // Intent.FLAG_INCLUDE_STOPPED_PACKAGES.
                intent.setPackage(context.getPackageName());
                intent.addFlags(32);
                context.sendBroadcast(intent);
                return;
            }
            case 1: {
                FileLogger.info("EvdaVioApp", "WellaRia stream.start received \u2192 broadcasting start intent");
                intent = new Intent("com.evdavio.action.MCRBOX_START_STREAM");
                intent.setPackage(context.getPackageName());
                intent.addFlags(32);
                context.sendBroadcast(intent);
                return;
            }
        }
        FileLogger.info("EvdaVioApp", "stream.stop received \u2192 broadcast + service stop");
        // The broadcast and the service request sit in separate try blocks, so a failure sending
        // the broadcast is logged and the service stop is still attempted.
        try {
            intent = new Intent("com.evdavio.action.REMOTE_STOP_STREAM");
            intent.setPackage(context.getPackageName());
            intent.addFlags(32);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            FileLogger.warn("EvdaVioApp", "stream.stop broadcast failed: " + e.getMessage());
        }
        try {
            intent = new Intent(context, StreamingService.class);
            intent.setAction("com.evdavio.action.STOP");
            context.startService(intent);
        } catch (Throwable throwable) {
            FileLogger.warn("EvdaVioApp", "stream.stop service forward failed: " + throwable.getMessage());
        }
    }
}
