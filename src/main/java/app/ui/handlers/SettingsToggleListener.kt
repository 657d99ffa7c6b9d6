/*
 * Reacts to settings switches and radio buttons according to a kind fixed at construction. Kinds 0
 * to 2 gate the McrBox pairing container, WellaRia and record upload behind the
 * SubscriptionManager. Kind 3 stores the remote control preference and calls the control client.
 * The target field holds whichever object the constructor received, and each branch casts it back.
 */
package app.ui.handlers

import android.view.View
import android.widget.CompoundButton
import app.control.WellariaControlClient
import com.evdavio.billing.ProUpgradeDialog
import com.evdavio.billing.SubscriptionManager
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.SettingsActivity

class SettingsToggleListener : CompoundButton.OnCheckedChangeListener {

    private val settings: SettingsActivity
    private val target: Any
    private val kind: Int

    /**
     * This constructor takes kinds 0 to 2; any other kind reaches the else branch, whose cast of a
     * SubscriptionManager to WellariaControlClient throws ClassCastException.
     */
    constructor(subscriptionManager: SubscriptionManager, settings: SettingsActivity, kind: Int) {
        this.settings = settings
        this.target = subscriptionManager
        this.kind = kind
    }

    constructor(settings: SettingsActivity, client: WellariaControlClient) {
        this.settings = settings
        this.target = client
        // Kind 3 is set here, so this instance always takes the else branch.
        this.kind = 3
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> {
                val subscriptionManager = target as SubscriptionManager
                // Only turning the switch on is checked; turning it off always falls to the else
                // branch and hides the container.
                if (isChecked && !subscriptionManager.canUseMcrBox()) {
                    settings.binding.switchMcrboxEnabled.isChecked = false
                    ProUpgradeDialog.show(settings)
                } else {
                    settings.binding.mcrboxPairingContainer.visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                }
            }
            1 -> {
                val subscriptionManager = target as SubscriptionManager
                // Unchecks return early, so only a newly selected radio is gated; if the forced
                // uncheck below re-fires this listener, it stops here.
                if (!isChecked) return
                if (!subscriptionManager.canUseWellaRia()) {
                    settings.binding.radioWellaRia.isChecked = false
                    ProUpgradeDialog.show(settings) { settings.onProUpgradeDismissed() }
                } else {
                    settings.applyTransportMode(TransportMode.WELLARIA)
                }
            }
            2 -> {
                val subscriptionManager = target as SubscriptionManager
                if (!isChecked) return
                if (!subscriptionManager.canUseWellaRia()) {
                    // Record upload is gated by canUseWellaRia, the same check as WellaRia.
                    settings.binding.radioRecordUpload.isChecked = false
                    ProUpgradeDialog.show(settings) { settings.onProUpgradeDismissed() }
                } else {
                    settings.applyTransportMode(TransportMode.RECORD_UPLOAD)
                }
            }
            else -> {
                val client = target as WellariaControlClient
                // apply updates the preference in memory at once and writes it to disk
                // asynchronously; startSession then runs whether the switch went on or off.
                settings.settings.prefs.edit()
                    .putBoolean("wellaria_remote_control_enabled", isChecked)
                    .apply()
                client.startSession()
            }
        }
    }
}
