/*
 * Applies a switch's checked state to the streaming activity's camera: variant 0 drives the torch
 * and any other variant drives virtual PTZ, and each path updates on-screen hints to match. Both
 * paths need the activity's cameraManager and binding to be set. A null in either reaches ke.o
 * with that field's name and then throw null.
 */
package app.ui.handlers;

import android.view.View;

import android.widget.CompoundButton;

import com.evdavio.streaming.CameraManager;
import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import app.ml.ke;

public final class TorchPtzToggleListener implements CompoundButton.OnCheckedChangeListener {
    // 0 toggles the torch, any other value toggles virtual PTZ
    public final int variant;
    public final StreamingActivity activity;

    public TorchPtzToggleListener(StreamingActivity streamingActivity, int i) {
        this.variant = i;
        this.activity = streamingActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.variant;
        StreamingActivity streamingActivity = this.activity;
        switch (i) {
            case 0:
                ke.f("this$0", streamingActivity);
                CameraManager cameraManager = streamingActivity.cameraManager;
                if (cameraManager == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                // The torch is switched before the label is touched, so a null binding still
                // leaves the torch changed.
                cameraManager.setTorch(z);
                CameraScreenBinding cameraScreenBinding2 = streamingActivity.binding;
                if (cameraScreenBinding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                // Checked shows "Torch ON" and unchecked shows plain "Torch".
                String str = z ? "Torch ON" : "Torch";
                cameraScreenBinding2.gridHintText.setText(str);
                return;
            default:
                ke.f("this$0", streamingActivity);
                CameraManager cameraManager2 = streamingActivity.cameraManager;
                if (cameraManager2 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                // PTZ changes before any view is touched, so a null binding leaves the new PTZ
                // state with the panels unchanged.
                cameraManager2.enableVirtualPTZ(z);
                CameraScreenBinding cameraScreenBinding3 = streamingActivity.binding;
                if (cameraScreenBinding3 == null) {
                    ke.o("binding");
                    throw null;
                }
                // The footer panel and footer title are
                // always opposite, so exactly one shows.
                cameraScreenBinding3.footerPanel.setVisibility(z ? View.VISIBLE : View.GONE);
                CameraScreenBinding cameraScreenBinding4 = streamingActivity.binding;
                if (cameraScreenBinding4 == null) {
                    ke.o("binding");
                    throw null;
                }
                cameraScreenBinding4.footerTitleText.setVisibility(!z ? View.VISIBLE : View.GONE);
                // Turning PTZ off only swaps the panels, while recentring and the delayed tasks
                // happen only on enable.
                if (z) {
                    // Enabling recentres pan and tilt at 0.5 each, then refreshes their labels to
                    // show those values.
                    streamingActivity.panPosition = 0.5d;
                    streamingActivity.tiltPosition = 0.5d;
                    streamingActivity.updatePtzLabels();
                    CameraScreenBinding cameraScreenBinding5 = streamingActivity.binding;
                    if (cameraScreenBinding5 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    // Two StreamingActionRunnable tasks, variants 0 and 1, are queued on the
                    // preview and popup views to run after 1500 ms. Nothing here removes them, so
                    // they still run if the switch is turned off within that time.
                    cameraScreenBinding5.previewView.postDelayed(new StreamingActionRunnable(streamingActivity, 0), 1500L);
                    CameraScreenBinding cameraScreenBinding6 = streamingActivity.binding;
                    if (cameraScreenBinding6 != null) {
                        cameraScreenBinding6.popupContainer.postDelayed(new StreamingActionRunnable(streamingActivity, 1), 1500L);
                        return;
                    } else {
                        ke.o("binding");
                        throw null;
                    }
                }
                return;
        }
    }
}
