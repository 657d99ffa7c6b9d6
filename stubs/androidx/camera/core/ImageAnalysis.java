// Stand-in for CameraX (androidx.camera.core, not served to this build): hands camera frames to an analyzer on
// its executor. With STRATEGY_KEEP_ONLY_LATEST (the only strategy here) a frame that arrives while the
// analyzer still holds the previous one is dropped.
package androidx.camera.core;

import android.util.Range;
import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Size targetResolution;
    private final Range<Integer> targetFrameRate;
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile ResolutionInfo resolutionInfo;

    private ImageAnalysis(Builder builder) {
        targetResolution = builder.targetResolution;
        targetFrameRate = builder.targetFrameRate;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    /** Stand-in detail: the size asked for. */
    public Size getTargetResolution() {
        return targetResolution;
    }

    /** Stand-in detail: the frame rate asked for (through Camera2Interop), or null. */
    public Range<Integer> getTargetFrameRate() {
        return targetFrameRate;
    }

    /** Stand-in detail: the camera reports the size it delivers (null when unbound). */
    public void setAttachedResolution(Size size) {
        resolutionInfo = size == null ? null : new ResolutionInfo(size);
    }

    /** Stand-in detail: the camera offers one frame; it is dropped while the analyzer holds the last one. */
    public boolean offer(byte[] nv21, int width, int height, long timestampNs) {
        Analyzer a = analyzer;
        Executor e = executor;
        if (a == null || e == null || !busy.compareAndSet(false, true)) return false;
        ImageProxy proxy = new AndroidImageProxy(nv21, width, height, timestampNs, () -> busy.set(false));
        try {
            e.execute(() -> a.analyze(proxy));
        } catch (RejectedExecutionException ex) {
            busy.set(false);
            return false;
        }
        return true;
    }

    public static final class Builder implements ExtendableBuilder<ImageAnalysis> {
        Size targetResolution;
        Range<Integer> targetFrameRate;

        public Builder setTargetResolution(Size size) {
            targetResolution = size;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setOutputImageRotationEnabled(boolean enabled) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        @Override
        public Builder setTargetFrameRate(Range<Integer> range) {
            targetFrameRate = range;
            return this;
        }

        @Override
        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
