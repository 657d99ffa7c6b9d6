// Stand-in for CameraX (androidx.camera.lifecycle, not served to this build): the camera device. It opens when
// its lifecycle owner is started and closes when it stops. Its "sensor" is the image file named by the system
// property "evdavio.camera.image" (any format BitmapFactory reads): every frame is that picture, at the
// picture's own size (rounded down to even), as NV21/YUV_420_888, at the requested AE frame rate (30 if none).
// Without the property, or with an unreadable file, the camera opens but delivers no frames and no preview.
// The back camera has a torch; zoom 1-8x; exposure index -12..12 in steps of 1/6 EV.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

public final class LifecycleCamera implements Camera, CameraInfo, CameraControl, LifecycleEventObserver {
    public static final String IMAGE_PROPERTY = "evdavio.camera.image";
    private static final String TAG = "StandInCamera";
    private static final Range<Integer> EV_RANGE = new Range<>(-12, 12);
    private static final Rational EV_STEP = new Rational(1, 6);

    private final LifecycleOwner owner;
    private final int lensFacing;
    private final List<UseCase> useCases;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MutableLiveData<CameraState> state =
            new MutableLiveData<>(new CameraState(CameraState.Type.CLOSED, null));
    private final MutableLiveData<Integer> torch = new MutableLiveData<>(0);
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(new ZoomState(1f, 1f, 8f));
    private volatile int exposureIndex;
    private volatile FocusMeteringAction focus;
    private volatile Thread frames;
    private boolean open;

    LifecycleCamera(Context context, LifecycleOwner owner, int lensFacing, List<UseCase> useCases) {
        this.owner = owner;
        this.lensFacing = lensFacing;
        this.useCases = useCases;
    }

    void attach() {
        owner.getLifecycle().addObserver(this);
    }

    void detach() {
        owner.getLifecycle().removeObserver(this);
        close();
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Lifecycle.State now = source.getLifecycle().getCurrentState();
        if (now.isAtLeast(Lifecycle.State.STARTED)) {
            open();
        } else {
            close();
        }
    }

    private void open() {
        if (open) return;
        open = true;
        set(state, new CameraState(CameraState.Type.OPENING, null));
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap picture = path == null || path.isEmpty() ? null : standin.Pictures.decode(path);
        if (path != null && !path.isEmpty() && picture == null) Log.w(TAG, "cannot read camera image " + path);
        int width = picture == null ? 0 : picture.getWidth() & ~1;
        int height = picture == null ? 0 : picture.getHeight() & ~1;
        if (width == 0 || height == 0) picture = null;
        Size size = picture == null ? null : new Size(width, height);
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                Preview.SurfaceProvider provider = ((Preview) useCase).getSurfaceProvider();
                if (provider != null) provider.onSurfaceRequested(new SurfaceRequest(size, picture));
            } else if (useCase instanceof ImageAnalysis) {
                ImageAnalysis analysis = (ImageAnalysis) useCase;
                analysis.setAttachedResolution(size);
                if (picture != null) startFrames(analysis, standin.Pictures.toNv21(standin.Pictures.pixels(picture, width, height), width, height), width, height);
            }
        }
        set(state, new CameraState(CameraState.Type.OPEN, null));
    }

    private void close() {
        if (!open) return;
        open = false;
        Thread t = frames;
        frames = null;
        if (t != null) t.interrupt();
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                Preview.SurfaceProvider provider = ((Preview) useCase).getSurfaceProvider();
                if (provider != null) provider.onSurfaceRequested(new SurfaceRequest(null, null));
            }
        }
        set(state, new CameraState(CameraState.Type.CLOSED, null));
    }

    private void startFrames(ImageAnalysis analysis, byte[] nv21, int width, int height) {
        Range<Integer> fps = analysis.getTargetFrameRate();
        int rate = fps == null || fps.getUpper() <= 0 ? 30 : fps.getUpper();
        long periodNs = 1_000_000_000L / rate;
        Thread t = new Thread(() -> {
            long next = System.nanoTime();
            while (frames == Thread.currentThread()) {
                analysis.offer(nv21, width, height, System.nanoTime());
                next += periodNs;
                long waitNs = next - System.nanoTime();
                if (waitNs > 0) {
                    try {
                        Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "stand-in-camera-" + lensFacing);
        t.setDaemon(true);
        frames = t;
        t.start();
    }

    private <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.setValue(value);
        else main.post(() -> data.setValue(value));
    }

    // Camera
    @Override public CameraInfo getCameraInfo() { return this; }
    @Override public CameraControl getCameraControl() { return this; }

    // CameraInfo
    @Override public boolean hasFlashUnit() { return lensFacing == CameraSelector.LENS_FACING_BACK; }
    @Override public LiveData<Integer> getTorchState() { return torch; }
    @Override public LiveData<ZoomState> getZoomState() { return zoom; }
    @Override public LiveData<CameraState> getCameraState() { return state; }

    @Override
    public ExposureState getExposureState() {
        return new ExposureState(exposureIndex, EV_RANGE, EV_STEP);
    }

    // CameraControl
    @Override
    public void enableTorch(boolean on) {
        if (hasFlashUnit()) set(torch, on ? 1 : 0);
    }

    @Override
    public void setZoomRatio(float ratio) {
        ZoomState z = zoom.getValue();
        float clamped = Math.max(z.getMinZoomRatio(), Math.min(z.getMaxZoomRatio(), ratio));
        set(zoom, new ZoomState(clamped, z.getMinZoomRatio(), z.getMaxZoomRatio()));
    }

    @Override
    public void setExposureCompensationIndex(int value) {
        exposureIndex = Math.max(EV_RANGE.getLower(), Math.min(EV_RANGE.getUpper(), value));
    }

    @Override
    public void startFocusAndMetering(FocusMeteringAction action) {
        focus = action;
    }

    @Override
    public void cancelFocusAndMetering() {
        focus = null;
    }

    /** Stand-in detail: the focus/metering request in force, or null for continuous autofocus. */
    public FocusMeteringAction getFocusMeteringAction() {
        return focus;
    }
}
