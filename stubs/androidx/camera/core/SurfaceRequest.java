// Stand-in for CameraX (androidx.camera.core, not served to this build): what the camera asks a preview
// surface to show. Stand-in detail: it carries the picture itself (null: the camera shows nothing).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

public final class SurfaceRequest {
    private final Size resolution;
    private final Bitmap picture;

    public SurfaceRequest(Size resolution, Bitmap picture) {
        this.resolution = resolution;
        this.picture = picture;
    }

    public Size getResolution() {
        return resolution;
    }

    public Bitmap getPicture() {
        return picture;
    }
}
