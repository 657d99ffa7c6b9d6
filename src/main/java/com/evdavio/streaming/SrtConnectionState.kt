package com.evdavio.streaming

/** State of the SRT (or other network) output as the native streamer reports it. */
enum class SrtConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
