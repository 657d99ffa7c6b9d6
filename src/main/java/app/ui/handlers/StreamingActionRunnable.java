/*
 * Runnable class that carries one StreamingActivity action chosen by an int code, so several
 * posted tasks share a single type. Codes 0 to 2 rescale the preview, write the PTZ headroom into
 * the footer, or report an external camera loss and fall back. Any other code switches camera
 * unless the activity is finishing or destroyed.
 */
package app.ui.handlers;

import androidx.camera.view.PreviewView;

import app.camera.ui.CameraScreenBinding;
import app.ml.KotlinChecks;
import com.google.android.material.snackbar.Snackbar;

import com.evdavio.streaming.CameraManager;
import com.evdavio.ui.StreamingActivity;

/**
 * Consolidated implementation of various Runnable actions in StreamingActivity.
 * Handles camera switch, camera preview scale, headroom footer update, etc.
 */
public final class StreamingActionRunnable implements Runnable {
    public final int action;
    public final StreamingActivity activity;

    /* Actions:
       0: updateCameraPreviewScale()
       1: Headroom footer value update
       2: External camera disconnected message
       other: cameraManager.switchCamera
    */
    public StreamingActionRunnable(StreamingActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        StreamingActivity a = activity;
        switch (action) {
            case 0:
                a.updateCameraPreviewScale();
                break;
            case 1:
                CameraScreenBinding b = a.binding;
                // Both late-initialized properties are checked before use, and either one being
                // unset throws.
                if (b == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                CameraManager cm = a.cameraManager;
                if (cm == null) KotlinChecks.throwUninitializedPropertyAccessException("cameraManager");
                int h_head = cm.getVirtualPTZHeadroomH();
                CameraManager cm2 = a.cameraManager;
                if (cm2 == null) KotlinChecks.throwUninitializedPropertyAccessException("cameraManager");
                int v_head = cm2.getVirtualPTZHeadroomV();
                // Horizontal and vertical headroom are joined as width x height, so 320 and 180
                // give "Headroom: 320x180 px".
                b.footerValueText.setText("Headroom: " + h_head + "x" + v_head + " px");
                break;
            case 2:
                CameraScreenBinding b2 = a.binding;
                if (b2 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                Snackbar.make(b2.rootView, "External camera disconnected — switching to internal camera", Snackbar.LENGTH_LONG).show();
                // The fallback runs only while an external camera is in use, so a repeated notice
                // after falling back just shows the snackbar.
                if (a.usingExternalCamera) a.fallBackToInternalCamera();
                break;
            default:
                // The task runs after it was posted, so the activity may already be closing, and
                // in that case the switch is skipped.
                if (a.isFinishing() || a.isDestroyed()) break;
                CameraManager cm3 = a.cameraManager;
                if (cm3 == null) KotlinChecks.throwUninitializedPropertyAccessException("cameraManager");
                CameraScreenBinding b3 = a.binding;
                if (b3 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                PreviewView preview = b3.previewView;
                // The preview view is checked non-null before it goes to switchCamera.
                KotlinChecks.checkNotNullExpressionValue("cameraPreview", preview);
                cm3.switchCamera(a, preview);
                break;
        }
    }
}
