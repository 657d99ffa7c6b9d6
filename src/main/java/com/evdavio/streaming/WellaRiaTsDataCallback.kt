package com.evdavio.streaming

import com.evdavio.wellaria.WellaRiaManager

/**
 * TS data callback for WellaRia mode.
 * Sends muxed TS data directly over the WellaRia bonding layer.
 */
class WellaRiaTsDataCallback(
    private val wellaRiaManager: WellaRiaManager
) : NativeStreamer.TsDataCallback {

    /**
     * Each muxed TS chunk goes to WellaRia as it arrives; nothing is buffered here.
     */
    override fun onTsData(data: ByteArray, length: Int, timestamp: Long, isKeyframe: Boolean) {
        // Send TS data via WellaRia bonding layer
        wellaRiaManager.sendMediaData(data)
    }
}
