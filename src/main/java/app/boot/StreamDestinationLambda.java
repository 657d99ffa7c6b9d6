/*
 * Adapts three-argument callbacks to two actions picked by kind: kind 0 stores a received stream
 * host, port and optional stream id in the app's settings preferences, and any other kind hands a
 * flag and two numbers to a StreamingStateUpdater run on the activity's UI thread.
 */
package app.boot;

import com.evdavio.EvdaVioApp;
import com.evdavio.ui.StreamingActivity;

import app.logging.FileLogger;

import app.ui.handlers.StreamingStateUpdater;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import app.ml.ke;

// Three-argument callbacks: MCRBox stream destination configuration (kind 0) and streaming UI updates
public final class StreamDestinationLambda extends Lambda implements Function3 {
    public final int kind;
    public final Object target;

    /**
     * kind selects the behaviour: 0 needs an EvdaVioApp target, any other value a
     * StreamingActivity; a mismatched pair fails with ClassCastException in invoke.
     */
    public StreamDestinationLambda(int kind, Object target) {
        super(3);
        this.kind = kind;
        this.target = target;
    }

    @Override public final Object invoke(Object first, Object second, Object third) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                String host = (String) first;
                // The port arrives as any Number and is narrowed with intValue, so a fractional or
                // out-of-range value is truncated.
                int port = ((Number) second).intValue();
                String streamId = (String) third;
                ke.f("host", host);
                FileLogger.info("EvdaVioApp", "MCRBox configured stream destination: " + host + ":" + port);
                EvdaVioApp app = (EvdaVioApp)this.target;
                app.getSettings().prefs.edit().putString("srt_host", host).apply();
                android.support.v4.media.session.a_2.s(app.getSettings().prefs, "srt_port", port);
                // A null stream id skips the third write, so this code leaves any stream id stored
                // earlier in place.
                if (streamId != null) {
                    android.support.v4.media.session.a_2.t(app.getSettings().prefs, "stream_id", streamId);
                }
                return unit;
            }
            default: {
                // These casts fail with NullPointerException on a null argument and with
                // ClassCastException on an argument of another type.
                boolean flag = (Boolean)first;
                double firstValue = ((Number)second).doubleValue();
                double secondValue = ((Number)third).doubleValue();
                StreamingActivity activity = (StreamingActivity)this.target;
                // runOnUiThread runs the updater at once when called on the UI thread and
                // otherwise posts it there.
                activity.runOnUiThread(new StreamingStateUpdater(activity, firstValue, secondValue, flag));
                return unit;
            }
        }
    }
}
