package app.ui.handlers

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import com.evdavio.billing.ProUpgradeDialog
import com.evdavio.streaming.TransportMode
import com.evdavio.ui.BondedUploadActivity
import com.evdavio.ui.MainActivity
import com.evdavio.ui.PairingActivity
import com.evdavio.ui.RecordUploadActivity
import com.evdavio.ui.SettingsActivity

/**
 * Click listener for the main menu buttons.
 * 
 * @param activity The MainActivity hosting the menu
 * @param action The type of menu action to perform
 */
internal class MainMenuClickListener(
    private val activity: MainActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> { // Start Stream
                val settings = activity.app.settings
                // Only WELLARIA and RECORD_UPLOAD are gated by canUseWellaRia; other transport
                // modes go straight to the permission check. The return keeps the permission
                // prompt and streaming screen from opening behind the upgrade dialog.
                if ((settings.transportMode == TransportMode.WELLARIA || settings.transportMode == TransportMode.RECORD_UPLOAD) &&
                    !activity.app.subscriptionManager.canUseWellaRia()) {
                    ProUpgradeDialog.show(activity)
                    return
                }

                // Request the required permissions unless all of them are already granted
                val requiredPerms = activity.requiredPermissions
                // all() is true on an empty array, so an activity that requires no permissions
                // opens the streaming screen directly.
                val allGranted = requiredPerms.all {
                    ContextCompat.checkSelfPermission(activity, it) ==
                            PackageManager.PERMISSION_GRANTED
                }
                
                if (allGranted) {
                    activity.openStreamingScreen()
                } else {
                    // The whole array is requested, including permissions already granted, and the
                    // streaming screen is not opened from here.
                    activity.permissionLauncher.launch(requiredPerms)
                }
            }
            1 -> { // Settings
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            2 -> { // Bonded Upload
                if (!activity.app.subscriptionManager.isProUser) {
                    ProUpgradeDialog.show(activity)
                } else {
                    activity.startActivity(Intent(activity, BondedUploadActivity::class.java))
                }
            }
            3 -> { // Record + Upload
                if (!activity.app.subscriptionManager.isProUser) {
                    ProUpgradeDialog.show(activity)
                } else {
                    activity.startActivity(Intent(activity, RecordUploadActivity::class.java))
                }
            }
            4 -> { // Settings
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            else -> { // Pairing
                if (!activity.app.subscriptionManager.canUseMcrBox()) {
                    ProUpgradeDialog.show(activity)
                } else {
                    activity.startActivity(Intent(activity, PairingActivity::class.java))
                }
            }
        }
    }
}
