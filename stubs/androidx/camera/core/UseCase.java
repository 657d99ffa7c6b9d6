// Stand-in for CameraX (androidx.camera.core, not served to this build): base of Preview and ImageAnalysis.
package androidx.camera.core;

public abstract class UseCase {
}
