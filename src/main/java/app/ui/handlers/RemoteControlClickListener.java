/*
 * Handles clicks on two remote-control buttons in the settings screen. The constructor used
 * decides the action: (activity, client) sets actionId 0, which asks for confirmation before
 * forgetting the device. (client, activity) sets actionId 1, which turns remote control off at
 * once. The confirmation's Forget button hands the work to SettingsDialogClickListener with code
 * 0, so nothing is forgotten until that button is pressed.
 */
package app.ui.handlers;

import android.view.View;

import com.evdavio.ui.SettingsActivity;

import app.camera.ui.ActivitySettingsBinding;
import app.control.WellariaControlClient;
import app.ml.RuntimeChecks;
import support.AlertControllerParams;
import support.AlertDialogBuilder;
import settings.PrefsUtils;

public final class RemoteControlClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final WellariaControlClient controller;
    public final int actionId;

    /**
     * Only the order of the two arguments separates this constructor from the next one. Swapping
     * them silently picks the other action.
     */
    public RemoteControlClickListener(SettingsActivity settingsActivity, WellariaControlClient wellariaControlClient) {
        this.actionId = 0;
        this.activity = settingsActivity;
        this.controller = wellariaControlClient;
    }

    public RemoteControlClickListener(WellariaControlClient wellariaControlClient, SettingsActivity settingsActivity) {
        this.actionId = 1;
        this.controller = wellariaControlClient;
        this.activity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        WellariaControlClient wellariaControlClient = this.controller;
        switch (this.actionId) {
            case 0:
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                RuntimeChecks.checkParameter("$ctrl", wellariaControlClient);
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(settingsActivity);
                alertDialogBuilder.setTitle("Forget this device?");
                AlertControllerParams alertControllerParams = alertDialogBuilder.params;
                alertControllerParams.message = "The BFA Bond server will revoke the current registration. On the next connection this device will re-enrol; if the API key requires approval you'll need to approve it again from the dashboard.";
                // Forget passes the client and activity on to SettingsDialogClickListener with
                // code 0. This listener itself changes no state on this path.
                alertDialogBuilder.setPositiveButton("Forget", new SettingsDialogClickListener(wellariaControlClient, 0, settingsActivity));
                alertControllerParams.negativeButtonText = "Cancel";
                // Cancel gets no listener of its own.
                alertControllerParams.negativeButtonListener = null;
                alertDialogBuilder.show();
                break;
            default:
                RuntimeChecks.checkParameter("$ctrl", wellariaControlClient);
                RuntimeChecks.checkParameter("this$0", settingsActivity);
                // The client is changed first: the preference is cleared, keyState is set to null
                // and startSession is called. Only then is the UI touched, so a missing binding
                // throws after the client state has already changed.
                PrefsUtils.putBoolean(wellariaControlClient.settings.prefs, "wellaria_remote_control_enabled", false);
                wellariaControlClient.keyState.setValue(null);
                wellariaControlClient.startSession();
                ActivitySettingsBinding activitySettingsBinding = settingsActivity.binding;
                if (activitySettingsBinding == null) {
                    RuntimeChecks.throwUninitialized("binding");
                    throw null;
                }
                // The switch is unchecked to match the saved false value, and then the status text
                // is rebuilt.
                activitySettingsBinding.switchWellariaRemoteControl.setChecked(false);
                settingsActivity.updateStatusText();
                break;
        }
    }
}
