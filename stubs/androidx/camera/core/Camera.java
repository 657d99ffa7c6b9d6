// Stand-in for CameraX (androidx.camera.core, not served to this build): a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
