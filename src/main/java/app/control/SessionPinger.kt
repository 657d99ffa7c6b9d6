/*
 * Sends a ping over the session's socket every five seconds, the first one five seconds after
 * launch. It starts only if the session is CONNECTED.
 */
package app.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal class SessionPinger(
    private val scope: CoroutineScope,
    private val session: MCRBoxClient,
) : suspend (CoroutineScope) -> Unit {
    /** As McrBoxRegisterDevice launches it (HeartbeatTask): on the session's scope. */
    constructor(session: MCRBoxClient, completion: o6.e_2?) : this(session.scope, session)

    override suspend fun invoke(launched: CoroutineScope) = run()

    suspend fun run() {
        if (!scope.isActive || session.connectionState.value != ConnectionState.CONNECTED) return
        delay(5_000)
        while (true) {
            val timestamp = System.currentTimeMillis()
            val payload = JSONObject().put("type", MessageType.PING.wire).put("timestamp", timestamp).toString()
            session.socket?.send(payload)
            // The state check comes after the send, so the ping goes out even if the connection
            // dropped during the last wait. A null socket just skips it.
            if (!scope.isActive || session.connectionState.value != ConnectionState.CONNECTED) break
            delay(5_000)
        }
    }
}
