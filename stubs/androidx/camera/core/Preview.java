// Stand-in for CameraX (androidx.camera.core, not served to this build): the preview use case; the camera hands
// its picture to the surface provider (a PreviewView).
package androidx.camera.core;

import android.util.Range;
import android.util.Size;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private final Size targetResolution;
    private volatile SurfaceProvider surfaceProvider;

    private Preview(Builder builder) {
        targetResolution = builder.targetResolution;
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** Stand-in detail: the camera's surface provider, if any. */
    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder implements ExtendableBuilder<Preview> {
        Size targetResolution;

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @Override
        public Builder setTargetFrameRate(Range<Integer> range) {
            return this;
        }

        @Override
        public Preview build() {
            return new Preview(this);
        }
    }
}
