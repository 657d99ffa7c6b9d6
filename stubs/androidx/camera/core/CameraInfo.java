// Stand-in for CameraX (androidx.camera.core, not served to this build): the state a bound camera reports.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    LiveData<Integer> getTorchState();

    LiveData<ZoomState> getZoomState();

    ExposureState getExposureState();

    LiveData<CameraState> getCameraState();
}
