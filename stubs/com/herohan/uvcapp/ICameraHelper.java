// Stand-in for the UVCAndroid library (com.herohan:UVCAndroid, native, not usable here): the members the app
// calls.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.List;

public interface ICameraHelper {
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);

        void onError(UsbDevice device, CameraException e);
    }

    void setStateCallback(StateCallback callback);

    List<UsbDevice> getDeviceList();

    void selectDevice(UsbDevice device);

    List<Size> getSupportedSizeList();

    Size getPreviewSize();

    void openCamera();

    void openCamera(Size size);

    void setFrameCallback(IFrameCallback callback, int pixelFormat);

    void addSurface(Object surface, boolean isRecordable);

    void removeSurface(Object surface);

    void startPreview();

    void stopPreview();

    void release();
}
