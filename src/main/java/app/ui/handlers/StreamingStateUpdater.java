/*
 * A Runnable that applies a pan/tilt position and a grid flag to StreamingActivity in one pass. It
 * stores the pan and tilt values, sets the grid switch, toggles the footer between its panel and
 * its title, and then refreshes the PTZ labels and indicator.
 */
package app.ui.handlers;

import android.view.View;

import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import app.ml.RuntimeChecks;

public final class StreamingStateUpdater implements Runnable {
    public final StreamingActivity activity;
    public final boolean checked;
    public final double pointX;
    public final double pointY;

    public StreamingStateUpdater(StreamingActivity streamingActivity, double d, double d2, boolean z) {
        this.activity = streamingActivity;
        this.pointX = d;
        this.pointY = d2;
        this.checked = z;
    }

    @Override
    public final void run() {
        StreamingActivity streamingActivity = this.activity;
        RuntimeChecks.checkParameter("this$0", streamingActivity);
        // The positions are assigned before the binding is checked. If the binding is null and the
        // run throws, the new values are kept anyway.
        streamingActivity.panPosition = this.pointX;
        streamingActivity.tiltPosition = this.pointY;
        CameraScreenBinding cameraScreenBinding = streamingActivity.binding;
        if (cameraScreenBinding == null) {
            RuntimeChecks.throwUninitialized("binding");
            throw null;
        }
        boolean z = this.checked;
        // checked true turns the switch on, shows footerPanel and hides footerTitleText. false
        // does the reverse, so exactly one of the two footer views is visible.
        cameraScreenBinding.gridSwitch.setChecked(z);
        // The binding is read again before each use, and any null read throws
        // throwUninitialized("binding").
        CameraScreenBinding cameraScreenBinding2 = streamingActivity.binding;
        if (cameraScreenBinding2 == null) {
            RuntimeChecks.throwUninitialized("binding");
            throw null;
        }
        cameraScreenBinding2.footerPanel.setVisibility(z ? View.VISIBLE : View.GONE);
        CameraScreenBinding cameraScreenBinding3 = streamingActivity.binding;
        if (cameraScreenBinding3 == null) {
            RuntimeChecks.throwUninitialized("binding");
            throw null;
        }
        cameraScreenBinding3.footerTitleText.setVisibility(z ? View.GONE : View.VISIBLE);
        // The PTZ refresh runs last, so it reads the pan and tilt values assigned above.
        streamingActivity.updatePtzLabels();
        streamingActivity.updatePtzIndicator();
    }
}
