// Stand-in for CameraX (androidx.camera.lifecycle, not served to this build): binds use cases to a lifecycle on
// the stand-in camera device (LifecycleCamera: frames from the image file named by the system property
// "evdavio.camera.image", none without it).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private final List<LifecycleCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ProcessCameraProvider(context.getApplicationContext());
        }
        return new Done(instance);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        LifecycleCamera camera = new LifecycleCamera(context, owner, selector.getLensFacing(), Arrays.asList(useCases));
        cameras.add(camera);
        camera.attach();
        return camera;
    }

    public void unbindAll() {
        for (LifecycleCamera camera : cameras) camera.detach();
        cameras.clear();
    }

    public boolean hasCamera(CameraSelector selector) {
        return true;
    }

    private static final class Done implements ListenableFuture<ProcessCameraProvider> {
        private final ProcessCameraProvider value;

        Done(ProcessCameraProvider value) {
            this.value = value;
        }

        @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
        @Override public boolean cancel(boolean mayInterrupt) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public ProcessCameraProvider get() { return value; }
        @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return value; }
    }
}
