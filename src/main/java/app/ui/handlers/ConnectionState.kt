package app.ui.handlers

/** Network (SRT/RTMP/UDP) connection state as the streaming screen shows it. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
