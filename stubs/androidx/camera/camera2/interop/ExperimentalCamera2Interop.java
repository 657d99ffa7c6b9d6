// Stand-in for CameraX (androidx.camera.camera2.interop, not served to this build): opt-in marker.
package androidx.camera.camera2.interop;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalCamera2Interop {}
