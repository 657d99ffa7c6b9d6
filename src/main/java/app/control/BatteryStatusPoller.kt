/*
 * Runs as a coroutine body on the session's scope, starts only if already CONNECTED, and polls the
 * sticky battery broadcast each second. It keeps no previous reading, so it sends an event on
 * every pass, even when nothing changed.
 */
package app.control

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Reports the battery level and charging state once a second while the session is connected.
internal class BatteryStatusPoller(
    private val scope: CoroutineScope,
    private val session: MCRBoxClient,
) : suspend (CoroutineScope) -> Unit {
    /** As McrBoxRegisterDevice launches it (RegisterTask): on the session's scope. */
    constructor(session: MCRBoxClient, completion: o6.e_2?) : this(session.scope, session)

    override suspend fun invoke(launched: CoroutineScope) = run()

    suspend fun run() {
        if (!scope.isActive || session.connectionState.value != ConnectionState.CONNECTED) return
        delay(1_000)
        while (true) {
            // A null receiver returns the last battery broadcast; if none exists, the -1 defaults
            // skip this pass.
            val status: Intent? = session.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = status?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val batteryStatus = status?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            if (level >= 0 && scale > 0) {
                // Truncating integer math: level 150, scale 200 gives 75.
                val percentage = level * 100 / scale
                val isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL
                val data = mapOf("level" to percentage, "charging" to isCharging)
                val payload = JSONObject().put("type", "event").put("event", "battery.level_changed")
                    .put("data", JSONObject(data)).put("timestamp", System.currentTimeMillis()).toString()
                // With no socket, the reading is simply not sent.
                session.socket?.send(payload)
            }
            // Checked after each send, so a disconnect or a cancelled scope ends the loop.
            if (!scope.isActive || session.connectionState.value != ConnectionState.CONNECTED) break
            delay(1_000)
        }
    }
}
