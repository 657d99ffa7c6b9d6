// Stand-in for CameraX (androidx.camera.core, not served to this build): a normalised focus/metering point.
package androidx.camera.core;

public final class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
