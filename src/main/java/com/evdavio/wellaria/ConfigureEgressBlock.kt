package com.evdavio.wellaria

import com.wellaria.sdk.BondError
import com.wellaria.sdk.MediaEgressType
import com.evdavio.wellaria.WellaRiaManager.WellaRiaEgressType
import app.logging.FileLogger

private const val TAG = "WellaRiaManager"

/**
 * Configure egress with the specified type, URL, and options.
 *
 * @param type Egress type (SRT, RTMP, ERTMP, UDP or NDI)
 * @param host Egress host/URL (e.g., "ingest.example.com")
 * @param port Egress port, used in the SRT URL
 * @param streamId Optional stream key/streamid
 * @param latencyMs SRT latency in milliseconds (default 1000)
 * @param reorderBufferMs Packet reorder buffer in milliseconds (default 1000)
 * @param transcode Enable adaptive transcoding (default true)
 * @param srtPassphrase Optional SRT passphrase, masked in logs
 * @return true if egress configured successfully
 */
suspend fun WellaRiaManager.configureEgressBlock(
    type: WellaRiaEgressType,
    host: String,
    port: Int,
    streamId: String? = null,
    latencyMs: Int = 1000,
    reorderBufferMs: Int = 1000,
    transcode: Boolean = true,
    srtPassphrase: String? = null,
): Boolean {
    // Only type, host and port are logged here; streamId and passphrase stay out of this line.
    FileLogger.info(TAG, "Configuring egress: type=${type.value}, host=$host, port=$port")

    try {
        // Map to SDK egress type
        val sdkType = when (type) {
            WellaRiaEgressType.SRT -> MediaEgressType.SRT
            WellaRiaEgressType.RTMP -> MediaEgressType.RTMP
            WellaRiaEgressType.ERTMP -> MediaEgressType.ERTMP
            WellaRiaEgressType.UDP -> MediaEgressType.UDP
            WellaRiaEgressType.NDI -> MediaEgressType.NDI
            else -> MediaEgressType.NDI_HX
        }

        // Build URL based on egress type
        var egressUrl: String
        var egressStreamKey: String?
        // SRT URL carries the streamid as a query param when one is given
        when (type) {
            WellaRiaEgressType.SRT -> {
                val queryParams = mutableListOf<String>()
                streamId?.takeIf { it.isNotBlank() }?.let {
                    queryParams.add("streamid=$it")
                }
                val query = if (queryParams.isNotEmpty()) "?" + queryParams.joinToString("&") else ""
                egressUrl = "srt://$host:$port$query"
                egressStreamKey = streamId
            }
            WellaRiaEgressType.RTMP, WellaRiaEgressType.ERTMP -> {
                // RTMP and ERTMP take host as the whole URL, with streamId sent separately as the
                // stream key.
                egressUrl = host
                egressStreamKey = streamId
            }
            WellaRiaEgressType.UDP -> {
                egressUrl = host
                // UDP sends no stream key, so streamId is ignored.
                egressStreamKey = null
            }
            else -> {
                egressUrl = host
                egressStreamKey = null
            }
        }

        // Query params are left out of the logged URL so the streamid is not logged in full
        FileLogger.info(TAG, "SDK configureEgress: type=$sdkType, url=${egressUrl.substringBefore('?')}, streamKey=${egressStreamKey?.takeLast(4) ?: "null"}..., " +
            "latency=$latencyMs, reorder=$reorderBufferMs, transcode=$transcode, srtPassphrase=${if (srtPassphrase != null) "***" else "null"}")

        // A null stream key reaches the SDK as an empty string.
        val result = wellaria.configureEgress(
            type = sdkType,
            url = egressUrl,
            streamKey = egressStreamKey ?: "",
            latencyMs = latencyMs,
            reorderBufferMs = reorderBufferMs,
            transcode = transcode,
            srtPassphrase = srtPassphrase,
        )

        FileLogger.info(TAG, "Egress configured successfully: active=${result.active}")
        // If the SDK returns but reports inactive, this returns false without setting _lastError
        // or calling onError.
        return result.active

    } catch (e: BondError) {
        // Both failure paths set _lastError and call onError before returning false.
        val errorMsg = formatBondError(e)
        _lastError.value = errorMsg
        onError?.invoke(errorMsg)
        FileLogger.error(TAG, "Egress configuration failed: $errorMsg")
        return false
    } catch (e: Exception) {
        val errorMsg = "Egress configuration failed: ${e.message}"
        _lastError.value = errorMsg
        onError?.invoke(errorMsg)
        FileLogger.error(TAG, errorMsg)
        return false
    }
}
