/*
 * Single-argument UVC camera callback that logs the event and posts the UI response through
 * runOnUiThread. The Object overload handles kind 0 itself, casting the argument to UsbDevice. It
 * sends every other kind to the String overload, which picks the StreamingErrorRunnable action.
 */
package app.ui.handlers;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.tasks.UiTaskRunnable;
import com.evdavio.ui.StreamingActivity;

import app.ml.ke;

/* UVC callbacks: kind 0 camera connected; 1 camera error; 2 unrecoverable camera error; other kinds a mode change. */
public final class UvcCameraCallback extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;
    public final StreamingActivity activity;

    public UvcCameraCallback(StreamingActivity streamingActivity, int i) {
        super(1);
        this.kind = i;
        this.activity = streamingActivity;
    }

    /**
     * Kind 1 posts StreamingErrorRunnable action 1 and kind 2 posts action 2, each after an error
     * log. Any other kind, including 0 if this overload is called directly, treats the string as a
     * mode and posts action 3 without logging.
     */
    public final void invoke(String str) {
        StreamingActivity streamingActivity = this.activity;
        switch (this.kind) {
            case 1:
                ke.f("error", str);
                Log.e("StreamingActivity", "UVC camera error: ".concat(str));
                streamingActivity.runOnUiThread(new StreamingErrorRunnable(streamingActivity, str, 1));
                return;
            case 2:
                ke.f("error", str);
                Log.e("StreamingActivity", "Unrecoverable camera error: ".concat(str));
                streamingActivity.runOnUiThread(new StreamingErrorRunnable(streamingActivity, str, 2));
                return;
            default:
                ke.f("mode", str);
                streamingActivity.runOnUiThread(new StreamingErrorRunnable(streamingActivity, str, 3));
                return;
        }
    }

    @Override
    public final Object invoke(Object obj) {
        l6.j_2 unit = l6.j_2.a;
        StreamingActivity streamingActivity = this.activity;
        switch (this.kind) {
            case 0:
                UsbDevice usbDevice = (UsbDevice) obj;
                ke.f("device", usbDevice);
                // getProductName() may return null, which the concatenation prints as "null".
                Log.i("StreamingActivity", "UVC camera connected: " + usbDevice.getProductName());
                // The device object itself is handed to UiTaskRunnable with selector 12.
                streamingActivity.runOnUiThread(new UiTaskRunnable(streamingActivity, 12, usbDevice));
                return unit;
            case 1:
                invoke((String) obj);
                return unit;
            case 2:
                invoke((String) obj);
                return unit;
            default:
                invoke((String) obj);
                return unit;
        }
    }
}
