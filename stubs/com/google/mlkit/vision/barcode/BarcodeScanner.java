/*
 * Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning), which cannot be had
 * here: a scanner client for the formats of its options. process() hands the frame's luminance
 * (Y) plane to zxing's QR reader; the task completes at once with the codes found (none, or one).
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public final BarcodeScannerOptions getOptions() {
        return options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> found = new ArrayList<>();
        if ((options.getBarcodeFormats() & Barcode.FORMAT_QR_CODE) != 0) {
            Image frame = image.getMediaImage();
            int width = frame.getWidth();
            int height = frame.getHeight();
            Image.Plane y = frame.getPlanes()[0];
            int rowStride = y.getRowStride();
            ByteBuffer buffer = y.getBuffer();
            byte[] luminance = new byte[buffer.remaining()];
            buffer.get(luminance);
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                        luminance, rowStride, luminance.length / rowStride, 0, 0, width, height, false);
                found.add(new Barcode(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
            } catch (ReaderException | IllegalArgumentException e) {
                // No readable code in this frame.
            }
        }
        return Task.completed(found);
    }

    public void close() {
    }
}
