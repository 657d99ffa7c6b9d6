package core

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import app.logging.FileLogger
import com.evdavio.kiosk.OrbiDeviceAdminReceiver

/**
 * Arms kiosk mode: as device owner, the app may pin itself (lock task) and gets the camera and
 * microphone without a prompt. Without device ownership it leaves everything as it is, since it
 * runs on every boot before the receiver's own device-owner check.
 */
object KioskSetup {

    @JvmStatic
    fun prepare(context: Context) {
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            FileLogger.info("KioskSetup", "Not device owner; kiosk policies left unset")
            return
        }
        val admin = ComponentName(context, OrbiDeviceAdminReceiver::class.java)
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        for (permission in arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            dpm.setPermissionGrantState(admin, context.packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }
        FileLogger.info("KioskSetup", "Kiosk mode prepared: lock task permitted, camera and microphone granted")
    }
}
