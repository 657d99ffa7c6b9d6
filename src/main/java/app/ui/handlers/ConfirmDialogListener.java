/*
 * Handles a dialog button press for one of two owners, chosen by kind: kinds 0 and 1 stop
 * streaming on a StreamingActivity, and any other kind stops an active recording on a
 * RecordUploadActivity. The owner is cast according to kind, so the kind given to the constructor
 * must match the owner's real class or the cast throws ClassCastException.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.evdavio.streaming.AudioCapture;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;
import com.evdavio.ui.StreamingActivity;

import f.o_2;
import i7.h_2;
import app.ml.ke;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final o_2 owner;

    public ConfirmDialogListener(o_2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        o_2 owner = this.owner;
        // Kinds 0 and 1 behave the same; StreamingControlListener creates kind 1 for its booster
        // exit confirm dialog.
        switch (kind) {
            case 0:
                StreamingActivity this$0 = (StreamingActivity) owner;
                ke.f("this$0", this$0);
                this$0.stopStreaming();
                return;
            case 1:
                StreamingActivity this$02 = (StreamingActivity) owner;
                ke.f("this$0", this$02);
                this$02.stopStreaming();
                return;
            default:
                RecordUploadActivity this$03 = (RecordUploadActivity) owner;
                ke.f("this$0", this$03);
                RecordUploadService service = this$03.recordService;
                h_2 state = service != null ? service.getState() : null;
                RecordUploadService.RecordState recordState = state != null ? (RecordUploadService.RecordState) state.getValue() : null;
                // Nothing happens unless the service exists and reports RECORDING; a null service
                // or null state counts as not recording.
                if (recordState == RecordUploadService.RecordState.RECORDING) {
                    // Failures while stopping audioCapture land in the empty catch, including the
                    // unset-field path through ke.o and throw null, so stopRecording still runs.
                    try {
                        AudioCapture audioCapture = this$03.audioCapture;
                        if (audioCapture != null) {
                            audioCapture.stop();
                        } else {
                            ke.o("audioCapture");
                            throw null;
                        }
                    } catch (Exception unused) {
                    }
                    RecordUploadService service2 = this$03.recordService;
                    if (service2 != null) {
                        service2.stopRecording();
                    }
                    // 128 is the window's keep-screen-on flag; clearing it lets the screen time
                    // out once the UI shows DRAINING.
                    this$03.getWindow().clearFlags(128);
                    this$03.updateUiForState(RecordUploadService.RecordState.DRAINING);
                    return;
                }
                return;
        }
    }
}
