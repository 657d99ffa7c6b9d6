package w;

import androidx.camera.core.Camera;

/** A bound CameraX Camera under the short name the decompiled files use. */
public final class h1_2 {
    public final Camera camera;

    public h1_2(Camera camera) {
        this.camera = camera;
    }
}
