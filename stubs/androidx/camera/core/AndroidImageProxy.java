// Stand-in for CameraX (androidx.camera.core, not served to this build): a YUV_420_888 frame over an NV21 array,
// laid out as most devices deliver it (Y plane with pixel stride 1; V and U planes interleaved, pixel stride 2).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public final class AndroidImageProxy implements ImageProxy {
    private final NV21Image image;
    private final Runnable onClose;
    private boolean closed;

    public AndroidImageProxy(byte[] nv21, int width, int height, long timestampNs, Runnable onClose) {
        this.image = new NV21Image(nv21, width, height, timestampNs);
        this.onClose = onClose;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public ImageInfo getImageInfo() {
        return image::getTimestamp;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (onClose != null) onClose.run();
    }

    static final class NV21Image extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        NV21Image(byte[] nv21, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int ySize = width * height;
            ByteBuffer y = ByteBuffer.wrap(nv21, 0, ySize).slice().asReadOnlyBuffer();
            ByteBuffer v = ByteBuffer.wrap(nv21, ySize, nv21.length - ySize).slice().asReadOnlyBuffer();
            ByteBuffer u = ByteBuffer.wrap(nv21, ySize + 1, nv21.length - ySize - 1).slice().asReadOnlyBuffer();
            planes = new Plane[] {new NV21Plane(y, width, 1), new NV21Plane(u, width, 2), new NV21Plane(v, width, 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    static final class NV21Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        NV21Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
    }
}
