package app.control

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Pings every 5s while connected or pending; forces a reconnect after more than 11s without inbound messages.
internal class IdleTimeoutPinger(
    private val scope: CoroutineScope,
    private val owner: WellariaControlClient,
) : suspend (CoroutineScope) -> Unit {
    /** As WellariaRegisterDevice launches it (HeartbeatLoop): on the client's scope. */
    constructor(owner: WellariaControlClient, completion: o6.e_2?) : this(owner.scope, owner)

    override suspend fun invoke(launched: CoroutineScope) = run()

    suspend fun run() {
        // Launched as device.register goes out: the server's answer (CONNECTED or PENDING) comes first.
        owner.connectionState.first { it != ControlConnectionState.CONNECTING && it != ControlConnectionState.RECONNECTING }
        if (!scope.isActive || owner.connectionState.value !in listOf(ControlConnectionState.CONNECTED, ControlConnectionState.PENDING)) return
        while (true) {
            delay(5_000)
            // State is rechecked after each wait, so a disconnect (Forget, a dropped socket) or a
            // cancelled scope ends the loop before the idle check could force a reconnect.
            if (!scope.isActive || owner.connectionState.value !in listOf(ControlConnectionState.CONNECTED, ControlConnectionState.PENDING)) break
            // Milliseconds since the last inbound message; e.g. 12000 exceeds the 11000 limit.
            val idleSeconds = System.currentTimeMillis() - owner.lastActivityMillis
            // A zero lastActivityMillis means no message has been seen yet, so no timeout fires.
            if (owner.lastActivityMillis > 0 && idleSeconds > 11_000) {
                Log.w("WellariaControlClient", "💔 No inbound message for ${idleSeconds}ms (>11000ms) — forcing reconnect")
                owner.urlState.c("Connection idle")
                owner.disconnect(reconnect = true)
                break
            }
            val timestamp = System.currentTimeMillis()
            owner.socket?.send(
                JSONObject().put("type", MessageType.PING.wire).put("timestamp", timestamp).toString()
            )
        }
    }
}
