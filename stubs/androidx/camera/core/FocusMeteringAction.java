// Stand-in for CameraX (androidx.camera.core, not served to this build): a focus/metering request.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    private final MeteringPoint point;
    private final int mode;
    private final long autoCancelMs;

    private FocusMeteringAction(Builder builder) {
        point = builder.point;
        mode = builder.mode;
        autoCancelMs = builder.autoCancelMs;
    }

    public MeteringPoint getPoint() {
        return point;
    }

    public int getMeteringMode() {
        return mode;
    }

    public boolean isAutoCancelEnabled() {
        return autoCancelMs > 0;
    }

    public long getAutoCancelDurationInMillis() {
        return autoCancelMs;
    }

    public static final class Builder {
        final MeteringPoint point;
        final int mode;
        long autoCancelMs = 5000;

        public Builder(MeteringPoint point, int mode) {
            this.point = point;
            this.mode = mode;
        }

        public Builder disableAutoCancel() {
            autoCancelMs = 0;
            return this;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            autoCancelMs = unit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
