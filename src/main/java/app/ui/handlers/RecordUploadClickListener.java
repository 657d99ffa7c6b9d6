/*
 * Handles clicks for the record-and-upload screen, with one listener class serving many buttons:
 * the action code fixed at construction picks which branch of onClick runs. Each branch reads
 * state from the activity, such as its record service, camera manager, view binding and pending
 * recording directory, and calls back into it. The listener keeps nothing of its own beyond the
 * action and the activity. Recording branches consult the service's state flow. Camera branches
 * step zoom, exposure, pan and tilt. The remaining branches resume or discard a pending upload,
 * toggle panels, and manage the lock and headless modes.
 */
package app.ui.handlers;

import kotlin.ranges.RangesKt;

import androidx.core.content.ContextCompat;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import androidx.camera.view.PreviewView;

import com.wellaria.sdk.S3DirectUploader;
import com.evdavio.R;
import com.evdavio.streaming.AudioCapture;
import com.evdavio.streaming.CameraManager;
import com.evdavio.streaming.RecordUploadService;
import com.evdavio.ui.RecordUploadActivity;

import java.io.File;

import app.camera.ui.RecordUploadActivityBinding;
import files.FileSource;
import files.FileTreeWalker;
import files.WalkDirection;
import flows.StateFlow;
import runtime.Checks;
import kotlin.text.StringsKt;
import support.AlertControllerParams;
import support.AlertDialogBuilder;

public final class RecordUploadClickListener implements View.OnClickListener {
    /**
     * Branch selector: codes 0 to 17 map to specific buttons, and any other value falls to the
     * default branch, which toggles the torch.
     */
    public final int action;
    public final RecordUploadActivity activity;

    public RecordUploadClickListener(RecordUploadActivity recordUploadActivity, int i) {
        this.action = i;
        this.activity = recordUploadActivity;
    }

