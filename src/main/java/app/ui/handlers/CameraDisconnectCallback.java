/*
 * Zero-argument camera callback that always returns Unit and leaves the UI work to runOnUiThread.
 * invoke sends both kinds to handle, which does the switch. Kind 0 logs a UVC disconnect warning
 * and posts StreamingActionRunnable action 2, and any other kind posts action 3 with no log entry.
 */
package app.ui.handlers;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

import android.util.Log;

import com.evdavio.ui.StreamingActivity;

/* kind 0 handles a UVC camera disconnect; other kinds post the second UI action. */
public final class CameraDisconnectCallback extends Lambda<Object> implements Function0<Object> {
    public final int kind;
    public final StreamingActivity activity;

    public CameraDisconnectCallback(StreamingActivity streamingActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = streamingActivity;
    }

    @Override
    public final Object invoke() {
        l6.j_2 unit = l6.j_2.a;
        switch (this.kind) {
            case 0:
                handle();
                return unit;
            default:
                handle();
                return unit;
        }
    }

    public final void handle() {
        int i = this.kind;
        StreamingActivity streamingActivity = this.activity;
        switch (i) {
            case 0:
                Log.w("StreamingActivity", "UVC camera disconnected");
                // The warning is logged on the calling thread; only the UI change goes through
                // runOnUiThread.
                streamingActivity.runOnUiThread(new StreamingActionRunnable(streamingActivity, 2));
                return;
            default:
                streamingActivity.runOnUiThread(new StreamingActionRunnable(streamingActivity, 3));
                return;
        }
    }
}
