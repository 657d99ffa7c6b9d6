// Stand-in for CameraX (androidx.camera.core, not served to this build).
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();
}
