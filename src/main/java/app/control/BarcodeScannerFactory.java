/*
 * Supplies a no-argument function object whose invoke builds an ML Kit barcode scanner client with
 * its format set fixed at 256. CameraPreviewController passes the shared scannerInitializer to
 * g1_2.n when it creates its barcodeScanner field.
 */
package app.control;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class BarcodeScannerFactory extends Lambda<Object> implements Function0<Object> {

    /**
     * Shared instance built with arity 0, matching the zero arguments of Function0.
     */
    public static final BarcodeScannerFactory scannerInitializer = new BarcodeScannerFactory(0);

    @Override
    public final Object invoke() {
        // Each call builds new options and a new client, and nothing here caches either one.
        BarcodeScannerOptions build = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(256)
                .build();
        BarcodeScanner client = BarcodeScanning.getClient(build);
        return client;
    }

    public BarcodeScannerFactory(int arity) {
        super(arity);
    }
}
