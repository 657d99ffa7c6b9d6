// Stand-in for CameraX (androidx.camera.camera2.interop, not served to this build): of the Camera2 capture
// options only CONTROL_AE_TARGET_FPS_RANGE means something to the stand-in camera (its frame rate).
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import androidx.camera.core.ExtendableBuilder;

public final class Camera2Interop {
    private Camera2Interop() {}

    public static final class Extender<T> {
        private final ExtendableBuilder<T> builder;

        public Extender(ExtendableBuilder<T> builder) {
            this.builder = builder;
        }

        @SuppressWarnings("unchecked")
        public <V> Extender<T> setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            if (CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE.equals(key)) {
                builder.setTargetFrameRate((Range<Integer>) value);
            }
            return this;
        }
    }
}
