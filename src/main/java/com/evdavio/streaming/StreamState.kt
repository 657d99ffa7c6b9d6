/*
 * Names the phases a stream can be in, including reconnecting and error.
 */
package com.evdavio.streaming

enum class StreamState {
    IDLE,
    STARTING,
    STREAMING,
    STOPPING,
    STOPPED,
    RECONNECTING,
    ERROR
}
