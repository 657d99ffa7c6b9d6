package app.control

import kotlinx.coroutines.delay

internal class DelayedSessionClose(
    private val delayMillis: Long,
    private val session: MCRBoxClient,
) {
    suspend fun run() {
        // Cancelling during the wait means openSocket is never called.
        delay(delayMillis)
        session.openSocket()
    }
}
