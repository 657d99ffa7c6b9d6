/*
 * Sends a JOIN_REQUEST with the phone id and Build.MODEL over the control channel. It logs once
 * before the send and once after, naming the streamer.
 */
package com.wellaria.sdk

import android.os.Build
import android.util.Log

internal class JoinRequestSender(
    private val control: WiFiControlChannel,
    private val phoneId: String,
    private val streamer: StreamerInfo,
) : () -> Unit {
    override fun invoke() {
        Log.i("WellaRia", "[MultiPhone] joinStreamer: socket ready — sending JOIN_REQUEST")
        control.sendJoinRequest(phoneId, Build.MODEL)
        Log.i("WellaRia", "[MultiPhone] JOIN_REQUEST sent to ${streamer.name}")
    }
}
