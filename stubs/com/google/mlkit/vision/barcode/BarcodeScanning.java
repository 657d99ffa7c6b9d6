/*
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), which cannot be had
 * here: it hands out a scanner client for the given options.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
