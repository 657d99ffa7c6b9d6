/*
 * Handles boot completion: re-runs kiosk preparation, then starts MainActivity in a new task only
 * if this app is device owner.
 */
package com.evdavio.kiosk

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evdavio.ui.MainActivity
import core.KioskSetup
import app.logging.FileLogger

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        KioskSetup.prepare(context)
        // Preparation has already run, so a missing policy service or non-owner app skips only the
        // launch.
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
        if (!dpm.isDeviceOwnerApp(context.packageName)) return

        FileLogger.info("BootReceiver", "Launching BFA Stream after boot in kiosk mode")
        val appIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a receiver context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(appIntent)
    }
}
