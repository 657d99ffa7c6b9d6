/*
 * Dispatches clicks on the streaming camera screen by the action number fixed at construction,
 * with each number mapped to one control on StreamingActivity. Most actions read or write activity
 * state such as zoomLevel, exposureCompensation, panPosition and three panel toggles, push the
 * change to cameraManager, then refresh labels or views through the activity's update methods.
 * Actions 9 to 11 reuse other buttons through performClick, so those buttons' own listeners do the
 * work. Every branch that touches binding or cameraManager expects it to be set; an unset one ends
 * in ke.o followed by throw null.
 */
package app.ui.handlers;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import com.evdavio.R;
import com.evdavio.streaming.StreamingService;
import com.evdavio.ui.BoosterScanActivity;
import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import f.h_2;
import f.k_2;
import app.control.DeviceCapabilities;
import app.ml.ke;
import scan.a_2;
import scan.k0_2;
import scan.o_2;

public final class StreamingControlListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 19 have their own cases, and any other value
     * resets virtual PTZ.
     */
    public final int action;
    public final StreamingActivity activity;

    /**
     * The id is kept as action and never changes, so each instance always runs the same branch.
     */
    public StreamingControlListener(StreamingActivity activity, int id) {
        this.action = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int id = this.action;
        StreamingActivity this$0 = this.activity;
        switch (id) {
            // Stops streaming at once, without the confirmation that action 5 asks for.
            case 0:
                ke.f("this$0", this$0);
                this$0.stopStreaming();
                break;
            case 1: {
                ke.f("this$0", this$0);
                // The flag is flipped before updatePtzDpad runs, so that method sees the new
                // visibility.
                this$0.ptzDpadVisible = !this$0.ptzDpadVisible;
                this$0.updatePtzDpad();
                break;
            }
            case 2: {
                ke.f("this$0", this$0);
                // Opens BoosterQrSheet through the activity's fragment manager under the tag
                // "booster_qr".
                o_2 dialog = new BoosterQrSheet();
                k0_2 fragmentManager = this$0.F.w();
                // A new sheet instance is made on every click; its two flags and the transaction's
                // o flag are set before e and d are called on the transaction.
                dialog.L0 = false;
                dialog.M0 = true;
                a_2 transaction = new a_2(fragmentManager);
                transaction.o = true;
                transaction.e(0, dialog, "booster_qr", 1);
                transaction.d(false);
                break;
            }
            case 3: {
                ke.f("this$0", this$0);
                Intent intent = new Intent(this$0, BoosterScanActivity.class);
                // Starts BoosterScanActivity through boosterScanLauncher, so whatever the scan
                // returns is handled where that launcher was registered.
                this$0.boosterScanLauncher.launch(intent);
                break;
            }
            case 4: {
                ke.f("this$0", this$0);
                StreamingService service = this$0.streamingService;
                // With no streamingService the click does nothing.
                if (service != null) {
                    service.pauseBoosterRelay();
                }
                break;
            }
            case 5: {
                ke.f("this$0", this$0);
                // Asks before leaving booster mode: the cancel button gets no listener here, and
                // the booster_exit_mode button uses ConfirmDialogListener kind 1, which calls
                // stopStreaming.
                k_2 builder = new k_2(this$0, R.style.Theme_EvdaVio_Dialog);
                builder.f(R.string.booster_exit_confirm_title);
                h_2 params = builder.G;
                // The message text is fetched through params.a.getText and written straight to
                // params.f, not through a builder method.
                params.f = params.a.getText(R.string.booster_exit_confirm_message);
                builder.b(android.R.string.cancel);
                builder.c(R.string.booster_exit_mode, new ConfirmDialogListener(this$0, 1));
                // builder.h is called last, after the title, the message and both buttons are set.
                builder.h();
                break;
            }
            case 6: {
                ke.f("this$0", this$0);
                // Toggles headless mode according to the headless flag; actions 7 and 8 only ever
                // leave it.
                if (this$0.headless) {
                    this$0.exitHeadless();
                } else {
                    this$0.enterHeadless();
                }
                break;
            }
            case 7: {
                ke.f("this$0", this$0);
                this$0.exitHeadless();
                break;
            }
            case 8: {
                ke.f("this$0", this$0);
                this$0.exitHeadless();
                break;
            }
            case 9:
                ke.f("this$0", this$0);
                CameraScreenBinding binding = this$0.binding;
                // The binding is checked on each use; when it is unset, ke.o is called with the
                // field name, and throw null raises a NullPointerException if ke.o returns.
                if (binding == null) {
                    ke.o("binding");
                    throw null;
                }
                // performClick runs closeButton's own listener, so this action does exactly what a
                // tap on that button does; actions 10 and 11 do the same for settingsButton and
                // shutterButton.
                binding.closeButton.performClick();
                break;
            case 10:
                ke.f("this$0", this$0);
                CameraScreenBinding binding2 = this$0.binding;
                if (binding2 == null) {
                    ke.o("binding");
                    throw null;
                }
                binding2.settingsButton.performClick();
                break;
            case 11:
                ke.f("this$0", this$0);
                CameraScreenBinding binding3 = this$0.binding;
                if (binding3 == null) {
                    ke.o("binding");
                    throw null;
                }
                binding3.shutterButton.performClick();
                break;
            case 12:
                ke.f("this$0", this$0);
                // The stats panel, the bottom tool bar (id 18) and the overlay panel (id 19) are
                // kept apart. Opening stats or the bottom bar closes the other two and resets
                // their button tints to white.
                this$0.statsVisible = !this$0.statsVisible;
                CameraScreenBinding binding4 = this$0.binding;
                if (binding4 == null) {
                    ke.o("binding");
                    throw null;
                }
                int visibility = this$0.statsVisible ? View.VISIBLE : View.GONE;
                binding4.bottomPanel.setVisibility(visibility);
                // -1 is the ARGB int of opaque white, the same value as Color.WHITE, so the
                // settings button is white when stats close.
                int c = this$0.statsVisible ? ContextCompat.getColor(this$0, com.evdavio.R.color.primary) : -1;
                CameraScreenBinding binding5 = this$0.binding;
                if (binding5 == null) {
                    ke.o("binding");
                    throw null;
                }
                binding5.settingsButton.setImageTintList(android.content.res.ColorStateList.valueOf(c));
                // These resets run only when stats open; closing stats leaves the bottom bar and
                // overlay as they are.
                if (this$0.statsVisible) {
                    // Unlike action 19, this closes the overlay with the close button always set
                    // to white, even when virtual PTZ is on.
                    if (this$0.overlayHidden) {
                        this$0.overlayHidden = false;
                        CameraScreenBinding binding6 = this$0.binding;
                        if (binding6 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding6.footerContentPanel.setVisibility(View.GONE);
                        CameraScreenBinding binding7 = this$0.binding;
                        if (binding7 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding7.closeButton.setColorFilter(Color.WHITE);
                    }
                    if (this$0.bottomBarHidden) {
                        this$0.bottomBarHidden = false;
                        CameraScreenBinding binding8 = this$0.binding;
                        if (binding8 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding8.toolScroll.setVisibility(View.GONE);
                        CameraScreenBinding binding9 = this$0.binding;
                        if (binding9 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding9.switchCameraButton.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
                    }
                }
                // On opening, zoom and exposure are read again from the camera, so the labels show
                // its current values and not older field values.
                if (this$0.statsVisible) {
                    com.evdavio.streaming.CameraManager cm = this$0.cameraManager;
                    if (cm == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    this$0.zoomLevel = cm.getZoom();
                    com.evdavio.streaming.CameraManager cm2 = this$0.cameraManager;
                    if (cm2 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    this$0.exposureCompensation = cm2.getExposureCompensation();
                    this$0.updateZoomLabel();
                    this$0.updateExposureLabel();
                    com.evdavio.streaming.CameraManager cm3 = this$0.cameraManager;
                    if (cm3 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    // The auto mode switch and the grid hint text both follow the torch state:
                    // with the torch on, the switch is checked and the text reads Torch ON.
                    boolean torch = cm3.isTorchOn();
                    CameraScreenBinding binding10 = this$0.binding;
                    if (binding10 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    binding10.autoModeSwitch.setChecked(torch);
                    CameraScreenBinding binding11 = this$0.binding;
                    if (binding11 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    binding11.gridHintText.setText(torch ? "Torch ON" : "Torch");
                }
                break;
            case 13:
                ke.f("this$0", this$0);
                // Zoom steps up by 0.5, capped at the camera's zoomMax; for example zoomLevel 1.0
                // with zoomMax 1.2 gives min(1.5, 1.2) = 1.2, and further taps stay at 1.2. The
                // field is updated before setZoom, so the label and the camera get the same value.
                float max = 0.5f + this$0.zoomLevel;
                com.evdavio.streaming.CameraManager cm4 = this$0.cameraManager;
                if (cm4 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                DeviceCapabilities caps = cm4.getCapabilities();
                this$0.zoomLevel = Math.min(max, caps.zoomMax);
                com.evdavio.streaming.CameraManager cm5 = this$0.cameraManager;
                if (cm5 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                cm5.setZoom(this$0.zoomLevel);
                this$0.updateZoomLabel();
                break;
            case 14:
                ke.f("this$0", this$0);
                // Zoom steps down by 0.5, floored at zoomMin; zoomLevel 1.2 with zoomMin 1.0 gives
                // max(0.7, 1.0) = 1.0.
                float min = this$0.zoomLevel - 0.5f;
                com.evdavio.streaming.CameraManager cm6 = this$0.cameraManager;
                if (cm6 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                DeviceCapabilities caps2 = cm6.getCapabilities();
                this$0.zoomLevel = Math.max(min, caps2.zoomMin);
                com.evdavio.streaming.CameraManager cm7 = this$0.cameraManager;
                if (cm7 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                cm7.setZoom(this$0.zoomLevel);
                this$0.updateZoomLabel();
                break;
            case 15:
                ke.f("this$0", this$0);
                com.evdavio.streaming.CameraManager cm8 = this$0.cameraManager;
                if (cm8 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                DeviceCapabilities caps3 = cm8.getCapabilities();
                // Exposure compensation steps up by 0.5, capped at exposureMax; at 1.75 with a max
                // of 2.0 the result is min(2.25, 2.0) = 2.0. Capabilities are read before the new
                // value is worked out, and the field is stored before the camera call.
                float ec = 0.5f + this$0.exposureCompensation;
                this$0.exposureCompensation = Math.min(ec, caps3.exposureMax);
                com.evdavio.streaming.CameraManager cm9 = this$0.cameraManager;
                if (cm9 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                cm9.setExposureCompensation(this$0.exposureCompensation);
                this$0.updateExposureLabel();
                break;
            case 16:
                ke.f("this$0", this$0);
                com.evdavio.streaming.CameraManager cm10 = this$0.cameraManager;
                if (cm10 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                DeviceCapabilities caps4 = cm10.getCapabilities();
                // Steps exposure down by 0.5, floored at exposureMin, so -1.75 with a min of -2.0
                // gives max(-2.25, -2.0) = -2.0.
                float ec2 = this$0.exposureCompensation - 0.5f;
                this$0.exposureCompensation = Math.max(ec2, caps4.exposureMin);
                com.evdavio.streaming.CameraManager cm11 = this$0.cameraManager;
                if (cm11 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                cm11.setExposureCompensation(this$0.exposureCompensation);
                this$0.updateExposureLabel();
                break;
            case 17:
                ke.f("this$0", this$0);
                // Resets to zoom 1.0 and exposure 0.0 without checking capabilities, so a camera
                // whose zoom range leaves out 1.0 still receives 1.0.
                float defaultZoom = 1.0f;
                this$0.zoomLevel = defaultZoom;
                float defaultExp = 0.0f;
                this$0.exposureCompensation = defaultExp;
                com.evdavio.streaming.CameraManager cm12 = this$0.cameraManager;
                if (cm12 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                cm12.setZoom(defaultZoom);
                com.evdavio.streaming.CameraManager cm13 = this$0.cameraManager;
                if (cm13 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                // The camera calls use the local defaults, the same values just stored in the
                // fields.
                cm13.setExposureCompensation(defaultExp);
                this$0.updateZoomLabel();
                this$0.updateExposureLabel();
                break;
            case 18:
                ke.f("this$0", this$0);
                // When bottomBarHidden is true, toolScroll is shown and the switch camera button
                // is tinted primary; when it is false, the bar is gone and the tint is white (-1).
                this$0.bottomBarHidden = !this$0.bottomBarHidden;
                
                CameraScreenBinding binding12 = this$0.binding;
                if (binding12 == null) {
                    ke.o("binding");
                    throw null;
                }
                int btnVisibility = this$0.bottomBarHidden ? View.VISIBLE : View.GONE;
                binding12.toolScroll.setVisibility(btnVisibility);
                
                int btnColor = this$0.bottomBarHidden ? ContextCompat.getColor(this$0, com.evdavio.R.color.primary) : -1;
                // valueOf(...) is passed to ke.e before use; the other tint paths in this method
                // skip that call.
                ColorStateList tintList = ColorStateList.valueOf(btnColor);
                ke.e("valueOf(...)", tintList);
                CameraScreenBinding binding13 = this$0.binding;
                if (binding13 == null) {
                    ke.o("binding");
                    throw null;
                }
                binding13.switchCameraButton.setImageTintList(tintList);
                
                // Opening the bar closes the overlay and the stats panel and resets their tints;
                // closing it touches neither.
                if (this$0.bottomBarHidden) {
                    if (this$0.overlayHidden) {
                        this$0.overlayHidden = false;
                        CameraScreenBinding binding14 = this$0.binding;
                        if (binding14 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding14.footerContentPanel.setVisibility(View.GONE);
                        CameraScreenBinding binding15 = this$0.binding;
                        if (binding15 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding15.closeButton.setColorFilter(Color.WHITE);
                    }
                    if (this$0.statsVisible) {
                        // Clearing statsVisible here skips the zoom, exposure and torch refresh
                        // that action 12 does, since the panel is only being hidden.
                        this$0.statsVisible = false;
                        CameraScreenBinding binding16 = this$0.binding;
                        if (binding16 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding16.bottomPanel.setVisibility(View.GONE);
                        CameraScreenBinding binding17 = this$0.binding;
                        if (binding17 == null) {
                            ke.o("binding");
                            throw null;
                        }
                        binding17.settingsButton.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
                    }
                }
                break;
            case 19:
                ke.f("this$0", this$0);
                // When overlayHidden is true, footerContentPanel is shown. Opening it closes the
                // stats panel but, unlike actions 12 and 18, leaves the bottom bar as it is.
                this$0.overlayHidden = !this$0.overlayHidden;
                CameraScreenBinding binding18 = this$0.binding;
                if (binding18 == null) {
                    ke.o("binding");
                    throw null;
                }
                int overlayVisibility = this$0.overlayHidden ? View.VISIBLE : View.GONE;
                binding18.footerContentPanel.setVisibility(overlayVisibility);
                if (this$0.overlayHidden && this$0.statsVisible) {
                    this$0.statsVisible = false;
                    CameraScreenBinding binding19 = this$0.binding;
                    if (binding19 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    binding19.bottomPanel.setVisibility(View.GONE);
                    CameraScreenBinding binding20 = this$0.binding;
                    if (binding20 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    binding20.settingsButton.setImageTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
                }
                // Each time the overlay opens, gridSwitch and the pan and tilt fields are read
                // again from the camera's virtual PTZ state before updatePtzLabels runs.
                if (this$0.overlayHidden) {
                    CameraScreenBinding binding21 = this$0.binding;
                    if (binding21 == null) {
                        ke.o("binding");
                        throw null;
                    }
                    boolean gridChecked;
                    com.evdavio.streaming.CameraManager cm14 = this$0.cameraManager;
                    if (cm14 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    gridChecked = cm14.isVirtualPTZEnabled();
                    binding21.gridSwitch.setChecked(gridChecked);
                    
                    com.evdavio.streaming.CameraManager cm15 = this$0.cameraManager;
                    if (cm15 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    // panPosition and tiltPosition are copied from the camera's virtual pan and
                    // tilt, so updatePtzLabels shows current values.
                    this$0.panPosition = cm15.getVirtualPan();
                    com.evdavio.streaming.CameraManager cm16 = this$0.cameraManager;
                    if (cm16 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    this$0.tiltPosition = cm16.getVirtualTilt();
                    this$0.updatePtzLabels();
                }
                // Close button tint: primary while the overlay is open, status_connected when it
                // is closed with virtual PTZ on, otherwise white.
                int tint = Color.WHITE;
                if (this$0.overlayHidden) {
                    tint = ContextCompat.getColor(this$0, com.evdavio.R.color.primary);
                } else {
                    com.evdavio.streaming.CameraManager cm17 = this$0.cameraManager;
                    if (cm17 == null) {
                        ke.o("cameraManager");
                        throw null;
                    }
                    // The camera is queried only when the overlay is closed; in that case an unset
                    // cameraManager throws even though the panel has already changed.
                    if (cm17.isVirtualPTZEnabled()) {
                        tint = ContextCompat.getColor(this$0, com.evdavio.R.color.status_connected);
                    }
                }
                CameraScreenBinding binding22 = this$0.binding;
                if (binding22 == null) {
                    ke.o("binding");
                    throw null;
                }
                // The tint is chosen first and applied once, so the close button gets exactly one
                // colour whichever branch ran.
                binding22.closeButton.setColorFilter(tint);
                break;
            default:
                ke.f("this$0", this$0);
                // Sets pan and tilt to 0.5 before resetVirtualPTZ, then refreshes the labels and
                // indicator from those fields, so the values shown come from here and not from the
                // camera.
                this$0.panPosition = 0.5d;
                this$0.tiltPosition = 0.5d;
                com.evdavio.streaming.CameraManager cm18 = this$0.cameraManager;
                if (cm18 == null) {
                    ke.o("cameraManager");
                    throw null;
                }
                // resetVirtualPTZ follows the field writes; this is the only action that calls
                // updatePtzIndicator.
                cm18.resetVirtualPTZ();
                this$0.updatePtzLabels();
                this$0.updatePtzIndicator();
                break;
        }
    }
}
