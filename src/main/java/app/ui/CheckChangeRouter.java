package app.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.evdavio.streaming.CameraManager;
import com.evdavio.ui.RecordUploadActivity;

import app.ml.ke;

/**
 * Routes one checked change by type: 0 treats owner as a Chip, any other value as a
 * RecordUploadActivity.
 */
public final class CheckChangeRouter implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final KeyEvent.Callback owner;

    public CheckChangeRouter(KeyEvent.Callback callback, int type) {
        this.type = type;
        this.owner = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // An owner of the wrong class for its type fails with ClassCastException on the first
        // change.
        switch (this.type) {
            case 0: {
                // Forward to the listener set on the chip
                CompoundButton.OnCheckedChangeListener listener = ((Chip) this.owner).N;
                if (listener != null) {
                    listener.onCheckedChanged(compoundButton, isChecked);
                }
                break;
            }
            default: {
                // Toggle virtual PTZ on the activity's camera
                RecordUploadActivity activity = (RecordUploadActivity) this.owner;
                CameraManager cameraManager = activity.cameraManager;
                if (cameraManager == null) {
                    ke.o("cameraManager");
                    // Without a camera manager the PTZ call is never reached; this path always
                    // ends in an exception.
                    throw null;
                }
                cameraManager.enableVirtualPTZ(isChecked);
                break;
            }
        }
    }
}
