/*
 * Holds what a camera preview with barcode scanning needs: the context, a result callback, a ready
 * callback, a single-thread executor, and a scanner object made once from
 * BarcodeScannerFactory.scannerInitializer. bind clears isRunning and gets providerFuture from
 * j0.d_2.b for the preview view's context. It then registers a q.s_2 listener on that future,
 * passing the listener this controller, the future, the lifecycle owner and the view. Any work
 * done after binding starts only when the future calls that listener.
 */
package app.control;

import kotlin.jvm.functions.Function1;

import androidx.core.content.ContextCompat;

import android.content.Context;

import androidx.camera.view.PreviewView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.mlkit.internal.g1_2;

import w.h1_2;

public final class CameraPreviewController {

    public final Context context;

    public final Function1 onResult;

    public final Function1 onReady;
    /**
     * One worker thread, created in the constructor for each controller.
     */
    public final ExecutorService executor;
    /**
     * Set once in the constructor from the shared factory, so every bind reuses the same scanner
     * object.
     */
    public final l6.f_2 barcodeScanner;
    /**
     * The constructor does not set this field or camera, so both stay null until they are
     * assigned.
     */
    public j0.d_2 cameraProvider;
    public h1_2 camera;
    public boolean isBinding;
    public boolean isRunning;

    public CameraPreviewController(Context context, i6.b_2 onResult, z1.h_2 onReady) {
        this.context = context;
        this.onResult = onResult;
        this.onReady = onReady;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.executor = newSingleThreadExecutor;
        this.barcodeScanner = g1_2.n(BarcodeScannerFactory.scannerInitializer);
    }

    public final void bind(androidx.lifecycle.w_2 lifecycleOwner, PreviewView previewView) {
        // Reset before the provider future is requested, so the flag reads false for as long as a
        // new binding is pending.
        this.isRunning = false;
        b0.d_2 providerFuture = j0.d_2.b(previewView.getContext());
        q.s_2 listener = new q.s_2(this, providerFuture, lifecycleOwner, previewView, 7);
        // The listener is registered with ContextCompat.getMainExecutor of the preview's context, not with
        // this.executor.
        providerFuture.a(ContextCompat.getMainExecutor(previewView.getContext()), listener);
    }
}
