/*
 * Handles a dialog button in SettingsActivity; actionId picks one of three actions. Id 0 unpairs
 * the studio client and deletes its saved connection keys. Id 1 turns debug mode off. Any other id
 * deactivates the license and refreshes the subscription tier. Every path shows a short Toast
 * after updating the screen.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import com.evdavio.EvdaVioApp;
import com.evdavio.ui.SettingsActivity;

import app.logging.SettingsRepository;
import app.ml.RuntimeChecks;
import settings.PrefsUtils;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final SettingsActivity settingsActivity;

    public SettingsDialogListener(SettingsActivity settingsActivity, int i) {
        this.actionId = i;
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SettingsActivity settingsActivity = this.settingsActivity;
        switch (this.actionId) {
            case 0:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                EvdaVioApp evdaVioApp = EvdaVioApp.instance;
                // unpair runs before the settings check. If settings is not yet set, the client is
                // already unpaired when throwUninitialized fires.
                evdaVioApp.getMcrboxClient().unpair();
                SettingsRepository settingsRepository = settingsActivity.settings;
                if (settingsRepository == null) {
                    RuntimeChecks.throwUninitialized("settings");
                    throw null;
                }
                // All five mcrbox_ keys are removed in one editor, so a single apply() commits
                // them together. Missing keys are simply ignored.
                settingsRepository.prefs.edit().remove("mcrbox_enabled").remove("mcrbox_host").remove("mcrbox_port").remove("mcrbox_token").remove("mcrbox_name").apply();
                settingsActivity.updatePairingStatus();
                Toast.makeText(settingsActivity, "BFA Studio pairing removed", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                SettingsRepository settingsRepository2 = settingsActivity.settings;
                if (settingsRepository2 == null) {
                    RuntimeChecks.throwUninitialized("settings");
                    throw null;
                }
                // The flag is saved as false before refreshUi runs, so the refreshed screen reads
                // the new value.
                PrefsUtils.putBoolean(settingsRepository2.prefs, "debug_mode_enabled", false);
                Toast.makeText(settingsActivity, "Debug mode disabled", Toast.LENGTH_SHORT).show();
                settingsActivity.refreshUi();
                break;
            default:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                EvdaVioApp evdaVioApp2 = EvdaVioApp.instance;
                // deactivate runs before refreshTier, so the tier is recomputed after the license
                // is gone. This path does not use settings, so it has no uninitialised check.
                evdaVioApp2.getSubscriptionManager().getLicenseManager().deactivate();
                evdaVioApp2.getSubscriptionManager().refreshTier();
                settingsActivity.refreshUi();
                Toast.makeText(settingsActivity, "License deactivated", 0).show();
                break;
        }
    }
}
