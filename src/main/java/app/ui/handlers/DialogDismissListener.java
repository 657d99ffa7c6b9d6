/*
 * Clears the record-upload activity's dialog field when its dialog is dismissed, so the activity
 * no longer holds a reference to the closed dialog. ke.f receives the activity under the label
 * this$0 before the field is written.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.evdavio.ui.RecordUploadActivity;

import app.ml.ke;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final RecordUploadActivity activity;

    public DialogDismissListener(RecordUploadActivity recordUploadActivity) {
        this.activity = recordUploadActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        RecordUploadActivity recordUploadActivity = this.activity;
        ke.f("this$0", recordUploadActivity);
        recordUploadActivity.dialog = null;
    }
}
