package q;

import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import app.control.CameraPreviewController;
import app.control.FunctionConsumer;
import scan.ScanCallback;

/**
 * R8-merged Runnable; kind 7 is CameraPreviewController.bind's provider listener: once the camera
 * provider is there, it binds a preview on the PreviewView and a QR analyzer to the lifecycle owner.
 * Each frame goes to the barcode scanner while no result is being handled; the codes found go to
 * ScanCallback kind 1.
 */
public final class s_2 implements Runnable {
    public final CameraPreviewController controller;
    public final b0.d_2 providerFuture;
    public final androidx.lifecycle.w_2 lifecycleOwner;
    public final PreviewView previewView;
    public final int kind;

    public s_2(CameraPreviewController controller, b0.d_2 providerFuture, androidx.lifecycle.w_2 lifecycleOwner,
            PreviewView previewView, int kind) {
        this.controller = controller;
        this.providerFuture = providerFuture;
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CameraPreviewController controller = this.controller;
        try {
            j0.d_2 cameraProvider = new j0.d_2((ProcessCameraProvider) providerFuture.get());
            controller.cameraProvider = cameraProvider;
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();
            analysis.setAnalyzer(controller.executor, image -> {
                // While a scanned code is being handled, frames are dropped unread.
                if (controller.isBinding || image.getImage() == null) {
                    image.close();
                    return;
                }
                BarcodeScanner scanner = (BarcodeScanner) controller.barcodeScanner.getValue();
                scanner.process(InputImage.fromMediaImage(image.getImage(), 0))
                        .addOnSuccessListener(new FunctionConsumer(0, new ScanCallback(1, controller)))
                        .addOnCompleteListener(task -> image.close());
            });
            cameraProvider.provider.unbindAll();
            controller.camera = new w.h1_2(cameraProvider.provider.bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis));
            controller.isRunning = true;
        } catch (Exception e) {
            Log.e("QRCodeScanner", "Camera binding failed", e);
        }
    }
}
