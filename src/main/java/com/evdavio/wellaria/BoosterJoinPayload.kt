package com.evdavio.wellaria

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import json.JsonDoc

/**
 * Versioned join payload that a Booster reads from a QR code, serialized as compact JSON.
 */
data class BoosterJoinPayload(
    /** Wire format version. */
    val v: Int,
    /** Human-readable label for the Host. */
    val n: String,
    /** Host address; must be non-empty. */
    val h: String,
    /** Channel index; must be positive. */
    val c: Int,
    /** Session token; must be non-empty. */
    val s: String,
    /** Host port; must be positive. */
    val p: Int,
    /** Optional pairing key. Empty string means no key. */
    val k: String = "",
) {
    companion object {
        /** Wire format version. */
        const val CURRENT_VERSION = 1

        /**
         * Parse a QR-scanned JSON string into a typed payload. Returns null if the JSON is
         * invalid, a required field is missing, the host or session token is empty, the channel
         * or port is not positive, or the version doesn't match.
         */
        fun from(json: String): BoosterJoinPayload? {
            return try {
                // An absent k parses as empty, the same value toJSON omits, so round trips
                // preserve it.
                val doc = JsonDoc(json)
                // Validation runs after parsing, so a well-formed but invalid payload also yields
                // null; n is never checked and may be empty.
                BoosterJoinPayload(
                    v = doc.getInt("v"),
                    n = doc.getString("n"),
                    h = doc.getString("h"),
                    c = doc.getInt("c"),
                    s = doc.getString("s"),
                    p = doc.getInt("p"),
                    k = doc.optString("k", ""),
                ).takeIf { it.v == CURRENT_VERSION && it.h.isNotEmpty() && it.s.isNotEmpty() && it.c > 0 && it.p > 0 }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** Compact JSON with single-letter keys. */
    fun toJSON(): String {
        val doc = JsonDoc()
        doc["v"] = v
        doc["n"] = n
        doc["h"] = h
        doc["c"] = c
        doc["s"] = s
        doc["p"] = p
        // Omit the key field entirely when it is empty so the QR stays compact.
        if (k.isNotEmpty()) doc["k"] = k
        return doc.toString()
    }

    /**
     * Render a square QR Bitmap of [sizePx] pixels. Returns null if encoding fails.
     */
    fun generateQRCode(sizePx: Int = 1024): Bitmap? {
        return try {
            val content = toJSON()
            // Level M restores about 15% of damaged codewords; a one-module margin keeps a thin
            // quiet zone.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            )
            val matrix: BitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            // RGB_565 takes 2 bytes per pixel: 1024 x 1024 x 2 = 2 MiB at the default size.
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
            for (x in 0 until sizePx) {
                for (y in 0 until sizePx) {
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            // Any exception, including createBitmap rejecting a non-positive sizePx, yields null.
            null
        }
    }
}
