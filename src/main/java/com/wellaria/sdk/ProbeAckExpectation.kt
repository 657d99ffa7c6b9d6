package com.wellaria.sdk

/**
 * Tracks one in-flight probe; `ack` is set once its acknowledgement arrives.
 */
internal class ProbeAckExpectation(val probeId: Int) {
    /**
     * Volatile so a thread waiting on the ack sees the write.
     */
    @Volatile
    var ack: ProbeAckData? = null
}
