package com.evdavio.streaming

import app.logging.SettingsRepository
import com.evdavio.wellaria.WellaRiaManager
import com.evdavio.wellaria.WellaRiaManager.WellaRiaEgressType

/**
 * Settings' "Configure on server": the bond server passes the stream on to the egress destination
 * typed in Settings (SRT host, port, stream id and passphrase; RTMP server, port and application with
 * the stream key; the UDP URL; the NDI HX name), with the egress latency, reorder buffer and transcode.
 */
internal suspend fun configureServerEgress(manager: WellaRiaManager, settings: SettingsRepository) {
    val p = settings.prefs
    val type = WellaRiaEgressType.fromString(p.getString("wellaria_egress_type", "srt") ?: "srt")
    val (host, port, streamId) = when (type) {
        WellaRiaEgressType.SRT ->
            Triple(settings.wellariaSrtHost, p.getInt("wellaria_srt_port", 9000), p.getString("wellaria_srt_stream_id", "") ?: "")
        WellaRiaEgressType.RTMP, WellaRiaEgressType.ERTMP -> Triple(
            "rtmp://${settings.wellariaRtmpServer}:${p.getInt("wellaria_rtmp_port", 1935)}/${settings.wellariaRtmpApplication}",
            0, settings.wellariaStreamKey
        )
        WellaRiaEgressType.UDP -> Triple(settings.wellariaUdpUrl, 0, "")
        else -> Triple(settings.wellariaNdiHxName, 0, "")
    }
    val passphrase = p.getString("wellaria_srt_passphrase", "")?.takeIf { type == WellaRiaEgressType.SRT && it.isNotBlank() }
    manager.configureEgress(
        type, host, port, streamId, settings.wellariaEgressLatency,
        settings.wellariaReorderBufferMs, settings.wellariaTranscode, passphrase
    )
}
