/*
 * Launched as a coroutine body on the client's scope, it starts only when already CONNECTED and
 * then about once a second reads the battery state. It sends an event only when the reading
 * differs from the percentage and charging flag stored on the owner, and it updates those stored
 * values as it sends.
 */
package app.control

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.evdavio.streaming.StreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Pushes battery.level_changed events, only when the level or the charging state actually changes.
internal class BatteryLevelReporter(
    private val scope: CoroutineScope,
    private val owner: WellariaControlClient,
) : suspend (CoroutineScope) -> Unit {
    /** As ParseIncomingMessage launches it: on the client's scope. */
    constructor(owner: WellariaControlClient, completion: o6.e_2?) : this(owner.scope, owner)

    override suspend fun invoke(launched: CoroutineScope) = run()

    suspend fun run() {
        if (!scope.isActive || owner.connectionState.value != ControlConnectionState.CONNECTED) return
        delay(1_000)
        while (true) {
            if (StreamState.STREAMING != null) {
                // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
                // without registering; a null result becomes -1 and skips this pass.
                val intent: Intent? = owner.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                if (level >= 0 && scale > 0) {
                    // Integer percentage, truncated: level 45, scale 50 gives 90; level 2, scale 3
                    // gives 66.
                    val percentage = level * 100 / scale
                    // A full battery still counts as charging.
                    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                    if (percentage != owner.lastBatteryPercent || isCharging != owner.lastBatteryCharging) {
                        owner.lastBatteryPercent = percentage
                        owner.lastBatteryCharging = isCharging
                        val data = mapOf("level" to percentage, "charging" to isCharging)
                        val timestamp = System.currentTimeMillis()
                        // The stored values are set before sending, so with a null socket this
                        // change is dropped and is not re-sent until the reading changes again.
                        owner.socket?.send(
                            JSONObject().put("type", "event").put("event", "battery.level_changed")
                                .put("data", JSONObject(data)).put("timestamp", timestamp).toString()
                        )
                    }
                }
            }
            if (!scope.isActive || owner.connectionState.value != ControlConnectionState.CONNECTED) break
            delay(1_000)
        }
    }
}
