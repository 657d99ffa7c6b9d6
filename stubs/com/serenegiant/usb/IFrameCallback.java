// Stand-in for the UVCAndroid library (com.herohan:UVCAndroid, native, not usable here): frame callback.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
