package app.ui.handlers

/** Phase of the live stream as the streaming screen shows it (status dot and label). */
enum class StreamPhase {
    INIT,
    CONNECTING,
    LIVE,
    RECONNECTING,
    ERROR,
    OFF
}