    @Override
    public final void onClick(View view) {
        float f;
        float f2;
        switch (this.action) {
            case 0:
                Checks.checkNotNullParameter("this$0", activity);
                RecordUploadService recordUploadService5 = activity.recordService;
                // The service may not be bound yet, so each step is null-guarded and a missing
                // service or state reads as null.
                StateFlow state = recordUploadService5 != null ? recordUploadService5.getState() : null;
                RecordUploadService.RecordState recordState = state != null ? (RecordUploadService.RecordState) state.getValue() : null;
                // Treating no state as IDLE means a tap before the service binds starts a new
                // recording through the default branch.
                if (recordState == null) {
                    recordState = RecordUploadService.RecordState.IDLE;
                }
                switch (recordState) {
                    case RECORDING:
                        // In deployment mode stopping needs confirmation, and
                        // confirmProtectedTap(true) returning false ends the tap here.
                        if (activity.deploymentMode && !activity.confirmProtectedTap(true)) {
                            return;
                        }

                        Dialog dialog = activity.dialog;
                        // Keeps a second tap from stacking another stop dialog over the one
                        // already on screen.
                        if (dialog != null && dialog.isShowing()) {
                            return;
                        }

                        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                        builder.setTitle(R.string.dialog_stop_recording_title);
                        AlertControllerParams params = builder.params;
                        params.message = params.context.getText(R.string.dialog_stop_recording_message);
                        builder.setNegativeButton(R.string.dialog_stop_recording_keep_recording);
                        // Only the positive button gets a listener; the stop itself is left to
                        // ConfirmDialogListener with action 2.
                        builder.setPositiveButton(R.string.dialog_stop_recording_stop, new ConfirmDialogListener(activity, 2));
                        activity.dialog = builder.create();
                        // Attached after create, so the dismiss listener sits on the dialog now
                        // stored in activity.dialog.
                        activity.dialog.setOnDismissListener(new DialogDismissListener(activity));

                        Dialog dialog2 = activity.dialog;
                        if (dialog2 != null) {
                            dialog2.show();
                            break;
                        }
                        break;
                    // Taps while the service is draining do nothing.
                    case DRAINING:
                        break;
                    // Once the recording is done, the primary button closes the screen.
                    case DONE:
                        activity.finish();
                        break;
                    default:
                        activity.startRecording();
                        break;
                }
                break;
            case 1:
                Checks.checkNotNullParameter("this$0", activity);

                RecordUploadService recordUploadService6 = activity.recordService;
                StateFlow state2 = recordUploadService6 != null ? recordUploadService6.getState() : null;
                // Unlike action 0, the state stays null when no service is bound, so the
                // confirmation check below is skipped in that case.
                RecordUploadService.RecordState recordState2 = state2 != null ? (RecordUploadService.RecordState) state2.getValue() : null;

                // In deployment mode an active recording may only be cancelled after confirmation
                if (activity.deploymentMode
                        && (recordState2 == RecordUploadService.RecordState.RECORDING
                                || recordState2 == RecordUploadService.RecordState.DRAINING)
                        && !activity.confirmProtectedTap(false)) {
                    break;
                }
                // Audio capture is stopped first, and any exception from it is swallowed so the
                // service cancel and UI reset still run.
                try {
                    AudioCapture audioCapture = activity.audioCapture;
                    if (audioCapture == null) { Checks.throwUninitializedPropertyAccessException("audioCapture"); throw null; }
                    audioCapture.stop();
                } catch (Exception e) {
                }

                RecordUploadService recordUploadService7 = activity.recordService;
                if (recordUploadService7 != null) {
                    recordUploadService7.cancel();
                }

                // Releases the keep-screen-on flag so the display can sleep again after
                // cancelling.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                RecordUploadActivityBinding binding = activity.binding;
                if (binding == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                binding.statusText.setText("Cancelled. Local segments kept for resume.");

                // The UI is set to IDLE directly, then the pending-upload panel is refreshed so
                // the kept segments can be offered for resume.
                activity.updateUiForState(RecordUploadService.RecordState.IDLE);
                activity.refreshPendingUpload();
                break;
            case 2:
                Checks.checkNotNullParameter("this$0", activity);

                // Nothing happens when no pending recording is known.
                File file3 = activity.pendingRecordingDir;
                if (file3 == null) {
                    break;
                }

                // The provider recorded with the segments wins, and only when the directory yields
                // none does the currently selected provider apply.
                S3DirectUploader.StorageProvider selectedStorageProvider = RecordUploadService.Companion.storageProviderForRecording(file3);
                if (selectedStorageProvider == null) {
                    selectedStorageProvider = activity.selectedStorageProvider();
                }

                // URL and token are resolved for that same provider, so a resumed upload uses the
                // provider it was recorded with.
                String controlUrl = activity.resolveControlUrl(selectedStorageProvider);
                String controlToken = activity.resolveControlToken(selectedStorageProvider);
                // Blank covers both empty and whitespace-only values; each failure shows its own
                // prompt and leaves the pending panel visible.
                if (StringsKt.isBlank(controlUrl)) {
                    RecordUploadActivityBinding binding2 = activity.binding;
                    if (binding2 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                    binding2.statusText.setText("Set the control-plane URL first.");
                    break;
                }
                if (StringsKt.isBlank(controlToken)) {
                    RecordUploadActivityBinding binding3 = activity.binding;
                    if (binding3 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                    binding3.statusText.setText("Set the control-plane token first.");
                    break;
                }

                // Settings are persisted before the service is started.
                activity.saveSettings();

                RecordUploadActivityBinding binding4 = activity.binding;
                if (binding4 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                binding4.pendingUploadPanel.setVisibility(View.GONE);

                Intent intent = new Intent(activity, RecordUploadService.class);
                intent.setAction("com.evdavio.action.RECORD_RESUME");
                // Only the directory's name travels in the intent, not its path.
                intent.putExtra("dir", file3.getName());
                intent.putExtra("control_url", controlUrl);
                intent.putExtra("control_token", controlToken);
                // The provider is sent as its wire-name string.
                intent.putExtra("storage_provider", selectedStorageProvider.getWireName());
                // Started through ContextCompat.startForegroundService, and the UI is switched to
                // DRAINING right away without waiting for the service to report it.
                ContextCompat.startForegroundService(activity, intent);
                activity.updateUiForState(RecordUploadService.RecordState.DRAINING);
                break;
            case 3:
                Checks.checkNotNullParameter("this$0", activity);

                // Discards the pending recording; with none known, the tap does nothing.
                File file5 = activity.pendingRecordingDir;
                if (file5 != null) {
                    // Delete the pending recording directory with all its contents
                    try {
                        // Bottom-up order deletes each directory's contents before the directory
                        // itself, because a non-empty directory cannot be deleted.
                        WalkDirection walkDirection = WalkDirection.BOTTOM_UP;
                        FileSource fileSource = new FileSource(file5, walkDirection);
                        FileTreeWalker fileTreeWalker = new FileTreeWalker(fileSource);
                        boolean deletedAll = true;
                        while (fileTreeWalker.hasNext()) {
                            File file6 = fileTreeWalker.next();
                            // A failed delete counts as a failure only if the file still exists
                            // afterwards.
                            if (!file6.delete() && file6.exists()) {
                                deletedAll = false;
                            }
                        }
                    } catch (Exception e2) {
                    }
                    // Whether deletion finished, failed or threw, the directory is forgotten and
                    // the panel hidden.
                    activity.pendingRecordingDir = null;
                    RecordUploadActivityBinding binding5 = activity.binding;
                    if (binding5 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                    binding5.pendingUploadPanel.setVisibility(View.GONE);
                    break;
                }
                break;
            case 4:
                Checks.checkNotNullParameter("this$0", activity);
                // Five taps within three seconds of each other unlock the controls
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // The three-second window runs from spareTimestamp, which moves only on a reset,
                // so all five taps must land within three seconds of the first. For example, taps
                // at 0, 0.8, 1.5, 2.2 and 2.9 s unlock, but a tap at 3.2 s starts a new run at
                // count 1.
                if (elapsedRealtime - activity.spareTimestamp > 3000L) {
                    activity.spareTimestamp = elapsedRealtime;
                    activity.spareCounter = 0;
                }
                activity.spareCounter++;
                // Remaining taps: after the first tap 5 − 1 = 4, and the result is clamped at
                // zero.
                int i4 = 5 - activity.spareCounter;
                int max = (i4 < 0 ? 0 : i4);
                if (max == 0) {
                    activity.spareCounter = 0;
                    // Clearing both the counter and the timestamp makes the next tap fall outside
                    // the window, so it begins a fresh run.
                    activity.spareTimestamp = 0L;
                    activity.unlockControlsTemporarily();
                    break;
                }
                RecordUploadActivityBinding binding6 = activity.binding;
                if (binding6 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                // Shows the remaining count, e.g. "Tap 4 more time(s)" after the first tap.
                String str10 = "Recording locked\nTap " + max + " more time(s) to unlock controls";
                binding6.lockOverlayText.setText(str10);
                break;
            case 5:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager5 = activity.cameraManager;
                if (cameraManager5 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                RecordUploadActivityBinding binding7 = activity.binding;
                if (binding7 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                PreviewView previewView = binding7.cameraPreview;
                Checks.checkNotNullExpressionValue("cameraPreview", previewView);
                cameraManager5.switchCamera(activity, previewView);
                break;
            case 6:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager = activity.cameraManager;
                if (cameraManager == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager.resetVirtualPTZ();
                break;
            case 7:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager2 = activity.cameraManager;
                if (cameraManager2 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                // Pan steps by 0.1 and is clamped to [0, 1]. For example, 0.05 − 0.1 = −0.05
                // becomes 0.0, and 0.95 + 0.1 becomes 1.0.
                cameraManager2.setVirtualPan(RangesKt.coerceIn(cameraManager2.getVirtualPan() - 0.1d, 0.0d, 1.0d));
                break;
            case 8:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager3 = activity.cameraManager;
                if (cameraManager3 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager3.setVirtualPan(RangesKt.coerceIn(cameraManager3.getVirtualPan() + 0.1d, 0.0d, 1.0d));
                break;
            case 9:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager4 = activity.cameraManager;
                if (cameraManager4 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                // Tilt uses the same 0.1 step and [0, 1] clamp as pan.
                cameraManager4.setVirtualTilt(RangesKt.coerceIn(cameraManager4.getVirtualTilt() - 0.1d, 0.0d, 1.0d));
                break;
            case 10:
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager6 = activity.cameraManager;
                if (cameraManager6 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager6.setVirtualTilt(RangesKt.coerceIn(cameraManager6.getVirtualTilt() + 0.1d, 0.0d, 1.0d));
                break;
            case 11:
                Checks.checkNotNullParameter("this$0", activity);
                RecordUploadActivityBinding binding8 = activity.binding;
                if (binding8 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                View zoomPanel = binding8.zoomPanel;
                // Toggles the zoom panel and always hides the PTZ panel, so opening one closes the
                // other.
                zoomPanel.setVisibility(zoomPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                RecordUploadActivityBinding binding9 = activity.binding;
                if (binding9 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                binding9.ptzPanel.setVisibility(View.GONE);
                CameraManager cameraManager7 = activity.cameraManager;
                if (cameraManager7 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                // Seeds the step values from the camera, so the zoom and exposure buttons step
                // from its current settings.
                activity.spareScale = cameraManager7.getZoom();
                activity.spareRatio = cameraManager7.getExposureCompensation();
                break;
            case 12:
                Checks.checkNotNullParameter("this$0", activity);
                RecordUploadActivityBinding binding10 = activity.binding;
                if (binding10 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                View ptzPanel = binding10.ptzPanel;
                ptzPanel.setVisibility(ptzPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                RecordUploadActivityBinding binding11 = activity.binding;
                if (binding11 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                binding11.zoomPanel.setVisibility(View.GONE);
                RecordUploadActivityBinding binding12 = activity.binding;
                if (binding12 == null) { Checks.throwUninitializedPropertyAccessException("binding"); throw null; }
                CameraManager cameraManager8 = activity.cameraManager;
                if (cameraManager8 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                // The switch is synced to the camera's actual PTZ state each time this panel is
                // toggled.
                binding12.ptzSwitch.setChecked(cameraManager8.isVirtualPTZEnabled());
                break;
            case 13:
                Checks.checkNotNullParameter("this$0", activity);
                // The first tap enters headless mode; while headless, the same button instead
                // unlocks the controls for a while.
                if (activity.headlessMode) {
                    activity.unlockControlsTemporarily();
                    break;
                } else {
                    activity.setHeadlessMode(true);
                    break;
                }
            case 14:
                Checks.checkNotNullParameter("this$0", activity);
                // Zoom steps by 0.5 and is read back after setting, so if the camera applies a
                // different value, spareScale takes that value.
                f2 = activity.spareScale + 0.5f;
                activity.spareScale = f2;
                CameraManager cameraManager9 = activity.cameraManager;
                if (cameraManager9 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager9.setZoom(f2);
                activity.spareScale = cameraManager9.getZoom();
                break;
            case 15:
                Checks.checkNotNullParameter("this$0", activity);
                f2 = activity.spareScale - 0.5f;
                // Zoom out is floored at 1.0 before it is applied; for example, 1.2 − 0.5 = 0.7
                // becomes 1.0.
                activity.spareScale = f2 < 1.0f ? 1.0f : f2;
                CameraManager cameraManager10 = activity.cameraManager;
                if (cameraManager10 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager10.setZoom(activity.spareScale);
                activity.spareScale = cameraManager10.getZoom();
                break;
            case 16:
                Checks.checkNotNullParameter("this$0", activity);
                // Exposure steps by 0.5 but is not read back, so spareRatio keeps the requested
                // value until action 11 reseeds it from the camera.
                f = activity.spareRatio + 0.5f;
                activity.spareRatio = f;
                CameraManager cameraManager11 = activity.cameraManager;
                if (cameraManager11 == null) {
                    Checks.throwUninitializedPropertyAccessException("cameraManager");
                    throw null;
                }
                cameraManager11.setExposureCompensation(f);
                break;
            case 17:
                Checks.checkNotNullParameter("this$0", activity);
                f = activity.spareRatio - 0.5f;
                activity.spareRatio = f;
                CameraManager cameraManager12 = activity.cameraManager;
                if (cameraManager12 == null) {
                    Checks.throwUninitializedPropertyAccessException("cameraManager");
                    throw null;
                }
                cameraManager12.setExposureCompensation(f);
                break;
            default:
                // Any action code outside 0 to 17 lands here.
                Checks.checkNotNullParameter("this$0", activity);
                CameraManager cameraManager13 = activity.cameraManager;
                if (cameraManager13 == null) { Checks.throwUninitializedPropertyAccessException("cameraManager"); throw null; }
                cameraManager13.toggleTorch();
                break;
        }
    }
}
