/*
 * Routes byte buffers from a four-argument callback into the StreamingActivity's streaming
 * service: d unboxes its arguments and calls pushSamples, which sends kind 0 to pushAudioSamples
 * and every other kind to pushVideoFrame. Data that arrives while streamingService is null is
 * dropped without error.
 */
package app.ui.handlers;

import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.StreamingActivity;

import l6.j_2;
import app.ml.ke;
import w6.r_2;
import kotlin.jvm.internal.Lambda;

public final class SampleSink extends Lambda<Object> implements r_2 {
    public final int kind;
    public final StreamingActivity activity;

    public SampleSink(StreamingActivity activity, int kind) {
        // The 4 given to the superclass matches the four parameters of d.
        super(4);
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * The timestamp comes first here, unlike in d and in the service calls, which take it last.
     */
    public final void pushSamples(long timestamp, byte[] data, int offset, int length) {
        int kind = this.kind;
        StreamingActivity activity = this.activity;
        switch (kind) {
            case 0: {
                ke.f("data", data);
                StreamingService service = activity.streamingService;
                if (service != null) {
                    // offset and length are passed on as given, with no bounds check here.
                    service.pushAudioSamples(data, offset, length, timestamp);
                    return;
                }
                return;
            }
            case 1: {
                ke.f("data", data);
                StreamingService service = activity.streamingService;
                if (service != null) {
                    service.pushVideoFrame(data, offset, length, timestamp);
                    return;
                }
                return;
            }
            default: {
                ke.f("data", data);
                StreamingService service2 = activity.streamingService;
                if (service2 != null) {
                    service2.pushVideoFrame(data, offset, length, timestamp);
                    return;
                }
                return;
            }
        }
    }

    /**
     * All three branches do the same thing, since pushSamples itself switches on kind; object must
     * be a byte[] or the cast throws, and a null Integer or Long argument throws
     * NullPointerException when unboxed.
     */
    @Override
    public final j_2 d(Object object, Integer integer, Integer integer2, Long timestamp) {
        j_2 unit = j_2.a;
        int kind = this.kind;
        switch (kind) {
            case 0: {
                byte[] data = (byte[]) object;
                int offset = integer.intValue();
                int length = integer2.intValue();
                pushSamples(timestamp.longValue(), data, offset, length);
                return unit;
            }
            case 1: {
                byte[] data = (byte[]) object;
                int offset = integer.intValue();
                int length = integer2.intValue();
                pushSamples(timestamp.longValue(), data, offset, length);
                return unit;
            }
            default: {
                byte[] data = (byte[]) object;
                int offset = integer.intValue();
                int length = integer2.intValue();
                pushSamples(timestamp.longValue(), data, offset, length);
                return unit;
            }
        }
    }
}
