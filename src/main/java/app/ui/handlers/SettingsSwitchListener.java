/*
 * One CheckedChangeListener class is shared by many SettingsActivity switches, and option selects
 * the behaviour. Most options only show or hide a container in the settings binding. Options 3 and
 * 4 refresh the format options, and 5 saves the advanced-video flag and then recomputes protocol
 * visibility. Options 8 to 10 apply a transport mode when checked, and any other value turns file
 * logging on or off in prefs and in FileLogger.
 */
package app.ui.handlers;

import android.view.View;

import android.widget.CompoundButton;
import android.widget.Toast;

import app.camera.ui.ActivitySettingsBinding;
import app.ml.KotlinChecks;

import com.evdavio.streaming.TransportMode;
import com.evdavio.ui.SettingsActivity;

import app.logging.FileLogger;
import app.logging.SettingsRepository;

import settings.PrefsUtils;

/**
 * Consolidated CheckedChangeListener implementations in SettingsActivity.
 * Manages various setting toggles and their visibility linked fields.
 */
public final class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Picks the branch in onCheckedChanged, and every value above 10 falls through to file
     * logging.
     */
    public final int option;
    public final SettingsActivity settingsActivity;

    public SettingsSwitchListener(SettingsActivity settingsActivity, int option) {
        this.option = option;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsActivity sa = settingsActivity;
        switch (option) {
            // This branch is inverted: the egress config shows while the switch is off.
            case 0: // Egress listener
                ActivitySettingsBinding b0 = sa.binding;
                // binding is late-initialized, and a null value raises an uninitialized-property
                // exception instead of reaching the setVisibility call.
                if (b0 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                b0.wellariaEgressConfigContainer.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                break;
            case 1: // Multi-phone listener
                ActivitySettingsBinding b1 = sa.binding;
                if (b1 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                b1.multiPhoneRoleContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case 2: // ABR listener
                ActivitySettingsBinding b2 = sa.binding;
                if (b2 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                b2.abrSettingsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            // Both switches lead to the same format refresh.
            case 3:
            case 4:
                sa.refreshFormatOptions(true);
                break;
            case 5: // Advanced video listener
                SettingsRepository settings = sa.settings;
                if (settings == null) KotlinChecks.throwUninitializedPropertyAccessException("settings");
                // apply() writes to disk in the background, but the in-memory prefs already hold
                // the new value when updateProtocolVisibility runs.
                settings.prefs.edit().putBoolean("advanced_video_settings", isChecked).apply();
                sa.updateProtocolVisibility();
                break;
            case 6: // Show reconnect options
                ActivitySettingsBinding b5 = sa.binding;
                if (b5 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                b5.reconnectOptionsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case 7: // Max attempts field shown only while unchecked
                ActivitySettingsBinding b6 = sa.binding;
                if (b6 == null) KotlinChecks.throwUninitializedPropertyAccessException("binding");
                b6.layoutMaxAttempts.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                break;
            case 8: // Protocol SRT
                // Unchecking is ignored, so turning a protocol switch off never changes the
                // transport mode by itself.
                if (isChecked) sa.applyTransportMode(TransportMode.SRT);
                break;
            case 9: // Protocol UDP
                if (isChecked) sa.applyTransportMode(TransportMode.UDP);
                break;
            case 10: // Protocol RTMP
                if (isChecked) sa.applyTransportMode(TransportMode.RTMP);
                break;
            default: // File logging
                sa = settingsActivity;
                SettingsRepository settings2 = sa.settings;
                if (settings2 == null) KotlinChecks.throwUninitializedPropertyAccessException("settings");
                // The preference keeps the choice across launches, while FileLogger.enabled turns
                // logging on or off for the running process at once.
                PrefsUtils.putBoolean(settings2.prefs, "file_logging_enabled", isChecked);
                FileLogger.enabled = isChecked;
                if (isChecked) {
                    // The session header is written before the first info line, so the log starts
                    // with it.
                    FileLogger.writeSessionHeader();
                    FileLogger.info("Settings", "File logging enabled by user");
                    Toast.makeText(sa, "File logging ON", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(sa, "File logging OFF", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
