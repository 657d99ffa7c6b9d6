package com.evdavio.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import core.KioskSetup
import app.logging.FileLogger

/**
 * Device admin receiver extends DeviceAdminReceiver, which is the
 * base class Android wires up to the system's DevicePolicyManager.
 * Logs admin state changes and re-applies the kiosk setup when
 * device admin is enabled.
 */
class OrbiDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        FileLogger.info("OrbiDeviceAdmin", "Device admin enabled")
        // Re-arm kiosk state as soon as device admin is enabled.
        KioskSetup.prepare(context)
    }
    /**
     * Only logs; nothing set up by KioskSetup.prepare is reverted here.
     */
    override fun onDisabled(context: Context, intent: Intent) {
        FileLogger.warn("OrbiDeviceAdmin", "Device admin disabled")
    }
}
