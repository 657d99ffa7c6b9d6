package app.control

import kotlinx.coroutines.delay

// Waits for the given delay, then reconciles the control connection.
internal class ReconnectDelay(
    private val delayMillis: Long,
    private val owner: WellariaControlClient,
) {
    suspend fun run() {
        // Cancelling this coroutine during the wait skips the reconcile.
        delay(delayMillis)
        owner.reconcileConnection()
    }
}
