/*
 * Click handler bound to one fixed pan/tilt pair. It stores the pair on StreamingActivity, applies
 * it through the camera manager as a virtual pan/tilt, and then refreshes the PTZ labels and
 * indicator.
 */
package app.ui.handlers;

import android.view.View;

import app.ml.KotlinChecks;

import com.evdavio.streaming.CameraManager;
import com.evdavio.ui.StreamingActivity;

/**
 * OnClickListener in StreamingActivity.
 * Applies a given virtual pan/tilt position.
 */
public final class PanTiltClickListener implements View.OnClickListener {
    public final double pan;
    public final double tilt;
    public final StreamingActivity activity;

    public PanTiltClickListener(StreamingActivity activity, double pan, double tilt) {
        this.activity = activity;
        this.pan = pan;
        this.tilt = tilt;
    }

    @Override
    public final void onClick(View v) {
        StreamingActivity a = activity;
        double p = pan;
        double t = tilt;
        a.panPosition = p;
        a.tiltPosition = t;
        CameraManager cm = a.cameraManager;
        // cameraManager is a late-initialized property, so a click before it is set ends in an
        // exception instead of a null dereference.
        if (cm == null) KotlinChecks.throwUninitializedPropertyAccessException("cameraManager");
        cm.setVirtualPanTilt(p, t);
        a.updatePtzLabels();
        a.updatePtzIndicator();
    }
}
