/*
 * Timer task that builds one health report for a fixed phone from session link stats, battery
 * level and responsibility-filter packet counters, then sends it over the WiFi control channel.
 */
package com.wellaria.sdk

import java.util.TimerTask

class BoosterHealthReportTask(private val wellaRia: WellaRia, private val phoneId: String) : TimerTask() {
    override fun run() {
            val controller = wellaRia.responsibilityFilter
            // A failure reading stats is swallowed, so the report still goes out with every link
            // metric at 0, for example 0.042 loss becoming 42.
            val stats = try { wellaRia.session?.stats } catch (e: Exception) { null }
            // Link metrics are sent as integers scaled by 1000.
            val report = BoosterHealthReport(
                    phoneId,
                    ((stats?.cellRttMs ?: 0.0) * 1000).toInt(),
                    ((stats?.cellLossRate ?: 0.0) * 1000).toInt(),
                    ((stats?.cellPacingMbps ?: 0.0) * 1000).toInt(),
                    wellaRia.getBatteryPercent(),
                    controller?.packetsUploaded?.toInt() ?: 0,
                    controller?.packetsReceived?.toInt() ?: 0,
                    wellaRia._state.value == BondState.CONNECTED,
                    0
                )
            // With no control channel the report is built but never sent.
            wellaRia.wifiControlChannel?.sendHealthReport(report)
    }
}
