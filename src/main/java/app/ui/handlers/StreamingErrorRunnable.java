/*
 * Runnable that shows one StreamingActivity notice, chosen by mode and filled in with message.
 * Mode 0 toasts an overheating warning, and mode 1 reports an external camera error and falls back
 * to the internal camera. Mode 2 shows a snackbar that stays until dismissed and stops streaming,
 * and any other mode announces the bonding mode.
 */
package app.ui.handlers;

import android.widget.Toast;

import app.camera.ui.CameraScreenBinding;
import app.ml.KotlinChecks;
import com.google.android.material.snackbar.Snackbar;

import com.evdavio.ui.StreamingActivity;

/**
 * Consolidated implementation of various Runnable message actions in StreamingActivity.
 * Handles device overheating, external camera errors, camera errors and bonding mode notices.
 */
public final class StreamingErrorRunnable implements Runnable {
    public final int mode;
    public final StreamingActivity activity;
    public final String message;

    public StreamingErrorRunnable(StreamingActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        StreamingActivity a = activity;
        switch (mode) {
            case 0:
                Toast.makeText(a, "Device overheating! Thermal: " + message, Toast.LENGTH_LONG).show();
                break;
            case 1:
                CameraScreenBinding b = a.binding;
                if (b == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                Snackbar.make(b.rootView, "External camera error: " + message, Snackbar.LENGTH_LONG).show();
                if (a.usingExternalCamera) a.fallBackToInternalCamera();
                break;
            case 2:
                // Uses the window's content view instead of the binding, so this branch does not
                // need binding to be set. Tapping OK dismisses the snackbar through a listener
                // that does nothing else.
                Snackbar errorSnack = Snackbar.make(a.findViewById(android.R.id.content), "Camera error: " + message, Snackbar.LENGTH_INDEFINITE);
                errorSnack.setAction("OK", new NoOpClickListener());
                errorSnack.show();
                // Streaming stops right after the snackbar appears, not when OK is pressed.
                a.stopStreaming();
                break;
            default:
                if (a.isFinishing() || a.isDestroyed()) break;
                // Only the exact string "stability" maps to Stability. Any other message, null
                // included, is reported as Turbo.
                String modeName = KotlinChecks.areEqual(message, "stability") ? "Stability" : "Turbo";
                CameraScreenBinding b3 = a.binding;
                if (b3 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                Snackbar.make(b3.rootView, "Bonding mode set to " + modeName + ". Restart the stream to apply.", Snackbar.LENGTH_LONG).show();
                break;
        }
    }
}
