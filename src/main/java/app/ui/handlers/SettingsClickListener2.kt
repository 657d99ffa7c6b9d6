/*
 * Turns a settings click into one of three actions, with the branch fixed by mode. A denied
 * subscription check shows the upgrade dialog. An allowed check either starts pairing through the
 * activity's exportLauncher or checks a transport radio button and applies that transport mode on
 * the activity.
 */
package app.ui.handlers

import android.content.Intent
import android.view.View
import com.evdavio.billing.ProUpgradeDialog
import com.evdavio.billing.SubscriptionManager
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.PairingActivity
import com.evdavio.ui.SettingsActivity

/**
 * mode 0 opens pairing, 1 selects WellaRia, and any other value selects record upload. Every path
 * checks the subscription first.
 */
class SettingsClickListener2 : View.OnClickListener {

    private val subscriptionManager: SubscriptionManager
    private val settings: SettingsActivity
    private val mode: Int

    /**
     * Mode cannot change after construction, so each instance always takes the same branch.
     */
    constructor(subscriptionManager: SubscriptionManager, settings: SettingsActivity, mode: Int) {
        this.subscriptionManager = subscriptionManager
        this.settings = settings
        this.mode = mode
    }

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // Mode 0 gates on canUseMcrBox and passes no dismiss callback to the dialog,
                // unlike the other two branches.
                if (!subscriptionManager.canUseMcrBox()) {
                    ProUpgradeDialog.show(settings)
                } else {
                    val intent = Intent(settings, PairingActivity::class.java)
                    settings.exportLauncher.launch(intent)
                }
            }
            1 -> {
                if (!subscriptionManager.canUseWellaRia()) {
                    ProUpgradeDialog.show(settings) { settings.onProUpgradeDismissed() }
                } else {
                    // The radio is checked before the mode is applied, so the visible selection
                    // matches the transport that applyTransportMode receives.
                    settings.binding.radioWellaRia.isChecked = true
                    settings.applyTransportMode(TransportMode.WELLARIA)
                }
            }
            else -> {
                // Record upload is gated by canUseWellaRia, the same as mode 1.
                if (!subscriptionManager.canUseWellaRia()) {
                    ProUpgradeDialog.show(settings) { settings.onProUpgradeDismissed() }
                } else {
                    // Same order as mode 1: check the radio, then apply RECORD_UPLOAD.
                    settings.binding.radioRecordUpload.isChecked = true
                    settings.applyTransportMode(TransportMode.RECORD_UPLOAD)
                }
            }
        }
    }
}
