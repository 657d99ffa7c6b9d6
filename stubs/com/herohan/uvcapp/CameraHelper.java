// Stand-in for the UVCAndroid library (com.herohan:UVCAndroid, native, not usable here): the USB camera.
// No USB camera is attached unless the system property "evdavio.uvc.image" names an image file (any format
// BitmapFactory reads); then one device "Stand-in UVC camera" is attached. Its modes are the picture's size
// (rounded down to even) as uncompressed (type 5) and MJPEG (type 7) at 30 fps; once opened it delivers that
// picture 30 times a second as YUYV (pixel format 1) or NV21 (any other format).
package com.herohan.uvcapp;

import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraHelper implements ICameraHelper {
    public static final String IMAGE_PROPERTY = "evdavio.uvc.image";

    private final Handler main = new Handler(Looper.getMainLooper());
    private StateCallback callback;
    private UsbDevice device;
    private Bitmap picture;
    private Size previewSize;
    private IFrameCallback frameCallback;
    private int pixelFormat;
    private volatile Thread frames;

    public CameraHelper() {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap bitmap = path == null || path.isEmpty() ? null : standin.Pictures.decode(path);
        if (bitmap != null && bitmap.getWidth() >= 2 && bitmap.getHeight() >= 2) {
            picture = bitmap;
            device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 0xEF, 2, 1,
                    "EvdaVio", "Stand-in UVC camera", "1.00", new UsbConfiguration[0], "0001",
                    false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "0001";
                        }
                    });
        }
    }

    @Override
    public void setStateCallback(StateCallback callback) {
        this.callback = callback;
    }

    @Override
    public List<UsbDevice> getDeviceList() {
        return device == null ? Collections.emptyList() : Collections.singletonList(device);
    }

    @Override
    public void selectDevice(UsbDevice selected) {
        if (selected == null || selected != device || callback == null) return;
        main.post(() -> callback.onDeviceOpen(selected, true));
    }

    @Override
    public List<Size> getSupportedSizeList() {
        if (picture == null) return null;
        int w = picture.getWidth() & ~1, h = picture.getHeight() & ~1;
        List<Size> sizes = new ArrayList<>();
        sizes.add(new Size(5, w, h, 30));
        sizes.add(new Size(7, w, h, 30));
        return sizes;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void openCamera() {
        List<Size> sizes = getSupportedSizeList();
        if (sizes != null) openCamera(sizes.get(0));
    }

    @Override
    public void openCamera(Size size) {
        if (device == null || callback == null) return;
        previewSize = size;
        main.post(() -> callback.onCameraOpen(device));
    }

    @Override
    public void setFrameCallback(IFrameCallback frameCallback, int pixelFormat) {
        this.frameCallback = frameCallback;
        this.pixelFormat = pixelFormat;
        if (frameCallback != null && previewSize != null) startFrames();
    }

    @Override
    public void addSurface(Object surface, boolean isRecordable) {}

    @Override
    public void removeSurface(Object surface) {}

    @Override
    public void startPreview() {}

    @Override
    public void stopPreview() {
        frames = null;
    }

    @Override
    public void release() {
        frames = null;
        UsbDevice d = device;
        if (d != null && previewSize != null && callback != null) {
            StateCallback cb = callback;
            main.post(() -> cb.onCameraClose(d));
        }
        previewSize = null;
    }

    private void startFrames() {
        int w = previewSize.width, h = previewSize.height;
        byte[] data = pixelFormat == 1 ? toYuyv(w, h) : toNv21(w, h);
        IFrameCallback cb = frameCallback;
        Thread t = new Thread(() -> {
            while (frames == Thread.currentThread()) {
                cb.onFrame(ByteBuffer.wrap(data).asReadOnlyBuffer());
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stand-in-uvc");
        t.setDaemon(true);
        frames = t;
        t.start();
    }

    private byte[] toYuyv(int w, int h) {
        int[] argb = standin.Pictures.pixels(picture, w, h);
        byte[] out = new byte[w * h * 2];
        for (int i = 0, o = 0; i < w * h; i += 2, o += 4) {
            out[o] = (byte) standin.Pictures.y(argb[i]);
            out[o + 1] = (byte) standin.Pictures.u(argb[i]);
            out[o + 2] = (byte) standin.Pictures.y(argb[i + 1]);
            out[o + 3] = (byte) standin.Pictures.v(argb[i]);
        }
        return out;
    }

    private byte[] toNv21(int w, int h) {
        return standin.Pictures.toNv21(standin.Pictures.pixels(picture, w, h), w, h);
    }
}
