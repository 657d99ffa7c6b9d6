/*
 * A slider listener on the streaming screen for four network-simulation controls. sliderId 0 is
 * Wi-Fi loss, 1 is Wi-Fi latency, 2 is cellular loss, and any other id is cellular latency. Each
 * change truncates the value to int, shows it in a label, saves it under its preference key, and
 * then calls the static StreamingActivity.applyNetworkSimulation. onValueChange forwards every
 * change to applySliderValue.
 */
package app.ui.handlers;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;
import com.evdavio.ui.StreamingActivity;

import app.camera.ui.CameraScreenBinding;
import app.logging.SettingsRepository;
import app.ml.RuntimeChecks;

public final class SimSliderListener implements BaseOnChangeListener {
    public final StreamingActivity activity;
    public final SettingsRepository settings;
    /**
     * 0 to 2 pick a specific control. Any other value, including a negative one, is treated as
     * cellular latency.
     */
    public final int sliderId;

    public SimSliderListener(StreamingActivity streamingActivity, SettingsRepository settingsRepository, int i) {
        this.sliderId = i;
        this.activity = streamingActivity;
        this.settings = settingsRepository;
    }

    @Override
    public final void onValueChange(Object obj, float f, boolean z) {
        int i = this.sliderId;
        // The fromUser flag is ignored, so a value set from code is also saved and applied to the
        // simulation.
        applySliderValue((Slider) obj, f);
    }

    public final void applySliderValue(Slider slider, float f) {
        switch (this.sliderId) {
            case 0:
                StreamingActivity streamingActivity = this.activity;
                RuntimeChecks.checkParameter("this$0", streamingActivity);
                SettingsRepository settingsRepository = this.settings;
                RuntimeChecks.checkParameter("$settings", settingsRepository);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                // Truncation toward zero means 12.9 is both shown and stored as 12.
                int i2 = (int) f;
                CameraScreenBinding cameraScreenBinding = streamingActivity.binding;
                // A null binding throws before the preference is written or the simulation is
                // touched, so nothing changes partway.
                if (cameraScreenBinding == null) {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
                // The label order runs backwards: id 0 uses sliderValueFourText, 1 uses Three, 2
                // uses Two and the rest use One.
                cameraScreenBinding.sliderValueFourText.setText(i2 + "%");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. applyNetworkSimulation is called with no arguments after the put.
                settingsRepository.prefs.edit().putInt("wellaria_wifi_sim_loss", i2).apply();
                StreamingActivity.applyNetworkSimulation();
                break;
            case 1:
                StreamingActivity streamingActivity2 = this.activity;
                RuntimeChecks.checkParameter("this$0", streamingActivity2);
                SettingsRepository settingsRepository2 = this.settings;
                RuntimeChecks.checkParameter("$settings", settingsRepository2);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                int i4 = (int) f;
                CameraScreenBinding cameraScreenBinding2 = streamingActivity2.binding;
                if (cameraScreenBinding2 == null) {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
                // Latencies are shown without a space, e.g. "80ms", and losses as "5%".
                cameraScreenBinding2.sliderValueThreeText.setText(i4 + "ms");
                settingsRepository2.prefs.edit().putInt("wellaria_wifi_sim_latency", i4).apply();
                StreamingActivity.applyNetworkSimulation();
                break;
            case 2:
                StreamingActivity streamingActivity3 = this.activity;
                RuntimeChecks.checkParameter("this$0", streamingActivity3);
                SettingsRepository settingsRepository3 = this.settings;
                RuntimeChecks.checkParameter("$settings", settingsRepository3);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                int i6 = (int) f;
                CameraScreenBinding cameraScreenBinding3 = streamingActivity3.binding;
                if (cameraScreenBinding3 == null) {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
                cameraScreenBinding3.sliderValueTwoText.setText(i6 + "%");
                settingsRepository3.prefs.edit().putInt("wellaria_cell_sim_loss", i6).apply();
                StreamingActivity.applyNetworkSimulation();
                break;
            // Covers id 3 and any other id not matched above.
            default:
                StreamingActivity streamingActivity4 = this.activity;
                RuntimeChecks.checkParameter("this$0", streamingActivity4);
                SettingsRepository settingsRepository4 = this.settings;
                RuntimeChecks.checkParameter("$settings", settingsRepository4);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                int i8 = (int) f;
                CameraScreenBinding cameraScreenBinding4 = streamingActivity4.binding;
                if (cameraScreenBinding4 == null) {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
                cameraScreenBinding4.sliderValueOneText.setText(i8 + "ms");
                settingsRepository4.prefs.edit().putInt("wellaria_cell_sim_latency", i8).apply();
                StreamingActivity.applyNetworkSimulation();
                break;
        }
    }
}
