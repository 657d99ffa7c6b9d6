/*
 * Suspends for delayMillis, then reopens the session's socket. Cancelling the launched job during
 * the wait means the socket is never reopened.
 */
package app.control

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class McrBoxReconnectDelay(
    private val delayMillis: Long,
    private val session: MCRBoxClient,
) : suspend (CoroutineScope) -> Unit {
    /** As MCRBoxClient.scheduleReconnect launches it. */
    constructor(delayMillis: Long, session: MCRBoxClient, completion: o6.e_2?) : this(delayMillis, session)

    override suspend fun invoke(launched: CoroutineScope) = run()

    suspend fun run() {
        delay(delayMillis)
        session.openSocket()
    }
}
