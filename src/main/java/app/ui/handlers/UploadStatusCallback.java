/*
 * Receives values from two different flows into the record-upload screen, using the mode fixed at
 * construction to choose how each value is cast and applied. emit returns unit straight away and
 * never suspends, so the continuation argument goes unused.
 */
package app.ui.handlers;

import app.camera.ui.RecordUploadActivityBinding;
import app.continuation.ResumeCallback;
import app.flow.ValueCollector;
import app.lang.VoidResult;
import app.ml.RuntimeChecks;
import kotlin.text.StringsKt;
import com.evdavio.ui.RecordUploadActivity;

/* Mode 0 shows error text in the status line; any other mode tracks the upload backlog flag. */
public final class UploadStatusCallback implements ValueCollector {
    /**
     * Fixed per instance. Mode 0 must be paired with a flow of nullable Strings and any other mode
     * with a flow of Booleans, or the cast in emit throws ClassCastException.
     */
    public final int mode;
    public final RecordUploadActivity activity;

    public UploadStatusCallback(RecordUploadActivity recordUploadActivity, int mode) {
        this.mode = mode;
        this.activity = recordUploadActivity;
    }

    @Override // app.flow.ValueCollector
    public final Object emit(Object value, ResumeCallback continuation) {
        int mode = this.mode;
        VoidResult unit = VoidResult.INSTANCE;
        switch (mode) {
            case 0:
                String message = (String) value;
                // Null, empty and whitespace-only messages are dropped, so a cleared error leaves
                // the last "Error: …" text on screen.
                if (message != null && !StringsKt.isBlank(message)) {
                    RecordUploadActivityBinding recordUploadActivityBinding = this.activity.binding;
                    if (recordUploadActivityBinding != null) {
                        recordUploadActivityBinding.statusText.setText("Error: " + message);
                    } else {
                        RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                return unit;
            default:
                boolean booleanValue = ((Boolean) value).booleanValue();
                // The stopped flag is written for both true and false, but only true changes the
                // status text. For example, false arriving after true leaves the backlog warning
                // showing until something else rewrites the line.
                this.activity.stopped = booleanValue;
                if (booleanValue) {
                    RecordUploadActivityBinding recordUploadActivityBinding2 = this.activity.binding;
                    if (recordUploadActivityBinding2 != null) {
                        recordUploadActivityBinding2.statusText.setText("⚠ Upload backlog full — recording paused until uploads catch up.");
                    } else {
                        RuntimeChecks.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                return unit;
        }
    }
}
