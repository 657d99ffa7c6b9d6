// Stand-in for CameraX (androidx.camera.core, not served to this build).
package androidx.camera.core;

import android.util.Range;
import android.util.Rational;

public final class ExposureState {
    private final int index;
    private final Range<Integer> range;
    private final Rational step;

    public ExposureState(int index, Range<Integer> range, Rational step) {
        this.index = index;
        this.range = range;
        this.step = step;
    }

    public int getExposureCompensationIndex() {
        return index;
    }

    public Range<Integer> getExposureCompensationRange() {
        return range;
    }

    public Rational getExposureCompensationStep() {
        return step;
    }

    public boolean isExposureCompensationSupported() {
        return range.getLower() != 0 || range.getUpper() != 0;
    }
}
