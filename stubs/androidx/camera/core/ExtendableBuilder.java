// Stand-in for CameraX (androidx.camera.core, not served to this build): a use-case builder that
// Camera2Interop.Extender can add capture options to.
package androidx.camera.core;

import android.util.Range;

public interface ExtendableBuilder<T> {
    T build();

    /** Stand-in detail: where Camera2Interop puts CONTROL_AE_TARGET_FPS_RANGE. */
    ExtendableBuilder<T> setTargetFrameRate(Range<Integer> range);
}
