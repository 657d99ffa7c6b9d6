// Stand-in for CameraX (androidx.camera.core, not served to this build): controls of a bound camera. The real
// methods return futures that no caller here reads, so these return nothing.
package androidx.camera.core;

public interface CameraControl {
    void enableTorch(boolean torch);

    void setZoomRatio(float ratio);

    void setExposureCompensationIndex(int value);

    void startFocusAndMetering(FocusMeteringAction action);

    void cancelFocusAndMetering();
}
