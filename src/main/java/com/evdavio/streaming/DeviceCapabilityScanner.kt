/*
 * Collects a one-time snapshot of what the device's camera and video encoders offer and exposes it
 * as a single Capabilities value. scan() runs independent probes: the back camera's top frame
 * rate, raw formats for the internal and external camera sources, and the first hardware H.264 and
 * HEVC encoders. Each probe catches its own failures and falls back to conservative 8-bit
 * defaults. Callers then pass a camera result and an encoder result to intersectCameraAndEncoder
 * to keep only the format and bit-depth choices both sides can handle.
 */
package com.evdavio.streaming

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import util.LogWriter
import java.util.LinkedHashSet

/**
 * Scans camera and hardware encoder capabilities.
 *
 * Produces two different views for advanced source/encoder controls:
 *  - camera raw formats expected from Camera2
 *  - encoder formats accepted by H.264/HEVC hardware encoders
 *
 * Encoder choices are intersected with what the camera can plausibly provide,
 * avoiding unsupported combinations such as camera YUV420 -> H.264 YUV422.
 */
object DeviceCapabilityScanner {

    private const val TAG = "DeviceCapabilities"

    /**
     * Formats are string keys matched by cameraCanSupplyFormat; an unset value means only "auto"
     * and 8-bit.
     */
    data class EncoderAdvancedCapabilities(
        val colorFormats: Set<String> = setOf("auto"),
        val bitDepths: Set<Int> = setOf(8)
    )

    /**
     * Holds the probes' results; the encoder name fields are null when no hardware encoder was
     * found for that codec.
     */
    data class Capabilities(
        val maxCameraFps: Int,
        val hasH264HwEncoder: Boolean,
        val hasHevcHwEncoder: Boolean,
        val h264EncoderName: String?,
        val hevcEncoderName: String?,
        val internalCameraAdvanced: EncoderAdvancedCapabilities,
        val externalCameraAdvanced: EncoderAdvancedCapabilities,
        val h264Advanced: EncoderAdvancedCapabilities,
        val hevcAdvanced: EncoderAdvancedCapabilities
    ) {
        /**
         * Lets callers pick the camera side for intersectCameraAndEncoder from a single source
         * flag.
         */
        fun cameraAdvanced(useExternalCamera: Boolean): EncoderAdvancedCapabilities =
            if (useExternalCamera) externalCameraAdvanced else internalCameraAdvanced
    }

    /**
     * Internal result of scanHwEncoder; hw false always comes with a null name and default
     * advanced values.
     */
    data class EncoderScanResult(
        val hw: Boolean,
        val name: String?,
        val advanced: EncoderAdvancedCapabilities
    )

    /**
     * The probes share no state, so their order only affects the log;
     * scanExternalCameraAdvancedCapabilities returns fixed values and needs no context.
     */
    fun scan(context: Context): Capabilities {
        val maxFps = scanCameraMaxFps(context)
        val internalCameraAdvanced = scanInternalCameraAdvancedCapabilities(context)
        val externalCameraAdvanced = scanExternalCameraAdvancedCapabilities()
        val h264 = scanHwEncoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val hevc = scanHwEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC)

        Log.i(
            TAG,
            "Device scan: " +
                "maxCameraFps=$maxFps, " +
                "internalCamera formats=${internalCameraAdvanced.colorFormats} " +
                "bitDepths=${internalCameraAdvanced.bitDepths}, " +
                "externalCamera formats=${externalCameraAdvanced.colorFormats} " +
                "bitDepths=${externalCameraAdvanced.bitDepths}, " +
                "H.264 HW=${if (h264.hw) h264.name else "none"} " +
                "formats=${h264.advanced.colorFormats} bitDepths=${h264.advanced.bitDepths}, " +
                "HEVC HW=${if (hevc.hw) hevc.name else "none"} " +
                "formats=${hevc.advanced.colorFormats} bitDepths=${hevc.advanced.bitDepths}"
        )

