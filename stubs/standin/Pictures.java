// The camera stand-ins' "sensor" (CameraX's LifecycleCamera and the UVC CameraHelper): the picture file they
// show, and its pixels as BT.601 YUV (NV21, or one pixel's Y, U and V for other layouts).
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Pictures {
    private Pictures() {}

    /** Reads the picture file; null when it is missing or not an image. */
    public static Bitmap decode(String path) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** The top-left width x height pixels of the picture, ARGB. */
    public static int[] pixels(Bitmap picture, int width, int height) {
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        return argb;
    }

    /** NV21: the Y plane, then V and U interleaved for each 2x2 block. */
    public static byte[] toNv21(int[] argb, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                out[j * width + i] = (byte) y(c);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int at = width * height + (j / 2) * width + i;
                    out[at] = (byte) v(c);
                    out[at + 1] = (byte) u(c);
                }
            }
        }
        return out;
    }

    public static int y(int c) {
        return clamp(((66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128) >> 8) + 16);
    }

    public static int u(int c) {
        return clamp(((-38 * ((c >> 16) & 0xff) - 74 * ((c >> 8) & 0xff) + 112 * (c & 0xff) + 128) >> 8) + 128);
    }

    public static int v(int c) {
        return clamp(((112 * ((c >> 16) & 0xff) - 94 * ((c >> 8) & 0xff) - 18 * (c & 0xff) + 128) >> 8) + 128);
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(255, x);
    }
}
