/*
 * A Material Slider listener that writes a slider's current value into its matching label on the
 * settings screen. sliderId picks the label and the unit. onValueChange forwards every change to
 * updateLabel, which truncates the float to int and formats it. Ids 0 to 8 each map to a fixed
 * text view, and any other id falls through to the cell-latency label.
 */
package app.ui.handlers;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;
import com.evdavio.ui.SettingsActivity;

import app.camera.ui.ActivitySettingsBinding;
import app.ml.RuntimeChecks;

public final class SettingsSliderLabelListener implements BaseOnChangeListener {
    public final SettingsActivity activity;
    /**
     * Values 0 to 8 each select one label. Any other value, including a negative one, updates
     * textCellLatencyValue.
     */
    public final int sliderId;

    public SettingsSliderLabelListener(SettingsActivity settingsActivity, int i) {
        this.sliderId = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void onValueChange(Object obj, float f, boolean z) {
        int i = this.sliderId;
        // The fromUser flag is not checked, so values set from code update the label just like
        // drags do.
        updateLabel((Slider) obj, f);
    }

    public final void updateLabel(Slider slider, float f) {
        SettingsActivity settingsActivity = this.activity;
        // The (int) cast truncates toward zero, so 249.9 becomes 249. The ARQ case formats its own
        // value from f instead.
        int i = (int) f;
        switch (this.sliderId) {
            case 0:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                // Every branch requires a non-null slider even though the label is built only from
                // the value.
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding = settingsActivity.binding;
                // Every branch needs the activity's binding. A null binding raises
                // throwUninitialized("binding"), so labels can only change once the view is bound.
                if (activitySettingsBinding != null) {
                    // SRT latency is shown with a space before the unit, e.g. 120.7 becomes "120
                    // ms".
                    activitySettingsBinding.textSrtLatencyValue.setText(i + " ms");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 1:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding2 = settingsActivity.binding;
                if (activitySettingsBinding2 != null) {
                    // The value is divided by 1000 as a float and then truncated, so 2500 shows
                    // "2s", 999 shows "0s" and 60000 shows "60s".
                    activitySettingsBinding2.textArqWindowValue.setText(((int) (f / 1000)) + "s");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 2:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding3 = settingsActivity.binding;
                if (activitySettingsBinding3 != null) {
                    // Egress latency uses the same "N ms" format as case 0.
                    activitySettingsBinding3.textWellariaEgressLatencyValue.setText(i + " ms");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 3:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding4 = settingsActivity.binding;
                if (activitySettingsBinding4 != null) {
                    // Video bitrate in kbps, e.g. 2500.0 becomes "2500 kbps".
                    activitySettingsBinding4.textVideoBitrateValue.setText(i + " kbps");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 4:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding5 = settingsActivity.binding;
                if (activitySettingsBinding5 != null) {
                    // The minimum and maximum ABR bitrates share the kbps format. Each label
                    // follows only its own slider.
                    activitySettingsBinding5.textAbrMinBitrateValue.setText(i + " kbps");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 5:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding6 = settingsActivity.binding;
                if (activitySettingsBinding6 != null) {
                    activitySettingsBinding6.textAbrMaxBitrateValue.setText(i + " kbps");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 6:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding7 = settingsActivity.binding;
                if (activitySettingsBinding7 != null) {
                    // Wi-Fi loss is shown as a percentage with no space, e.g. 5.0 becomes "5%".
                    activitySettingsBinding7.textWifiLossValue.setText(i + "%");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 7:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding8 = settingsActivity.binding;
                if (activitySettingsBinding8 != null) {
                    // Unlike cases 0 and 2, the Wi-Fi latency and cell latency labels have no
                    // space before "ms", e.g. "80ms".
                    activitySettingsBinding8.textWifiLatencyValue.setText(i + "ms");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            case 8:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding9 = settingsActivity.binding;
                if (activitySettingsBinding9 != null) {
                    // Cell loss uses the same percentage format as case 6.
                    activitySettingsBinding9.textCellLossValue.setText(i + "%");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
            // Covers id 9 and every id not listed above.
            default:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("<anonymous parameter 0>", slider);
                ActivitySettingsBinding activitySettingsBinding10 = settingsActivity.binding;
                if (activitySettingsBinding10 != null) {
                    activitySettingsBinding10.textCellLatencyValue.setText(i + "ms");
                    break;
                } else {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
        }
    }
}