        return Capabilities(
            maxCameraFps = maxFps,
            hasH264HwEncoder = h264.hw,
            hasHevcHwEncoder = hevc.hw,
            h264EncoderName = h264.name,
            hevcEncoderName = hevc.name,
            internalCameraAdvanced = internalCameraAdvanced,
            externalCameraAdvanced = externalCameraAdvanced,
            h264Advanced = h264.advanced,
            hevcAdvanced = hevc.advanced
        )
    }

    /**
     * Returns encoder formats that the selected camera source can realistically
     * provide, falling back to "auto" and 8-bit when nothing overlaps.
     */
    fun intersectCameraAndEncoder(
        camera: EncoderAdvancedCapabilities,
        encoder: EncoderAdvancedCapabilities
    ): EncoderAdvancedCapabilities {
        // A LinkedHashSet keeps the encoder's own format order. For example, camera {auto, i420,
        // nv12} and encoder {auto, i420, nv12, i422, p010_10le} give {auto, i420, nv12}.
        val formats = encoder.colorFormats.filterTo(LinkedHashSet()) { format ->
            format == "auto" || cameraCanSupplyFormat(camera.colorFormats, format)
        }
        // "auto" always passes the filter, so this only fires when the encoder set itself lacks
        // "auto".
        if (formats.isEmpty()) formats.add("auto")

        // The camera depths are taken in their own order. Camera {8} with encoder {8, 10} yields
        // {8}, and no overlap falls back to {8}.
        val bits = camera.bitDepths.filter { it in encoder.bitDepths }.toSet()
        return EncoderAdvancedCapabilities(
            colorFormats = formats,
            bitDepths = bits.ifEmpty { setOf(8) }
        )
    }

    /**
     * Treats i420 and nv12 as interchangeable, and y42b and i422 likewise, so the external
     * source's y42b satisfies an encoder's i422. p010_10le and any other key need an exact match.
     */
    private fun cameraCanSupplyFormat(
        cameraFormats: Set<String>,
        requestedFormat: String
    ): Boolean = when (requestedFormat) {
        "p010_10le" -> cameraFormats.contains("p010_10le")
        "i420", "nv12" -> cameraFormats.any { it == "i420" || it == "nv12" }
        "y42b", "i422" -> cameraFormats.any { it == "y42b" || it == "i422" }
        else -> cameraFormats.contains(requestedFormat)
    }

    private fun scanCameraMaxFps(context: Context): Int {
        // Stays at 30 when there is no back camera, none reports AE FPS ranges, or the camera
        // query throws.
        var maxFps = 30
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in cameraManager.cameraIdList) {
                val chars = cameraManager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    if (ranges != null) {
                        // The upper bound of the widest range wins. Ranges [15,30] and [30,60]
                        // give 60. Only the first back camera with non-null ranges is read,
                        // because of the break.
                        maxFps = ranges.maxOfOrNull { it.upper } ?: 30
                        Log.i(TAG, "Back camera FPS ranges: ${ranges.contentToString()}, max=$maxFps")
                        break
                    }
                }
            }
        } catch (e: Exception) {
            LogWriter.warn("Camera capability scan failed: ", e.message, TAG)
        }
        return maxFps
    }

    /**
     * Raw camera formats of the first back-facing Camera2 device; falls back to
     * 8-bit I420/NV12 when no back camera is found or the scan fails.
     */
    private fun scanInternalCameraAdvancedCapabilities(context: Context): EncoderAdvancedCapabilities {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in cameraManager.cameraIdList) {
                val chars = cameraManager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    // Returns from the whole function on the first back camera, even if its map is
                    // null; later cameras are never examined.
                    return cameraAdvancedCapabilitiesFor(map)
                }
            }
            // Reached only when no back-facing camera is listed.
            EncoderAdvancedCapabilities(setOf("auto", "i420", "nv12"), setOf(8))
        } catch (e: Exception) {
            LogWriter.warn("Camera raw-format scan failed: ", e.message, TAG)
            EncoderAdvancedCapabilities(setOf("auto", "i420", "nv12"), setOf(8))
        }
    }

    /**
     * Nothing is queried here; these formats and the single 8-bit depth are always reported for
     * the external source.
     */
    private fun scanExternalCameraAdvancedCapabilities(): EncoderAdvancedCapabilities {
        // Fixed 8-bit defaults for external cameras.
        return EncoderAdvancedCapabilities(
            colorFormats = setOf("auto", "i420", "nv12", "y42b", "i422"),
            bitDepths = setOf(8)
        )
    }

    private fun cameraAdvancedCapabilitiesFor(
        map: StreamConfigurationMap?
    ): EncoderAdvancedCapabilities {
        // A null map and a map with no output formats both end up as an empty set here.
        val outputFormats = map?.outputFormats?.toSet().orEmpty()
        val fmts = mutableSetOf("auto")
        // An empty format list is taken as YUV_420_888 support, so a null map still yields {auto,
        // i420, nv12}.
        val supportsYuv420 = outputFormats.contains(ImageFormat.YUV_420_888) || outputFormats.isEmpty()

        if (supportsYuv420) {
            fmts.add("i420")
            fmts.add("nv12")
        }

        return EncoderAdvancedCapabilities(fmts, setOf(8))
    }

    private fun advancedCapabilitiesFor(
        codecCaps: MediaCodecInfo.CodecCapabilities
    ): EncoderAdvancedCapabilities {
        // colorFormats holds integer codes; named constants and raw integer codes are both checked
        // against the same set.
        val colorFormats = codecCaps.colorFormats.toSet()
        val fmts = mutableSetOf("auto")
        // A flexible YUV420 encoder accepts both planar and semi-planar layouts.
        val hasFlexible420 = colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // These literal codes count toward the i420, nv12 and i422 flags alongside the flexible
        // constants.
        val hasI420 = colorFormats.contains(19) || colorFormats.contains(20)
        val hasNv12 = colorFormats.contains(21) || colorFormats.contains(39)
        val hasI422 = colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible) ||
            colorFormats.contains(22) || colorFormats.contains(24)

        // A flexible 420 encoder gets both i420 and nv12, matching the comment above.
        if (hasFlexible420 || hasI420) fmts.add("i420")
        if (hasFlexible420 || hasNv12) fmts.add("nv12")
        if (hasI422) fmts.add("i422")

        // 10-bit and p010_10le are added only on Android 13 (TIRAMISU) or later, and only when the
        // codec lists YUVP010.
        val bits = mutableSetOf(8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && colorFormats.contains(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUVP010
            )
        ) {
            bits.add(10)
            fmts.add("p010_10le")
        }

        return EncoderAdvancedCapabilities(fmts, bits)
    }

    /**
     * Returns the first encoder in MediaCodecList order that supports mimeType and counts as
     * hardware, so the result depends on the platform's codec ordering.
     */
    private fun scanHwEncoder(mimeType: String): EncoderScanResult {
        try {
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            for (info in codecList.codecInfos) {
                if (!info.isEncoder) continue
                for (mime in info.supportedTypes) {
                    if (!mime.equals(mimeType, ignoreCase = true)) continue

                    // On Android 10 (Q) and later the platform flag decides; older releases fall
                    // back to a name check that rejects Google OMX codecs, c2.android codecs and
                    // any name containing "sw".
                    val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        info.isHardwareAccelerated
                    } else {
                        val lowerName = info.name.lowercase()
                        !(lowerName.startsWith("omx.google.")
                            || lowerName.contains("sw")
                            || lowerName.startsWith("c2.android."))
                    }
                    // This break leaves only the supported-types loop, so the scan moves on to the
                    // next codec rather than stopping.
                    if (!hw) break

                    // A failure here still reports the encoder as hardware, with default
                    // "auto"/8-bit capabilities instead of its real ones.
                    val advanced = try {
                        val caps = info.getCapabilitiesForType(mimeType)
                        advancedCapabilitiesFor(caps)
                    } catch (e: Exception) {
                        Log.w(TAG, "Advanced encoder scan failed for ${info.name}: ${e.message}")
                        EncoderAdvancedCapabilities()
                    }

                    return EncoderScanResult(
                        hw = true,
                        name = info.name,
                        advanced = advanced
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Encoder scan failed for $mimeType: ${e.message}")
        }
        // Reached when no hardware encoder matches or the codec list query throws.
        return EncoderScanResult(hw = false, name = null, advanced = EncoderAdvancedCapabilities())
    }
}
