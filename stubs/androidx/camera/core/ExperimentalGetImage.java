// Stand-in for CameraX (androidx.camera.core, not served to this build): opt-in marker for ImageProxy.getImage().
package androidx.camera.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalGetImage {}
