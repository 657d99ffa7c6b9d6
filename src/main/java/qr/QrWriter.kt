package qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** zxing `QRCodeWriter().encode(content, QR_CODE, width, height, hints)`. */
object QrWriter {
    fun encode(content: String, width: Int, height: Int, hints: Map<EncodeHintType, *>): BitMatrix =
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
}
