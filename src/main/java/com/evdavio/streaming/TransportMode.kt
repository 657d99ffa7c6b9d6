/*
 * Enumerates stream transport modes, each paired with a fixed integer from 0 to 4.
 */
package com.evdavio.streaming

/**
 * Stream transport mode.
 */
enum class TransportMode(val value: Int) {
    UDP(0),
    SRT(1),
    RTMP(2),
    WELLARIA(3),
    RECORD_UPLOAD(4)
}
