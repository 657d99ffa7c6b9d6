/*
 * Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning), which cannot be had
 * here: a scanner client for the formats of its options.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public final BarcodeScannerOptions getOptions() {
        return options;
    }
}
