/*
 * Runs one of four actions on a RecordUploadActivity, chosen by kind: kind 0 syncs the streaming
 * notice and the record button with the streaming and recording state, and kind 1 turns headless
 * mode on. Kinds 2 and above show the controls hotspot when headless mode is on and controls are
 * locked; kind 2 alone instead enters camera headless mode when controls are unlocked.
 */
package app.ui.handlers;

import android.view.View;

import com.evdavio.streaming.CameraManager;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;

import app.camera.ui.RecordUploadActivityBinding;
import i7.h_2;
import app.ml.ke;

public final class RecordUploadTask implements Runnable {
    public final int kind;
    public final RecordUploadActivity activity;

    public RecordUploadTask(RecordUploadActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        RecordUploadActivity activity = this.activity;
        switch (kind) {
            case 0:
                ke.f("this$0", activity);
                RecordUploadActivityBinding binding = activity.binding;
                // An unset binding goes through ke.o and then throw null, so this branch works
                // only after the activity has set its binding.
                if (binding == null) {
                    ke.o("binding");
                    throw null;
                }
                int visibility = activity.isStreaming() ? View.VISIBLE : View.GONE;
                binding.streamingNotice.setVisibility(visibility);
                RecordUploadService service = activity.recordService;
                h_2 state = service != null ? service.getState() : null;
                RecordUploadService.RecordState recordState = state != null ? (RecordUploadService.RecordState) state.getValue() : null;
                // A missing service or state counts as IDLE, so the record button is still updated
                // before the service connects.
                if (recordState == null) {
                    recordState = RecordUploadService.RecordState.IDLE;
                }
                // The record button is touched only when idle or done, and is disabled while
                // streaming; in other states its enabled flag stays as it was.
                if (recordState == RecordUploadService.RecordState.IDLE || recordState == RecordUploadService.RecordState.DONE) {
                    RecordUploadActivityBinding binding2 = activity.binding;
                    if (binding2 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    boolean enabled = !activity.isStreaming();
                    binding2.recordButton.setEnabled(enabled);
                    return;
                }
                return;
            case 1:
                ke.f("this$0", activity);
                activity.setHeadlessMode(true);
                return;
            case 2:
                ke.f("this$0", activity);
                // Outside headless mode kind 2 does nothing; inside it, locked controls take
                // priority over entering camera headless mode.
                if (activity.headlessMode) {
                    if (activity.lockControls) {
                        activity.showControlsHotspot();
                        return;
                    }
                    CameraManager manager = activity.cameraManager;
                    if (manager != null) {
                        manager.enterHeadlessMode();
                        
                        return;
                    } else {
                        ke.o("cameraManager");
                        throw null;
                    }
                }
                return;
            default:
                ke.f("this$0", activity);
                if (activity.headlessMode && activity.lockControls) {
                    activity.showControlsHotspot();
                    return;
                }
                return;
        }
    }
}
