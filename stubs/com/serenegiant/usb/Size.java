// Stand-in for the UVCAndroid library (com.herohan:UVCAndroid, native, not usable here): a capture mode.
// type 5 = UVC_VS_FRAME_UNCOMPRESSED (YUYV), 7 = UVC_VS_FRAME_MJPEG.
package com.serenegiant.usb;

public class Size {
    public int type;
    public int width;
    public int height;
    public int fps;

    public Size(int type, int width, int height, int fps) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
